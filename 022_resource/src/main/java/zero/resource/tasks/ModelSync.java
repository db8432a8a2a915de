/*
 * Command-line task that runs the generator's sync for the application home. It takes no
 * arguments, and any argument sets exit code 1 and prints the usage instead of syncing.
 */
package zero.resource.tasks;

import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import zero.resource.backends.sql.DefaultGenerator;

public class ModelSync {

  private static final String CLASS_NAME = ModelSync.class.getCanonicalName();

  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.resource.messages");

  @SuppressWarnings("unchecked")
  public void onCliSubTask() throws Exception {
    final List<String> args = (List<String>) zget("/event/args");
    final String usage = "USAGE:\n" +
        "\tzero model sync";

    // Example: 'zero model sync extra' passes one argument and is rejected here.
    if(args.size() != 0) {
      zput("/config/exitCode", 1);
      logger.info(usage);
      return;
    }

    final File app = (File) zget("/event/apphome");
    final DefaultGenerator generator = new DefaultGenerator(app);

    generator.sync();
  }
}
