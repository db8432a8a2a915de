package zero.resource.tasks;

import static zero.core.context.GlobalContext.zget;
import static zero.core.context.GlobalContext.zput;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import zero.resource.backends.sql.DefaultGenerator;
import zero.resource.backends.sql.Generator;

public class ModelDumpData {

  /**
   * The logger name is taken from ModelLoadData, so these messages are logged under that class's
   * name.
   */
  private static final String CLASS_NAME = ModelLoadData.class.getCanonicalName();

  private static final Logger logger = Logger.getLogger(
      CLASS_NAME, "zero.resource.messages");

  @SuppressWarnings("unchecked")
  public void onCliSubTask() {
    // Arguments after the subtask name; an empty list is rejected by the size check below.
    final List<String> args = (List<String>) zget("/event/args");
    final File app = (File) zget("/event/apphome");

    final String usage = "USAGE:\n" +
        "\tzero model dumpdata [--model={model_name}] path/to/file.json\n" +
        "\tzero model dumpdata [--prefix={file_prefix}] --split " +
        "path/to/directory\n" +
        "EXAMPLE:\n" +
        "\tzero model dumpdata output.json\n" +
        "\tzero model dumpdata --model=persons output.json\n" +
        "\tzero model dumpdata --split app/models/fixtures\n" +
        "\tzero model dumpdata --prefix=dump --split app/models/fixtures/dump\n";

    // Built before validation, so a failed argument check still constructs a generator.
    final Generator generator = new DefaultGenerator(app);

    // Must have between one and three arguments
    if (0 == args.size() || args.size() > 3) {
      zput("/config/exitCode", 1);
      logger.info(usage);
      return;
    }

    // --prefix is an optional flag
    final String prefixFlag = getFlag("prefix", args);

    // --split is an optional flag
    final String splitFlag = getFlag("split", args);

    // If --prefix is given, --split MUST be given
    if (null != prefixFlag && (null == splitFlag || args.size() < 3)) {
      zput("/config/exitCode", 1);
      logger.info(usage);
      return;
    }

    if (null != splitFlag) {
      // If --split is given, it can't have anything attached to
      final String splitValue = extractFlagValue(splitFlag);
      if (null != splitValue) {
        zput("/config/exitCode", 1);
        logger.info("--split cannot have a value");
        return;
      }

      // if --prefix <value> is given, there must be three elements in args
      if ((null != prefixFlag && args.size() < 3) ||
          ((null == prefixFlag && args.size() < 2))) {

        zput("/config/exitCode", 1);
        logger.info(usage);
        return;
      }

      // The last element in args must be the relative directory not in --
      final String directory = args.get(args.size() - 1);

      // If --prefix <value> is given, make sure there is a value.
      if (null != prefixFlag) {
        final String prefixValue = extractFlagValue(prefixFlag);
        if(null == prefixValue) {
          zput("/config/exitCode", 1);
          logger.info("Must provide a value for --prefix");
          return;
        }

        generator.dumpData(prefixValue, directory);
      } // end if null != prefixFlag
      else {
        // No prefixFlag given, use default prefix
        final String defaultPrefix = (String) zget("/config/resource/dumpdata-prefix");
        generator.dumpData(defaultPrefix, directory);
      } // end else null == prefixFlag
    } // end if null != splitFlag
    else {

      // This option can only take at most 2 arguments.
      if (args.size() > 2) {
        zput("/config/exitCode", 1);
        logger.info(usage);
        return;
      }

      // Get the output file
      String fileName = args.get(args.size() - 1).trim();
      final File f = new File(fileName);

      // An existing output file is never overwritten; the command stops with exit code 1.
      if (f.exists()) {
        zput("/config/exitCode", 1);
        logger.info("File already exists -> " + f.getAbsolutePath());
        return;
      }

      // Process possible --model flag
      final String modelFlag = getFlag("model", args);

      if(null != modelFlag) {
        // If --model is given, there must be two arguments
        if(2 != args.size()) {
          zput("/config/exitCode", 1);
          logger.info(usage);
          return;
        }

        // extract the flag value
        final String filter = extractFlagValue(modelFlag);
        if(null == filter) {
          zput("/config/exitCode", 1);
          logger.info("Must provide a value for --model");
          return;
        }

        generator.dumpData(f, filter);
      } // end inner if null != modelFlag
      else {
        generator.dumpData(f);
      }

    }
  }

  /**
   * Matches by prefix and keeps the last match, so "--prefixes" also counts as --prefix, and with
   * a repeated flag the later one wins.
   */
  private String getFlag(String flag, List<String> args) {
    String result = null;

    for (final String arg : args) {
      if(arg.startsWith("--" + flag)) {
        result = arg;
      }
    }

    return result;
  }

  /**
   * Returns the text between the first and second equals signs. "--model=a=b" gives "a", and
   * "--model=" gives null because split drops the trailing empty token.
   */
  private String extractFlagValue(String flag) {
    String value = null;

    final String[] tokens = flag.split("=");
    if (tokens.length > 1) {
      value = tokens[1];
    }

    return value;
  }
} // end class ModelDumpData
