/*
 * Shared string constants for the command-line tasks: directory and file names, file extensions,
 * keys for classpath and dependency entries, resolver names, template variable names and a few
 * regular expressions. Every field of an interface is implicitly public, static and final, so the
 * constants declared without public are visible just the same. Several constants hold the same
 * text, such as WEB_DIR and PUBLIC_DIR or PRIVATE_DIR and RESOLVER_PRIVATE, yet stay independent,
 * so editing one leaves the other unchanged.
 */
package zero.cli.tasks;

public interface CliConstants
{
  final static String IVY_FILE = "ivy.xml";
  
  final static String SRC_DIR = "java";

  final static String SAMPLES_DIR = "samples";
  
  final static String PRIVATE_DIR = "private";
  
  final static String CLASSES_DIR = "classes";
  
  final static String CONFIG_DIR = "config";

  final static String EXPORT_DIR = "export";
  
  final static String LIB_DIR = "lib";
  
  final static String WEB_DIR = "public";
  
  final static String IVY_DIR = "ivy";
  
  final static String CHAIN_DIR = "chain";
  
  final static String REPORTS_DIR = "reports";
  
  final static String LOCAL_REPOSITORY_DIR = "zero-repository";
  
  final static String POST_DIR = "post";
  
  final static String BOOTSTRAP_DIR = "bootstrap";
  
  final static String SETUP_DIR = "setup";
  
  final static String RESOLVER_DIR = "resolver";
  
  /**
   * Same value as ZIP_EXT and includes the leading dot, unlike ZERO_ARTIFACT_TYPE, which names the
   * same type without it.
   */
  final static String PACKAGE_EXT = ".zip";
  
  final static String JAR_EXT = ".jar";
  
  final static String TEMPLATE_NAME_APP = "app";
  
  final static String README_NAME = "README.txt";
  
  public final static String MODULES_DIR = "modules";
  
  public final static String EXPANDED_DIR = "expanded";
  
  public final static String RESOLVED_DIR = "resolved";
  
  final static String CLASSPATH_KEY = "classpath";
  
  /**
   * The cli and cli.bootstrap keys extend CLASSPATH_KEY with dot-separated suffixes, but are
   * written out literally, so renaming the base key does not carry over to them.
   */
  final static String CLASSPATH_CLI_KEY = "classpath.cli";
  
  final static String CLASSPATH_CLI_BOOTSTRAP_KEY = "classpath.cli.bootstrap";

  final static String DEPENDENCIES_KEY = "dependencies";
  
  final static String NATIVES_KEY = "natives";
    
  final static String ZEROHOME_KEY = "zerohome";
  
  final static String RESOLVED_INFO = "Resolved Info";
  
  /**
   * Built from ZEROHOME_KEY, so it reads ${zerohome}, the same text as $ZEROHOME below; renaming
   * the key changes this token but not $ZEROHOME.
   */
  final static String ZERO_HOME = ("${"+ZEROHOME_KEY+"}");
  
  final static String RESOLVER_LOCAL = "local";
  
  final static String RESOLVER_REMOTE = "remote";
  
  final static String RESOLVER_USERHOME = "userhome";
  
  final static String RESOLVER_PRIVATE = "private";
  
  final static String RESOLVER_SHARED_REPO = "shared_repo";
  
  final static String RESOLVER_LOCAL_THEN_REMOTE = "localThenRemote";
  
  final static String ZERO_ARTIFACT_TYPE = "zip";
  
  final static String JAR_TYPE = "jar";
  
  /**
   * Written out in full rather than joined from CONFIG_DIR and IVY_FILE, so it has to be kept in
   * step with both by hand; it always uses a forward slash.
   */
  final static String IVY_PATH = "config/ivy.xml";
  
  /**
   * Generator uses this as the empty replacement when stripping the template extension and to seed
   * its error message builder.
   */
  final static String EMPTY = "";
  
  final static String COLON = ":";
  
  final static String DOT = ".";
  
  final static String COMMA = ",";
  
  final static String NATIVES_OS_ARCH = "osArchMappings.properties";
  
  final static String NATIVES_OS_NAME = "osNameMappings.properties";
  
  final static String SITE_XML = "site.xml";
  
  final static String RESOLVE_HISTORY = "resolve.history";
  
  final static String ZEROHOME_SYSTEM_PROPERTY = "zerohome";
  
  final static String ZEROHOME_SYSTEM_ENV = "ZERO_HOME";
  
  final static String BUILD_FILE = "build.xml";
  
  final static String ZERO_BUILD_FILE = "zero.xml";
  
  final static String HIDDEN_BUILD_FILE = "dev.xml";
  
  final static String WIN_SCRIPT = "zero.bat";
  
  final static String UNIX_SCRIPT = "zero";
  
  final static String SITE_PROPERTIES = "site.properties";
  
  final static String LOG_DIR = "logs";
  
  final static String APPS_DIR = "apps";
  
  final static String JAVADOC_DIR = "javadoc";

  public static final String APP_DIR = "app";
  
  public static final String TEST_DIR = "test";
  
  public static final String PHP_DIR = "php";
  
  public static final String TESTS_DIR = "tests";
  
  /**
   * Holds "export", the same text as EXPORT_DIR.
   */
  public static final String JAR_DIR = "export";
  
  public static final String STANDALONE_DIR = "standalone";
  
  public static final String BIN_DIR = "bin";
  
  public static final String CACHE_DIR = "cache";
  
  public static final String PUBLIC_DIR = "public";
  
  public static final String LICENSE_DIR = "license";

  public static final String META_INF_DIR = "META-INF";
  
  public static final String NATIVE_SRC_DIR = "native";
  
  public static final String STANDALONE_PACKAGE = "-all";
  
  public static final String XML_EXT = ".xml";
  
  public static final String PROJECT_EXT = ".project";
  
  public static final String ZIP_EXT = ".zip";

  public static final String XS_STRING = "(\\u0020*)[A-Za-z0-9_][\\u0020A-Za-z0-9_.]*";
  
  /**
   * Stored without the dot; Generator prepends "." both when selecting template files and when
   * renaming them, so page.html.tmpl is written as page.html.
   */
  public static final String TEMPLATE_EXT = "tmpl";
  
  public static final String CLASSPATH_FILE = ".classpath";
  
  public static final String INCLUDES_DELIMITER = ";";
  
  /**
   * Dependency entries are separated by a newline, one per line, while INCLUDES_DELIMITER above
   * uses a semicolon.
   */
  public static final String DEPENDENCY_DELIMITER = "\n";
  
  public static final String ZERO_PACKAGE_DESCRIPTION_FILE = ".zeropackage";
  
  public static final String IVY_ARTIFACT_TYPE = "ivy";
  
  public static final String APPNAME_VAR = "appName";
  
  public static final String APPHOME_VAR = "appHome";
  
  public static final String ZEROHOME_VAR = "zeroHome";
  
  public static final String APPTOBECLONED_VAR = "appToBeCloned";
  
  public static final String APPTOBECLONEDORG_VAR = "appToBeClonedOrg";
  
  /**
   * Resolves to app/scripts with a forward slash on every platform.
   */
  public static final String SCRIPTS_DIR = APP_DIR + "/" + "scripts";
  
  public static final String REMOVED_TOKEN = "${removed}";
  
  
  public static final String BUILD_XML_PROJECT = "project";
  
  public static final String BUILD_XML_PROJECT_NAME = "name";
  
  public static final String APPHOME_PROPERTY_NAME = "apphome";
  
  public static final String CHAIN = "chain";
  
  public static final String RESOLVER = "resolver";
  
  final static String USERHOME_XML = "userhome.xml";
  
  final static String $ZEROHOME = "${zerohome}";
  
  /**
   * Regular expression matching any string that contains .svn, such as src/.svn/entries; the
   * leading and trailing .* let it match a whole path under whole-string matching.
   */
  final static String SVN_EXCLUDE = ".*\\.svn.*";
  
  final static String DEFAULT_ZERO_ORG = "zero";
  
  final static String CHMOD_PROPERTIES = "chmod.properties";
  
  final static String OS_LINUX = "linux";
  
  final static String ZERO_WORKSPACE = "zero.workspace";
  
  final static String JSON_VERSION = "zero.json.version";
  

}
