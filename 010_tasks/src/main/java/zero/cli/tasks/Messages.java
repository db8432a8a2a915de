/*
 * Looks up user-facing text by key in the zero.cli.tasks.messages resource bundle and holds the
 * key names that callers pass in. The bundle is loaded once, when the class is initialized, and
 * both lookup methods read that one shared instance. The single-argument form returns the stored
 * text as it is. The varargs form hands the text and its arguments to the inherited bind. A key
 * with no entry makes neither method throw; it comes back wrapped in exclamation marks, so a wrong
 * key shows up in output rather than as a failure. All the other members are string constants
 * naming keys, grouped loosely by a prefix before the first dot.
 */
package zero.cli.tasks;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Used to get internationalized messages from a messages.properties file. 
 */

public class Messages extends MessagesUtils {
    /**
     * Base name for ResourceBundle.getBundle. The standard lookup turns the dots into a path, so
     * entries come from zero/cli/tasks/messages.properties on the class path. A locale-specific
     * variant, such as one with a _fr suffix, is used instead when it matches the default locale.
     */
    private static final String BUNDLE_NAME = "zero.cli.tasks.messages";//$NON-NLS-1$

    /**
     * Loaded eagerly during static initialization, using the JVM default locale at that moment. If
     * no bundle with this base name exists, getBundle throws MissingResourceException here. That
     * surfaces as ExceptionInInitializerError on the first use of Messages and as
     * NoClassDefFoundError on later uses. Because the field is static and final, changing the
     * default locale afterwards does not change the language of the messages.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Look up a value given a key. Combines with getString below to give the value associated with
     * the requested key. This includes keys in this class for any messages that do not have
     * substitutions. 
     * @param key The key to look up
     * @return The value for the key, or the key surrounded by ! if any values are missing
     */
    public static String getString(String key) {
        try {
            // ResourceBundle.getString searches this bundle and then its parent chain, so a key
            // present only in the base messages.properties still resolves under a localized
            // variant. A null key throws NullPointerException, which this method does not catch.
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A missing key is reported in the text instead of being thrown: for key "Zero.foo"
            // the result is "!Zero.foo!". The char literal is joined as text because the right
            // operand, key, is a String, so this is string concatenation rather than char
            // arithmetic.
            return '!' + key + '!';
        }
    }
    
    /**
     * Look up a value given a key and bind the given arguments into it.
     * @param key The key to look up
     * @param args The values to substitute into the message
     * @return The bound value for the key, or the key surrounded by ! if it is missing
     */
    public static String getString(String key, Object... args) {
        String message;
        try {
            // Java picks the single-argument overload for a call that passes only a key, because
            // non-varargs candidates are chosen before varargs ones. So this method runs only when
            // at least one argument, or an explicit array, follows the key.
            message = RESOURCE_BUNDLE.getString(key);
            // Substitution is left to the inherited bind, which gets the raw text unchanged
            // together with the caller's array. Because bind runs inside the try, a
            // MissingResourceException raised there also yields the !key! marker. Any other
            // exception from bind propagates to the caller.
            return bind(message, args);
        } catch (MissingResourceException e) {
            // Same marker as the single-argument overload. The arguments are dropped here, so none
            // of their values appear in the fallback text.
            return '!' + key + '!';
        }
    }

    /**
     * Each constant from here on holds only a key name, never message text. They are compile-time
     * constants, so Java copies their values into every class that uses them. After a value is
     * edited here, those callers must be recompiled or they keep looking up the old key. This
     * group shares the ZeroCmd. prefix; the module group keys join moduleGroup to a capitalized
     * action, as in ZeroCmd.moduleGroupAddURL.
     */
    public static final String Zero_CMD_COMPILE = "ZeroCmd.compile";
    public static final String Zero_CMD_CREATE = "ZeroCmd.create";
    public static final String Zero_CMD_DUMP = "ZeroCmd.dump";
    public static final String Zero_CMD_HELP = "ZeroCmd.help";
    public static final String Zero_CMD_PACKAGE = "ZeroCmd.package";
    public static final String Zero_CMD_PUBLISH = "ZeroCmd.publish";
    public static final String Zero_CMD_RESOLVE = "ZeroCmd.resolve";
    public static final String Zero_CMD_ROLLBACK = "ZeroCmd.rollback";
    public static final String Zero_CMD_SEARCH = "ZeroCmd.search";
    public static final String Zero_CMD_SWITCH = "ZeroCmd.switch";
    public static final String Zero_CMD_UPDATE = "ZeroCmd.update";
    public static final String Zero_CMD_VERSION = "ZeroCmd.version";
    public static final String Zero_CMD_REPO = "ZeroCmd.repo";
    public static final String Zero_CMD_REPO_INFO = "ZeroCmd.repoInfo";
    public static final String Zero_CMD_MODULEGROUP = "ZeroCmd.moduleGroup";
    public static final String Zero_CMD_MODULEGROUP_ADDURL = "ZeroCmd.moduleGroupAddURL";
    public static final String Zero_CMD_MODULEGROUP_ADDSHARED = "ZeroCmd.moduleGroupAddShared";
    public static final String Zero_CMD_MODULEGROUP_CREATE = "ZeroCmd.moduleGroupCreate";
    public static final String Zero_CMD_MODULEGROUP_DELETE = "ZeroCmd.moduleGroupDelete";
    public static final String Zero_CMD_MODULEGROUP_DESTROY = "ZeroCmd.moduleGroupDestroy";
    public static final String Zero_CMD_MODULEGROUP_GET = "ZeroCmd.moduleGroupGet";
    public static final String Zero_CMD_MODULEGROUP_INFO = "ZeroCmd.moduleGroupInfo";
    public static final String Zero_CMD_MODULEGROUP_LIST = "ZeroCmd.moduleGroupList";
    public static final String Zero_CMD_MODULEGROUP_PRUNE = "ZeroCmd.moduleGroupPrune";
    public static final String Zero_CMD_MODULEGROUP_UPDATE = "ZeroCmd.moduleGroupUpdate";
    
    /**
     * These three keys share the ZeroCmd. prefix with the command keys above, but end in success,
     * failed and unknown rather than in a command name.
     */
    public static final String Zero_CMD_SUCCESS = "ZeroCmd.success";
    public static final String Zero_CMD_FAILED = "ZeroCmd.failed";
    public static final String Zero_CMD_UNKNOWN = "ZeroCmd.unknown";
    
    
    /**
     * Packaging keys use a capitalized word after the dot, such as Packaging.CopyProject, unlike
     * the camel-case style of most other groups. Properties keys are case-sensitive, so the
     * entries must match this capitalization exactly.
     */
    public static final String Packaging_COPY_PROJECT = "Packaging.CopyProject";
    public static final String Packaging_RESOLVE_APPLICATION = "Packaging.ResolveApplication";
    public static final String Packaging_CREATE_ZIP = "Packaging.CreateZip";
    public static final String Packaging_BUILD_STANDALONE = "Packaging.BuildStandalone";
    public static final String Packaging_BUILD_SHARED = "Packaging.BuildShared";
    
    /**
     * The key repeats the constant's class-like prefix and capitalizes the part after the dot,
     * Missing, so the entry must be spelled MissingArtifactException.Missing.
     */
    public static final String MissingArtifactException_MISSING = "MissingArtifactException.Missing";
    
    /**
     * This key joins its two parts with an underscore rather than a dot. The bundle treats the
     * whole string as one opaque key, so the entry must be written exactly as
     * CliMain_ZeroToolsException.
     */
    public static final String CliMain_ZERO_TOOLS_EXCEPTION = "CliMain_ZeroToolsException";
    /**
     * Every value from here down to Zero_CANT_INSTALL starts with Zero.; the rest of the key is
     * mostly the camel-case form of the constant's suffix. Where a constant is passed to the
     * varargs getString, its entry supplies the text that bind fills in.
     */
    public static final String Zero_ZEROHOME_NOT_EXIST = "Zero.zerohomeNotExist";
    public static final String Zero_REQUIRED_PARAMETER = "Zero.requiredParameter";
    public static final String Zero_ARGUMENT_NOT_VALID = "Zero.argumentNotValid";
    public static final String Zero_RESOLVING = "Zero.resolving";
    public static final String Zero_IVY_FILE_DOES_NOT_EXIST = "Zero.ivyFileDoesNotExist";
    public static final String Zero_MISSING_IVY = "Zero.missingIvy";
    public static final String Zero_FILE_NOT_A_FILE = "Zero.fileNotAFile";
    public static final String Zero_EXPORT_DIR_DOES_NOT_EXIST = "Zero.exportDirDoesNotExist";
    public static final String Zero_EXPORT_DIR_REQUIRED = "Zero.exportDirRequired";
    public static final String Zero_EXPORT_DIR = "Zero.exportDir";
    public static final String Zero_EXPAND_DIR_REQUIRED = "Zero.expandDirRequired";
    public static final String Zero_APP_DIR_REQUIRED = "Zero.appDirRequired";
    public static final String Zero_ZEROHOME = "Zero.zeroHome";
    public static final String Zero_LOCAL_REPO = "Zero.localRepo";
    public static final String Zero_CHECKSUM_ERROR = "Zero.checksumError";
    public static final String Zero_INSTALLING_PLUGIN_FILE = "Zero.installingPluginFile";
    public static final String Zero_PLUGIN_NAME = "Zero.pluginName";
    public static final String Zero_LOCAL_REPO_CONFIG = "Zero.localRepoConfig";
    public static final String Zero_LOCAL_INSTALL_CONFIG = "Zero.localInstallConfig";
    public static final String Zero_DEPENDENCY_MALFORMED = "Zero.dependencyMalformed";
    public static final String Zero_DEPENDENCY_INVALID = "Zero.dependencyInvalid";
    public static final String Zero_RESOLVER = "Zero.resolver";
    public static final String Zero_GET_LIST = "Zero.getList";
    public static final String Zero_USING_ZEROHOME = "Zero.usingZerohome";
    public static final String Zero_USING_LOCAL_REPO = "Zero.usingLocalRepo";
    public static final String Zero_APPNAME_REQUIRED = "Zero.appNameRequired";
    public static final String Zero_FORMAT_EXCEPTION = "Zero.formatException";
    public static final String Zero_APPHOME_DOES_NOT_EXIST = "Zero.appHomeDoesNotExist";
    public static final String Zero_MISSING_DEPENDENCIES = "Zero.missingDependencies";
    public static final String Zero_FAILED_DOWNLOADS = "Zero.failedDownloads";
    public static final String Zero_INVALID_CMD = "Zero.invalidCmd";
    public static final String Zero_MISSING_VALUE = "Zero.missingValue";
    public static final String Zero_CAN_NOT_WRITE_LOG = "Zero.canNotWriteLog";
    public static final String Zero_MUST_SPECIFY = "Zero.mustSpecify";
    public static final String Zero_ONLY_ONE_LOGGER = "Zero.onlyOneLogger";
    public static final String Zero_COULD_NOT_FIND_FILE = "Zero.couldNotFindFile";
    public static final String Zero_DOWNLOADING = "Zero.downloading";
    public static final String Zero_COULD_NOT_WRITE_FILE = "Zero.couldNotWriteFile";
    public static final String Zero_COULD_NOT_EXTRACT_IVY = "Zero.couldNotExtractIvy";
    public static final String Zero_NUM_TO_KEEP_NOT_A_NUMBER = "Zero.numToKeepNotANumber";
    public static final String Zero_COULD_NOT_FIND_MODULE_GROUP = "Zero.couldNotFindModuleGroup";
    public static final String Zero_GENERATOR_ERROR = "Zero.generatorError";
    public static final String Zero_RESOLVE_FAILED = "Zero.resolveFailed";
    /**
     * The key ends in versionNotFound while the constant's name ends in NOT_SET. Only the string
     * value is looked up, so the properties entry must be named Zero.versionNotFound.
     */
    public static final String Zero_VERSION_NOT_SET = "Zero.versionNotFound";
    public static final String Zero_MISSING_REQUIRED_ARGUMENTS = "Zero.missingRequiredArguments";
    public static final String Zero_REPOSITORY_NOT_CONFIGURED = "Zero.repositoryNotConfigured";
    public static final String Zero_MODULE_GROUP_CONFLICT = "Zero.moduleGroupConflict";
    public static final String Zero_APP_EXISTS = "Zero.appExists";
    public static final String Zero_DELETE_MODULE = "Zero.deleteModule";
    public static final String Zero_MODULE_NOT_FOUND = "Zero.moduleNotFound";
    public static final String Zero_GET_ALL_FROM = "Zero.getAllFrom";
    public static final String Zero_CANT_INSTALL = "Zero.cantInstall";

    /**
     * Package keys. Package.unknownType appears further down under the same prefix, because
     * constants are not kept strictly grouped or sorted. Search by value before adding a key, to
     * avoid defining a second constant for one entry.
     */
    public static final String Package_ALREADY_EXISTS = "Package.alreadyExists";
    public static final String Package_COPYRIGHT_SOURCE_ERROR = "Package.copyrightSourceError";
    public static final String Package_COPYRIGHT_SOURCE_COPY_ERROR = "Package.copyrightSourceCopyError";
    public static final String Package_INCLUDE_COPYRIGHT = "Package.includeCopyright";
    public static final String Package_PACKAGING = "Package.packaging";
    public static final String Package_INCLUDE_DIR_NOT_EXIST = "Package.includeDirNotExist";
    
    /**
     * PruneRepo. and the later Prune. prefix are two distinct namespaces; a key under one never
     * matches an entry written under the other.
     */
    public static final String PruneRepo_READING_REPOSITORY = "PruneRepo.readingRepository";
    public static final String PruneRepo_REMOVING = "PruneRepo.removing";
    public static final String PruneRepo_REPORT = "PruneRepo.report";
    	
    /**
     * Publish keys. Publish.failedPublishWithoutOverwrite, Publish.moreThanOneZip and
     * Publish.mustCallPackage are declared further down with the same prefix.
     */
    public static final String Publish_FAILED = "Publish.failed";
    public static final String Publish_FAILED_MISSING = "Publish.failedMissing";
    public static final String Publish_ZIP_DOES_NOT_EXIST = "Publish.zipDoesNotExist";

    public static final String Transfer_STARTING = "Transfer.starting";
    
    /**
     * Compile keys; Compile.mustResolve is declared much lower in the class under the same prefix.
     */
    public static final String Compile_FAILED = "Compile.failed";
    public static final String Compile_UNSUPPORTED_VERSION = "Compile.unsupportedVersion";
    public static final String Compile_NEEDTOOLS = "Compile.needTools";
    public static final String Compile_NO_JAVAC = "Compile.noJavac";
    public static final String Compile_CURR_DIR_NOT_SET = "Compile.currDirNotSet";
    public static final String Compile_NOTHING_TO_COMPILE = "Compile.nothingToCompile";
    public static final String Compile_COMMAND = "Compile.command";
    public static final String Compile_STDOUT = "Compile.stdout";
    public static final String Compile_STDERR = "Compile.stderr";
    public static final String Compile_IOEXCEPTION = "Compile.ioException";
    public static final String Compile_INTERRUPTED_EXCEPTION = "Compile.interruptedException";

    /**
     * Create keys; Create.moduleCreated and Create.fromModule are declared further down under the
     * same prefix.
     */
    public static final String Create_FAILED_TO_GET = "Create.failedToGet";

    /**
     * RepoCreate keys; RepoCreate.defaultSiteNotExist appears further down in the same namespace.
     */
    public static final String RepoCreate_SITE_EXISTS = "RepoCreate.siteExists";

    public static final String Help_NO_HELP_FOUND = "Help.noHelpFound";
    /**
     * Help.desc.1 to Help.desc.4 are four separate keys whose last segment is a number that
     * belongs to the key itself. Nothing in this class builds these names from a counter; each one
     * is looked up through its own constant.
     */
    public static final String Help_DESC_1 = "Help.desc.1";
    public static final String Help_DESC_2 = "Help.desc.2";
    public static final String Help_DESC_3 = "Help.desc.3";
    public static final String Help_DESC_4 = "Help.desc.4";
    
    /**
     * CLIProject keys use an all-capital prefix. Case-sensitive lookup means CLIProject. and a
     * spelling such as CliProject. would name different entries.
     */
    public static final String CLIProject_FAILED = "CLIProject.failed";
    public static final String CLIProject_TASK_NOT_SET = "CLIProject.taskNotSet";
    public static final String CLIProject_PROPERTY_SET_DOES_NOT_EXIST = "CLIProject.propertySetDoesNotExist";
    public static final String CLIProject_ERROR_BUILDING_TARGET = "CLIProject.errorBuildingTarget";
    
    /**
     * The constant's name is exactly its key, with no prefix and no dot.
     */
    public static final String ZeroResolveConflict = "ZeroResolveConflict";
    public static final String Publisher_PUBLISH_ERROR = "Publisher.publishError";    
    public static final String Publisher_MISSING_ARTIFACT = "Publisher.missingArtifact";
    public static final String Publisher_PROPERTY_VALUE =  "Publisher.propertyValue";
    public static final String Publisher_IVY_PROPERTY_VALUE =  "Publisher.ivyPropertyValue";
    public static final String Publisher_PROPERTY_NOT_FOUND = "Publisher.propertyNotFound";
    public static final String Publisher_DATE_BAD_FORMAT = "Publisher.dateBadFormat";
    public static final String Publisher_REMOVE_FROM_CACHE = "Publisher.removeFromCache";

    /**
     * Resolver keys. More Resolver. keys are spread further down, including the one held by
     * Resolve_CIRCULAR_DEPENDENCY.
     */
    public static final String Resolver_RESOLVE_TIME = "Resolver.resolveTime";
    public static final String Resolver_DOWNLOAD_FAILED = "Resolver.downloadFailed";
    public static final String Resolver_DOWNLOAD_FAILED_FOR_DEPS = "Resolver.downloadFailedForDependencies";
    public static final String Resolver_CACHE_CLEANUP_PROBLEM = "Resolver.cacheCleanupProblem";
    
    /**
     * The first Manager. key. Manager.couldNotFindConffile, Manager.parseFailed and
     * Manager.badResolver follow further down.
     */
    public static final String Manager_COULD_NOT_FIND_CONFLICT_MANAGER = "Manager.couldNotFindConflictManager";
    
    public static final String ZeroIvy_CANNOT_CALL_INTERRUPT = "ZeroIvy.cannotCallInterrupt";

    public static final String ProjectArtifactCallable_COULD_NOT_FIND_MODULE = "ProjectArtifactCallable.couldNotFindModule";
    /**
     * The value is Manager.badResolver, the same string held by Manager_BAD_RESOLVER below. Both
     * constants select one properties entry, so a change to that text affects callers of either
     * name.
     */
    public static final String Zero_BAD_RESOLVER = "Manager.badResolver";

    
    /**
     * These two values equal those of ZeroFileSystemResolver_FOUND_HISTORY and
     * ZeroFileSystemResolver_FOUND_VERSION_BUT_FILTERED below. Each pair resolves to one shared
     * entry despite the Zero_ prefix on these names.
     */
    public static final String Zero_FOUND_HISTORY = "ZeroFileSystemResolver.foundHistory";
    public static final String Zero_FOUND_VERSION_BUT_FILTERED = "ZeroFileSystemResolver.foundVersionButFiltered";

    /**
     * Manager keys for configuration file handling, in the same namespace as
     * Manager.couldNotFindConflictManager above.
     */
    public static final String Manager_COULD_NOT_FIND_CONFFILE = "Manager.couldNotFindConffile";
    public static final String Manager_PARSE_FAILED = "Manager.parseFailed";

    public static final String Manager_BAD_RESOLVER = "Manager.badResolver";

    public static final String ZeroFileSystemResolver_FOUND_HISTORY = "ZeroFileSystemResolver.foundHistory";
    public static final String ZeroFileSystemResolver_FOUND_VERSION_BUT_FILTERED = "ZeroFileSystemResolver.foundVersionButFiltered";
    

    /**
     * ToolsUtils keys, each the camel-case form of its constant's suffix, with one exception noted
     * below.
     */
    public static final String ToolsUtils_ROOT_DIR_NULL = "ToolsUtils.rootDirNull";
    public static final String ToolsUtils_COULD_NOT_FIND_IN_FILE = "ToolsUtils.couldNotFindInFile";
    public static final String ToolsUtils_COULD_NOT_CREATE_STREAM = "ToolsUtils.couldNotCreateStream";
    public static final String ToolsUtils_STORE_PROPERTY_FILE = "ToolsUtils.storePropertyFile";
    public static final String ToolsUtils_PROJECT_NAME_IS_NULL = "ToolsUtils.projectNameIsNull";
    public static final String ToolsUtils_VERSION_NOT_SET = "ToolsUtils.versionNotSet";
    public static final String ToolsUtils_COULD_NOT_WRITE_REMOTE_PROP = "ToolsUtils.couldNotWriteRemoteProp";
    public static final String ToolsUtils_BACKUP_RESOLVED_PROP = "ToolsUtils.backupResolvedProp";
    /**
     * The key ends in wouldHaveDeleted, with a trailing d that the constant's name lacks; the
     * entry must use the key's spelling.
     */
    public static final String ToolsUtils_WOULD_HAVE_DELETE = "ToolsUtils.wouldHaveDeleted";
    
    
    /**
     * Two more Zero. keys declared apart from the main Zero. block; they share its namespace.
     */
    public static final String Zero_REPORT_HAD_ERRORS = "Zero.reportHadErrors";
    public static final String Zero_FILE_NOT_FOUND = "Zero.fileNotFound";
    
    /**
     * Parser keys; Parser.wrongNumberOfOptionalArgs and Parser.expectedAtLeastOneArg are declared
     * further down.
     */
    public static final String Parser_WRONG_NUMBER_OF_ARGS = "Parser.wrongNumberOfArgs";
    public static final String Parser_INVALID_OPTION = "Parser.invalidOption";
    
    /**
     * Repository keys; Repository.couldNotGetProperty and the two module keys appear further down
     * under the same prefix.
     */
    public static final String Repository_SITE_XML_FILE_REQUIRED = "Repository.siteXmlFileRequired";
    
    public static final String Publish_FAILED_PUBLISH_WITHOUT_OVERWRITE = "Publish.failedPublishWithoutOverwrite";
    
    public static final String Package_UNKNOWN_TYPE = "Package.unknownType";
    
    /**
     * Version keys. Version.cantConvertReport is declared further down with the same prefix.
     */
    public static final String Version_CLI_VERSION = "Version.cliVersion";
    public static final String Version_CLI_INFORMATION = "Version.cliInformation";
    public static final String Version_JAVA_VERSION = "Version.javaVersion";
    public static final String Version_OS_NAME_ARCH = "Version.osNameArch";
    public static final String Version_MODULE_INFORMATION = "Version.moduleInformation";
    public static final String Version_MODULE_NAME = "Version.moduleName";
    public static final String Version_MODULE_VERSION = "Version.moduleVersion";
    public static final String Version_MODULE_LOCATION = "Version.moduleLocation";
    public static final String Version_MODULE_GROUP = "Version.moduleGroup";
    public static final String Version_DEPENDENCIES = "Version.dependencies";
    public static final String Version_JAVA_HOME = "Version.javaHome";
    public static final String Version_JAVA_COMMAND = "Version.javaCommand";
    public static final String Version_NATIVES = "Version.natives";
    public static final String Version_CLASSPATH = "Version.classpath";
    public static final String Version_PATH = "Version.path";
    public static final String Version_RESOLVER = "Version.resolver";

    public static final String RepoCreate_DEFAULT_SITE_NOT_EXIST = "RepoCreate.defaultSiteNotExist";

    /**
     * ToolsResolver keys, each the camel-case form of its constant's suffix after the
     * ToolsResolver. prefix.
     */
    public static final String ToolsResolver_PUT_NOT_SUPPORTED = "ToolsResolver.putNotSupported";
    public static final String ToolsResolver_PUBLISH_NOT_SUPPORTED = "ToolsResolver.publishNotSupported";
    public static final String ToolsResolver_NO_MODULE_DESCRIPTOR = "ToolsResolver.noModuleDescriptor";
    public static final String ToolsResolver_IO_PROBLEM_WITH_IVY = "ToolsResolver.ioProblemWithIvy";
    public static final String ToolsResolver_ERROR_PARSING_IVY = "ToolsResolver.errorParsingIvy";

    public static final String Parser_WRONG_NUMBER_OF_OPTIONAL_ARGS = "Parser.wrongNumberOfOptionalArgs";

    /**
     * These keys have no prefix and no dot. They share the bundle's single flat namespace with the
     * dotted keys, so a new unprefixed key must not equal any existing key.
     */
    public static final String INVALID_MODULE_GROUP_NAME = "invalidModuleGroupName";
    public static final String MALFORMED_URL = "malformedURL";

    public static final String Zero_DELETE_FAILED = "Zero.deleteFailed";

    /**
     * ModuleGroupCreate. and ModuleGroup. below are separate prefixes; the key text after the dot
     * differs from the constant suffix only in case.
     */
    public static final String ModuleGroupCreate_NO_HOSTS = "ModuleGroupCreate.noHosts";

    public static final String ModuleGroup_MG_NOT_FOUND = "ModuleGroup.mgNotFound";
    public static final String ModuleGroup_MG_EXISTS = "ModuleGroup.mgExists";

    public static final String Switch_SWITCH_FAILED = "Switch.switchFailed";

    /**
     * Zero. keys for module command checks, declared apart from the main Zero. block but in the
     * same namespace.
     */
    public static final String Zero_MODULE_COMMAND_ONLY = "Zero.moduleCommandOnly";
    public static final String Zero_CMD_NOT_SUPPORTED_IN_EXISTING_MODULE = "Zero.cmdNotSupportedInExistingModule";
    public static final String Zero_MODULE_NAME_NOT_VALID = "Zero.moduleNameNotValid";

    /**
     * The key's prefix is Mg., not ModuleGroup. as in the constants above, so its entry lives
     * under that short prefix.
     */
    public static final String MG_DELETE_FAILED = "Mg.deleteFailed";
    
    /**
     * A single ReadWriteLock key, named after the constant's prefix.
     */
    public static final String ReadWriteLock_COULD_NOT_DELETE_LOCK = "ReadWriteLock.couldNotDeleteLock";

    public static final String Create_MODULE_CREATED = "Create.moduleCreated";

    /**
     * Unprefixed keys for a missing file and a failed command. They sit in the same flat namespace
     * as the dotted keys.
     */
    public static final String FILE_DOES_NOT_EXIST = "fileDoesNotExist";

    public static final String CMD_FAILED = "cmdFailed";

    /**
     * Further Resolver. keys for filtered modules and resolved-properties or report problems, in
     * the same namespace as the Resolver group above.
     */
    public static final String Resolver_FILTERED_MODULES = "Resolver.filteredModules";
    public static final String Resolver_ERROR_WRITING_RESOLVED_PROPERTIES = "Resolver.errorWritingResolvedProperties";
    public static final String Resolver_NO_IVY_REPORT = "Resolver.noIvyReport";

    /**
     * Unprefixed keys for invalid descriptors and a failed lock, written in camel case with a
     * lowercase first letter.
     */
    public static final String INVALID_IVY = "invalidIvy";
    public static final String COULD_NOT_OBTAIN_LOCK = "couldNotObtainLock";
    public static final String MODULE_HAS_INVALID_IVY = "moduleHasInvalidIvy";
    
    /**
     * Mixed prefixes: Create., Zero. and Repository. keys declared together. Each belongs to the
     * namespace of its own prefix, not to this position in the class.
     */
    public static final String Create_FROM_MODULE = "Create.fromModule";
    public static final String Zero_RENAME_FAILED = "Zero.renameFailed";
    public static final String Repository_COULD_NOT_GET_PROPERTY = "Repository.couldNotGetProperty";
    public static final String Zero_REPOSITORY_NOT_FOUND = "Zero.repositoryNotFound";

    /**
     * A long run of unprefixed keys, mostly for I/O, network, proxy and parsing errors. Each
     * constant's name is the upper-case, underscore form of its key, such as IO_EXCEPTION for
     * ioException.
     */
    public static final String IO_EXCEPTION = "ioException";
    public static final String CMD_INTERRUPTED = "cmdInterrupted";
    public static final String ERROR_READING_SITE_XML = "errorReadingSiteXml";
    public static final String ERROR_READING_HISTORY = "errorReadingHistory";
    public static final String COULD_NOT_FIND_HISTORY = "couldNotFindHistory";
    public static final String PROXY_SETTINGS = "proxySettings";
    public static final String COPY_PROXY_SETTINGS = "copyProxySettings";
    public static final String UNKNOWN_HOST = "unknownHost";
    public static final String SERVER_ACCESS_ERROR = "serverAccessError";
    public static final String DOWNLOAD_SIZE_MISMATCH = "downloadSizeMismatch";
    public static final String PROXY_AUTHENTICATION_REQUIRED = "proxyAuthenticationRequired";
    public static final String CONNECTION_ERROR = "connectionError";
    public static final String CONFIGURE_PROXY = "configureProxy";
    public static final String NO_IVY_IN_ZIP = "noIvyInZip";
    public static final String ERROR_LISTING_MODULES = "errorListingModules";
    public static final String ERROR_PARSING_IVY = "errorParsingIvy";
    public static final String CANT_COPY_PROJECT = "cantCopyProject";
    public static final String RESOLVE_IO_ERROR = "resolveIOError";
    public static final String RETRIEVE_IO_ERROR = "retrieveIOError";
    public static final String COPY_IO_ERROR = "copyIOError";
    public static final String GET_PROPERTIES_IO_ERROR = "getPropertiesIOError";
    public static final String ZIP_IO_ERROR = "zipIOError";
    public static final String COPY_ARTIFACT_IO_ERROR = "copyArtifactIOError";
    public static final String COPY_IVY_IO_ERROR = "copyIvyIOError";
    public static final String MODULE_DIR_IO_ERROR = "moduleDirIOError";
    public static final String EXPORT_DIR_IO_ERROR = "exportDirIOError";
    public static final String MODULE_GROUP_IO_ERROR = "moduleGroupIOError";
    public static final String PARSE_MANIFEST_IO_ERROR = "parseManifestIOError";
    public static final String INVOKING_IO_ERROR = "invokingIOError";
    public static final String GET_HOST_IO_ERROR = "getHostIOError";
    public static final String GET_BOOTSTRAP_MG_IO_ERROR = "getBootstrapMGIOError";
    public static final String GET_TEXT_IO_ERROR = "getTextIOError";
    public static final String READ_DOCUMENT_ERROR = "readDocumentError";
    public static final String WRITE_DOCUMENT_ERROR = "writeDocumentError";
    public static final String ERROR_FINDING_MODULES = "errorFindingModules";
    public static final String ERROR_GETTING_MODULE_NAME = "errorGettingModuleName";
    public static final String ERROR_SETTING_DEPENDENCIES = "errorSettingDependencies";

    /**
     * Repository keys for a missing module and one that was not deleted from the repository.
     */
    public static final String Repository_MODULE_DOES_NOT_EXIST = "Repository.moduleDoesNotExist";
    public static final String Repository_MODULE_NOT_DELETED_FROM_REPO = "Repository.moduleNotDeletedFromRepo";

    /**
     * Get. and the unprefixed getNoModules below are different keys. Case and the dot both matter
     * in the lookup.
     */
    public static final String Get_ARG_REQUIRED = "Get.argRequired";

    public static final String GET_NO_MODULES = "getNoModules";
    public static final String NO_MODULES_UPDATED = "noModulesUpdated";

    /**
     * Unprefixed keys declared between the Get and Info groups.
     */
    public static final String OPERATION_CAN_TAKE_TIME = "operationCanTakeTime";
    public static final String CREATE_DIRECTORY = "createDirectory";

    /**
     * Info keys. UNSUPPORTED_SCHEME in the middle of this run has no Info. prefix; its key is
     * unsupportedScheme. Info.couldNotObtainModuleGroups is declared further down.
     */
    public static final String Info_CANT_CONVERT_SITE_XML = "Info.cantConvertSiteXml";
    public static final String Info_DISPLAY_MODULE_GROUP = "Info.displayModuleGroup";
    public static final String Info_DISPLAY_SITE_XML_LOCATION = "Info.displaySiteXmlLocation";
    public static final String Info_LIST_OF_SHARED_RESOLVERS = "Info.listOfSharedResolvers";
    public static final String Info_LIST_OF_MAVEN_RESOLVERS = "Info.listOfMavenResolvers";
    public static final String Info_LIST_OF_ZERO_RESOLVERS = "Info.listOfZeroResolvers";
    public static final String Info_DISPLAY_RESOLVER = "Info.displayResolver";
    public static final String Info_DISPLAY_CHAIN = "Info.displayChain";
    public static final String Info_INCORRECT_FORMAT = "Info.incorrectFormat";
    public static final String UNSUPPORTED_SCHEME = "unsupportedScheme";
    public static final String Info_DISPLAY_CONFIGURED_MODULE_GROUPS = "Info.displayConfiguredModuleGroups";
    public static final String Info_LOCAL_REPOSITORY_LOCATION = "Info.localRepositoryLocation";
    public static final String Info_KNOWN_MODULE_GROUPS = "Info.knownModuleGroups";

    /**
     * A List. key; the rest of the List group is declared further down.
     */
    public static final String List_NOT_VALID_MODULE_GROUP_OR_PATH = "List.notValidModuleGroupOrPath";

    public static final String LocalThenRemote_MISSING = "LocalThenRemote.missing";
    /**
     * The key's prefix is spelled LocalThenRomote, unlike LocalThenRemote on the line above. These
     * are two different namespaces to the bundle, so the entry must use this exact spelling.
     */
    public static final String LocalThenRemote_TRY_REMOTE = "LocalThenRomote.tryRemote";
    
    /**
     * Report keys followed by unprefixed keys for XML document and stream problems.
     */
    public static final String Report_COULD_NOT_FIND_FILE = "Report.couldNotFindFile";
    public static final String Report_COULD_NOT_WRITE_REPORT = "Report.couldNotWriteReport";
    public static final String DOCUMENT_NOT_WELLFORMED = "documentNotWellformed";
    public static final String STREAM_NOT_WELLFORMED = "streamNotWellformed";
    public static final String DOCUMENT_VALIDATION_ERRORS = "documentValidationErrors";
    public static final String DISPLAY_SAX_ERROR = "displaySaxError";

    /**
     * UrlHandler keys for download failures. The socket key ends in socketTimeOut with a capital
     * O, which the entry must match.
     */
    public static final String UrlHandler_DOWNLOAD_ERROR = "UrlHandler.downloadError";
    public static final String UrlHandler_NOT_FOUND = "UrlHandler.notFound";
    public static final String UrlHandler_EXCEPTION = "UrlHandler.exception";
    public static final String UrlHandler_UNKNOWN_HOST = "UrlHandler.unknownHost";
    public static final String UrlHandler_PROXY_AUTHENTICATION_REQUIRED = "UrlHandler.proxyAuthenticationRequired";
    public static final String UrlHandler_SOCKET_TIMEOUT = "UrlHandler.socketTimeOut";

    /**
     * An unprefixed key, in camel case with a lowercase first letter.
     */
    public static final String CANT_FIND_MODULE = "cantFindModule";

    /**
     * More Resolver. keys, including one about a timeout setting, in the same namespace as the
     * earlier Resolver groups.
     */
    public static final String Resolver_MIGHT_WANT_UPDATE = "Resolver.mightWantUpdate";
    public static final String Resolver_REJECTED_FOUND_VERSIONS = "Resolver.rejectedFoundVersions";
    public static final String Resolver_CONFIGURE_TIMEOUT = "Resolver.configureTimeout";

    /**
     * A single Search key.
     */
    public static final String Search_NO_RESULTS = "Search.noResults";

    /**
     * A Resolver. key for an illegal argument, declared apart from the other Resolver keys.
     */
    public static final String Resolver_ILLEGAL_ARGUMENT = "Resolver.illegalArgument";
    
    /**
     * A Version. key declared apart from the main Version group.
     */
    public static final String Version_CANT_CONVERT_REPORT = "Version.cantConvertReport";

    /**
     * A Compile. key declared apart from the main Compile group.
     */
    public static final String Compile_MUST_RESOLVE = "Compile.mustResolve";

    /**
     * The keys end in mgUsedByCli and mgUsedByModule, which include a By that the constant names
     * omit. The entries must use the key spelling.
     */
    public static final String Destroy_MG_USED_CLI = "Destroy.mgUsedByCli";
    public static final String Destroy_MG_USED_MODULE = "Destroy.mgUsedByModule";

    /**
     * Prune. and Delete. keys for modules still in use, each under its own prefix.
     */
    public static final String Prune_MODULE_IN_USE = "Prune.moduleInUse";

    public static final String Delete_MODULE_IN_USE = "Delete.moduleInUse";

    /**
     * Publish. keys declared apart from the main Publish group.
     */
    public static final String Publish_MORE_THAN_ONE_ZIP = "Publish.moreThanOneZip";
    public static final String Publish_MUST_CALL_PACKAGE = "Publish.mustCallPackage";

    /**
     * Zero. keys for a file that is not found or cannot be read, in the same namespace as the main
     * Zero. block.
     */
    public static final String Zero_AT_FILE_NOT_FOUND = "Zero.atFileNotFound";
    public static final String Zero_AT_FILE_IO_EXCEPTION = "Zero.atFileIOException";

    /**
     * Resolver. keys for module group mismatches.
     */
    public static final String Resolver_MODULE_GROUP_MISMATCH = "Resolver.moduleGroupMismatch";
    public static final String Resolver_CHECK_PEER_MODULE_GROUPS = "Resolver.checkPeerModuleGroups";

    /**
     * The prefix here is Addurl., while the keys further down use AddUrl.; lookup is
     * case-sensitive, so these are separate namespaces.
     */
    public static final String Addurl_MISSING_URL = "Addurl.missingURL";

    /**
     * Unprefixed keys for a URI syntax problem and a checksum failure, around a ResolverInfo. key.
     */
    public static final String URI_SYNTAX_EXCEPTION = "uriSyntaxException";

    public static final String ResolverInfo_UNKNOWN_URL_TYPE = "ResolverInfo.unknownUrlType";

    public static final String CHECKSUM_FAILURE = "checksumFailure";

    /**
     * Delete. and Info. keys declared apart from their main groups.
     */
    public static final String Delete_MODULE_LOCKED = "Delete.moduleLocked";

    public static final String Info_COULD_NOT_OBTAIN_MODULE_GROUPS = "Info.couldNotObtainModuleGroups";

    /**
     * A Zero. key for a module group that is not configured.
     */
    public static final String Zero_MODULEGROUP_NOT_CONFIGURED = "Zero.moduleGroupNotConfigured";
    
    /**
     * List keys for not-found, socket and checksum problems, in the same namespace as
     * List.notValidModuleGroupOrPath above.
     */
    public static final String List_NOT_FOUND = "List.notFound";
    public static final String List_EXCEPTION = "List.exception";
    public static final String List_SOCKET_TIMEOUT = "List.socketTimeOut";
    public static final String List_SOCKET_ERROR = "List.socketError";
    public static final String List_CHECKSUM_FAILED = "List.checksumFailed";
    public static final String List_NO_CHECKSUM_FILE = "List.noChecksumFile";

    /**
     * Delete. keys naming what still uses a module, in the same namespace as the earlier Delete.
     * keys.
     */
    public static final String Delete_MODULE_USING_MODULE = "Delete.moduleUsingModule";
    public static final String Delete_CLI_USING_MODULE = "Delete.cliUsingModule";

    /**
     * A Parser. key declared apart from the main Parser group.
     */
    public static final String Parser_EXPECTED_AT_LEAST_ONE_ARG = "Parser.expectedAtLeastOneArg";

    /**
     * AddUrl. keys with a capital U, distinct from the Addurl. key above.
     */
    public static final String AddUrl_HOST_DOES_NOT_EXIST = "AddUrl.hostDoesNotExist";
    public static final String AddUrl_DUPLICATE_HOST = "AddUrl.duplicateHost";

    /**
     * A Zero. key for a directory that could not be created.
     */
    public static final String Zero_COULD_NOT_CREATE_DIRECTORY = "Zero.couldNotCreateDirectory";

    /**
     * Process keys for locating the zero home, finding a command and reporting a failed run.
     */
    public static final String Process_UNABLE_TO_FIND_ZERO_HOME = "Process.unableToFindZeroHome";
    public static final String Process_UNABLE_TO_FIND_USABLE_ZERO_CMD = "Process.unableToFindUsableZeroCmd";
    public static final String Process_ERROR_RUNNING_COMMAND = "Process.errorRunningCommand";
    public static final String Process_CMD_DID_NOT_COMPLETE_SUCCESSFULLY = "Process.cmdDidNotCompleteSuccessfully";

    /**
     * The constant's prefix is Resolve_, but its key is under Resolver., so its entry belongs with
     * the other Resolver keys.
     */
    public static final String Resolve_CIRCULAR_DEPENDENCY = "Resolver.circularDependency";

    /**
     * A Switch. key declared apart from Switch.switchFailed above, in the same namespace.
     */
    public static final String Switch_MODULE_GROUP_UNCHANGED = "Switch.moduleGroupUnchanged";
}
