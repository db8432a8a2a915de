/*
 * Loads fixture data files named on the command line into the application's models. Every argument
 * is first passed to the generator's getFixtureFile, and each one that throws DataParseException
 * is collected. Only when none fail does loadData run on the full argument list, after which any
 * generator logs are printed.
 */
package zero.resource.tasks;

import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import zero.resource.backends.sql.DefaultGenerator;
import zero.resource.backends.sql.Generator;
import zero.resource.exceptions.DataParseException;
import zero.resource.utils.Messages;
import zero.resource.utils.Truth;

public class ModelLoadData extends TaskBase {

  private static final String CLASS_NAME = ModelLoadData.class.getCanonicalName();

  private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");

  @SuppressWarnings("unchecked")
  public void onCliSubTask() {
    final List<String> args = (List<String>) zget("/event/args");
    final String usage = "USAGE:\n" +
        "\tzero model loaddata filename [filename]* \n" +
        "EXAMPLE:\n" +
        "\tzero model loaddata ./path/to/newdata.json C:/other/data.json";
    final File app = (File)zget("/event/apphome");
    final Generator generator = new DefaultGenerator(app);

    // Must have at least one argument.
    if(args.size() < 1) {
      zput("/config/exitCode", 1);
      logger.info(usage);
      return;
    }


    // All names are checked before anything is loaded, so one bad file stops the whole run, and
    // every failing name is kept so they are all reported, not just the first.
    List<File> invalids = new ArrayList<File>();
    for(String fileName : args) {
      try {
        generator.getFixtureFile(fileName);
      } catch(DataParseException e) {
        invalids.add(new File(fileName));
      }
    }

    // On any failure the exit code is set to 1 and each collected path is logged in absolute form
    // under the IS_A_DIRECTORY message key.
    if(Truth.check(invalids)) {
      zput("/config/exitCode", 1);
      for(File invalid : invalids) {
        logger.info(Messages.___2("IS_A_DIRECTORY", invalid.getAbsolutePath()));
      }
      return;
    }

    generator.loadData(args);

    final List<String> logs = generator.getLogs();
    if(Truth.check(logs)) {
      for(String s : logs) {
        logger.info(s);
      }
    }
  }
}
