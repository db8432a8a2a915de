/*
 * Writes the SQL for one generator operation to a file: sync takes getSqlAll, reset takes
 * getSqlReset and drop takes getSqlDelete. Arguments are checked in order: exactly two, a known
 * command, an output path that is not a directory, and a writable file. Each failed check sets
 * exit code 1 and returns before the generator is built. The statements are then written through
 * TaskBase.output.
 */
package zero.resource.tasks;

import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;
import static zero.resource.utils.Messages.___2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import zero.resource.backends.sql.DefaultGenerator;
import zero.resource.backends.sql.Generator;

public class ModelSql extends TaskBase {

  private static final String CLASS_NAME = ModelSql.class.getCanonicalName();

  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.resource.messages");

  @SuppressWarnings("unchecked")
  public void onCliSubTask() throws IOException {
    final List<String> args = (List<String>) zget("/event/args");
    final String usage = "USAGE:\n" +
        "\tzero model sql sync|reset|drop filename\n" +
        "EXAMPLE:\n" +
        "\tzero model sql sync ./path/to/sync.sql";
    File outputFile = null;
    String command = null;
    boolean fileExists = false;

    // Example: 'sync out.sql' passes, while 'sync' alone or 'sync a b' fails here.
    if(args.size() != 2) {
      zput("/config/exitCode", 1);
      logger.info(usage);
      return;
    }

    command = args.get(0).trim();
    if(!command.equals("sync") && !command.equals("reset") &&
        !command.equals("drop")) {
      zput("/config/exitCode", 1);
      logger.info(___2("UNKNOWN_COMMAND", command));
      logger.info(usage);
      return;
    }

    // Make sure second arg is not a directory
    outputFile = new File(args.get(1));

    if(outputFile.isDirectory()) {
      zput("/config/exitCode", 1);
      logger.info(___2("IS_A_DIRECTORY", outputFile.getAbsolutePath()));
      return;
    }

    // The file is created first because canWrite below returns false for a path that does not
    // exist; fileExists records whether it was there before this run.
    if(!(fileExists = outputFile.exists())) {
      outputFile.createNewFile();
    }

    if(!outputFile.canWrite()) {
      zput("/config/exitCode", 1);
      logger.info(___2("FILE_WRITE_ERROR", args.get(1)));
      return;
    }

    // Get the project root
    final File app = (File)zget("/event/apphome");
    final Generator generator = new DefaultGenerator(app);

    // Populate a list that gets it's data based on our command
    List<String> statements = null;

    if(command.equals("sync")) {
      statements = generator.getSqlAll();
    }
    else if(command.equals("reset")) {
      statements = generator.getSqlReset();
    }
    else if(command.equals("drop")) {
      statements = generator.getSqlDelete();
    }
    else { // Fallback for a command accepted above but not handled here.
      zput("/config/exitCode", 1);
      logger.info(___2("UNKNOWN_COMMAND", command));
      logger.info(usage);
      return;
    }

    this.output(statements, outputFile);
    // The message key reflects whether the path existed beforehand: FILE_APPEND if it did,
    // FILE_WRITE if it was created above.
    if(fileExists) {
      logger.info(___2("FILE_APPEND", outputFile.getAbsolutePath()));
    }
    else {
      logger.info(___2("FILE_WRITE", outputFile.getAbsolutePath()));
    }
  }
}
