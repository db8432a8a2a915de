/*
 * Constants naming the command-line options, each spelled with its leading dash as typed. They
 * also define DEFAULT, the marker that CommandLine stores as the value of an option given without
 * '=value'.
 */
package zero.cli.tasks.commands;

public interface CliOptions {
	String DASH = "-";

	String OPTION_RESOLVER = "-resolver";
	String OPTION_EXPORT = "-export";
	String OPTION_APPNAME = "-appname";
	String OPTION_NUMBER = "-n";

	String OPTION_IGNOREPEERS = "-ignorepeers";
	String OPTION_REPORT = "-report";
	String OPTION_FILE = "-f";

	String OPTION_REMOTE = "-remote";
	String OPTION_IVY = "-ivy";
	String OPTION_JSON = "-json";
	String OPTION_TEMPLATE = "-template";
	String OPTION_FULL = "-full";
	String OPTION_ARG = "-arg";
	String OPTION_DIR = "-dir";
	String OPTION_UPDATE = "-update";
	String OPTION_VALIDATE = "-validate";
	String OPTION_MODULE = "-module";
	String OPTION_OVERWRITE = "-overwrite";
	
	String DEFAULT = "_DEFAULT_";
	
}
