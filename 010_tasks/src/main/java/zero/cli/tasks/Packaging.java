/*
 * Builds a zip package of an application directory in one of two layouts, chosen by the type
 * field. execute first refuses to replace an existing package unless overwrite is set, then calls
 * sharedPackage or standalonePackage. Both copy the application root into a temporary directory,
 * filtering with regular-expression excludes built from the escaped root path, load chmod
 * permissions, zip the staged tree into exportDir, and delete the temp directory in a finally
 * block. The standalone layout also resolves Ivy dependencies into the staged copy and adds
 * launcher scripts and configuration from zero home. The application name is read once from the
 * Ivy file and cached; the version is re-read from config/ivy.xml on each call.
 */
package zero.cli.tasks;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.cli.tasks.repo.management.CopyLibArtifactCallable;
import zero.cli.tasks.repo.management.CopyProjectArtifactCallable;
import zero.cli.tasks.repo.management.CopyZeroArtifactCallable;
import zero.cli.tasks.repo.management.Resolver;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.logging.LogHelper;

public class Packaging {
    /**
     * Serves both as the logger name and as the source-class argument of every LogHelper call.
     */
    private static final String CLASS_NAME = Packaging.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Holds the directory names that execute extends with "java" when sources are requested; the
     * packaging methods here build their contents from the exclude lists, not from this list.
     */
    private List<String> defaultDirList = new ArrayList<String>();

    private String srcDir = "java"; // src

    private FileFilter fileFilter;

    private String classesDir = "classes"; // bin

    private String args;
    private String main;
    private boolean srcFlag = false;
    /**
     * Regular expressions matched against file paths during copying; starts with a pattern that
     * drops any path containing ".svn", and setExcludes only appends to it.
     */
    private List<String> excludes;
    private File exportDir;

    /**
     * Selects the branch taken in execute; shared unless setType is called.
     */
    private PackagingType type = PackagingType.shared;
    /**
     * Callables run by sharedPackage, in list order, before the application is copied;
     * standalonePackage builds its own list and ignores this field.
     */
    private List<ToolCallable> extensions = new ArrayList<ToolCallable>();

    private Repository repository;
    private File repositoryDir;

	private List<String> executables;

    /**
     * Prefix for temporary names used by code that reads this constant.
     */
    public static final String ZERO_TEMP_PREFIX = "__0_";

    private boolean overwrite;

    /**
     * Located once from the repository's app directory in the constructor; setRepository later
     * does not refresh it.
     */
    private File ivyFile;

    private String appName;

    /**
     * The repository must be non-null here, because its app directory is read at once to locate
     * the Ivy file.
     */
    public Packaging(Repository repository) {
	this.repository = repository;
	excludes = new ArrayList<String>();
	excludes.add(".*\\.svn.*");

	executables = new ArrayList<String>();
	executables.add("**/startApp");
	executables.add("**/zero");

	defaultDirList.add("config");
	defaultDirList.add("lib");
	defaultDirList.add("php");
	defaultDirList.add("samples");
	defaultDirList.add("app");
	defaultDirList.add("test");

	// Set ivyXmlFile
	ivyFile = ToolsUtils.getIvyFile(repository.getAppdir());
    }

    public void addExtension(ToolCallable extension) {
	extensions.add(extension);
    }

    /**
     * The first successful read is cached in appName, so later calls skip the Ivy file. On failure
     * nothing is cached, so every following call retries and throws again.
     */
    public String getAppName() throws CliException {
	final String sourceMethod = "getAppName"; //$NON-NLS-1$
	if (appName == null) {
	    try {
		appName = IvyUtils.getModuleName(ivyFile);
	    } catch (Exception ex) {
		String msg = Messages.getString("errorGettingModuleName", //$NON-NLS-1$
		        ToolsUtils.getPath(ivyFile));
		LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
		throw new CliException(msg);
	    }
	}
	return appName;
    }

    /**
     * Each call adds another "java" entry to defaultDirList when srcFlag is set, since the add is
     * not guarded against duplicates.
     */
    public void execute() throws CliException, ResolveException,
            TimeOutException {
	final String sourceMethod = "execute"; //$NON-NLS-1$

	if (srcFlag) {
	    defaultDirList.add("java");
	}
	try {
	    // Check overwrite option
	    if (!isOverwrite()) {
		String packageName = getPackageName(getAppName(),
		        getVersion(repository.getAppdir()), type)
		        + ".zip";
		File pkgFile = new File(exportDir, packageName);
		if (pkgFile.exists()) {
		    String msg = Messages.getString("Package.alreadyExists", //$NON-NLS-1$
		            pkgFile.getPath());
		    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
		            msg);
		    // The message is only logged; the thrown exception carries none.
		    throw new CliException();
		}
	    }
	    // A type other than shared or standalone falls through both branches and produces no
	    // package and no error.
	    if (PackagingType.shared.equals(type)) {
		sharedPackage();
	    } else if (PackagingType.standalone.equals(type)) {
		standalonePackage();
	    }
	} catch (CliException ex) {
	    throw ex;
	} catch (ResolveException ex) {
	    throw ex;
	} catch (TimeOutException ex) {
	    throw ex;
	}
    }

    /**
     * appName-version
     * 
     * @throws CliException
     */
    protected void sharedPackage() throws CliException {
	final String sourceMethod = "sharedPackage"; //$NON-NLS-1$

	LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages
	        .getString("Packaging.BuildShared", getAppName())); //$NON-NLS-1$

	// Everything staged under this directory, including what extensions write, ends up in the zip,
	// and the finally block removes it whether or not packaging succeeds.
	File tempDir = ToolsUtils.getTempDir();
	try {
	    // Staging under a child named after the app makes every zip entry start with that name.
	    File tempCopyZipDir = new File(tempDir, getAppName());

	    // Invoking callables
	    ToolsContext context = new ToolsContext();
	    context.setRepository(repository);
	    context.setAppName(getAppName());
	    context.setVersion(getVersion(repository.getAppdir()));
	    context.setExportDir(exportDir);
	    context.setZipTempDir(tempDir);
	    for (ToolCallable callable : extensions) {
		callable.invoke(context);
	    }

	    List<String> _excludes = new ArrayList<String>();
	    _excludes.addAll(excludes);

	    // Escape the app root path for use in the exclude patterns
	    File appRootDir = repository.getAppdir();
	    // Converts the root path into a regex prefix: backslashes become slashes and dots are
	    // escaped, so "/work/demo.app" becomes "/work/demo\.app" and the dot matches only itself.
	    String appRootString = ToolsUtils.getPath(appRootDir)
	            .replace("\\", "/") //$NON-NLS-1$ //$NON-NLS-2$ 
	            .replace(".", "\\."); //$NON-NLS-1$ //$NON-NLS-2$ 
	    // Dollar signs are escaped as well so a root containing one does not act as an end-of-line
	    // anchor.
	    appRootString = ToolsUtils.replaceToken(appRootString, "$", "\\$"); // NON-NLS //$NON-NLS-1$ //$NON-NLS-2$
	    // Groovy, bnd and gt files under classes are dropped, while other compiled output there is
	    // kept.
	    _excludes.add(appRootString + "/" + "classes" + "/.*\\.groovy");  //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "classes" + "/.*\\.bnd"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "classes" + "/.*\\.gt"); //$NON-NLS-1$ //$NON-NLS-2$
	    // The trailing ".*" also matches sibling names sharing the prefix, so "exports" or
	    // "logsOld" at the root are left out too.
	    _excludes.add(appRootString + "/" + "export" +".*"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "logs" +".*"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "reports" + ".*"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "private" + ".*"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/\\.zeroresolved.properties");  //$NON-NLS-1$
	    _excludes.add(appRootString + "/\\.zero/private"); //$NON-NLS-1$

	    // Java source dir excluded
	    if (!srcFlag) {
		_excludes.add(appRootString + "/\\" + ".project"); //$NON-NLS-1$
		_excludes.add(appRootString + "/\\" + ".classpath"); //$NON-NLS-1$
		_excludes.add(appRootString + "/" + "java" + ".*"); //$NON-NLS-1$ //$NON-NLS-2$
		_excludes.add(appRootString + "/" + "native" + ".*"); //$NON-NLS-2$
	    }

	    // The pattern list is printed only when FINER is enabled, avoiding the loop otherwise.
	    if (log.isLoggable(Level.FINER)) {
		LogHelper
		        .log(log, Level.FINER, CLASS_NAME, sourceMethod,
		                "Excludes list is the following:"); //$NON-NLS-1$
		for (String exclude : _excludes) {
		    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
		            exclude);
		}
	    }
	    // Copy app dir files excluding some
	    if (appRootDir.exists()) {
		try {
		    ToolsUtils.copyDirectory(appRootDir, tempCopyZipDir,
		            _excludes);
		} catch (IOException ex) {
		    String msg = Messages.getString("copyIOError", //$NON-NLS-1$
		            ToolsUtils.getPath(appRootDir));
		    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
		            msg, ex);
		    throw new CliException(ex);
		}
	    }

	    // Uses the two-argument name, matching the shared name checked in execute.
	    File outputZipFile = ToolsUtils.createFile(exportDir,
	            getPackageName(getAppName(), getVersion(appRootDir))
	                    + ".zip");
	    if (log.isLoggable(Level.FINE)) {
		LogHelper
		        .log(
		                log,
		                Level.FINE,
		                CLASS_NAME,
		                sourceMethod,
		                Messages
		                        .getString(
		                                "Packaging.CreateZip", type, ToolsUtils.getPath(outputZipFile))); //$NON-NLS-1$
	    }
	    // Shared packages take chmod rules from the application's own config only; when that file
	    // is absent the permissions stay empty.
	    File cliPermissions = ToolsUtils.createFile(appRootDir,
	            "config", "post",
	            "linux", "chmod.properties");
	    // default permissions
	    Properties permissions = new Properties();

	    if (cliPermissions.exists()) {
		try {
		    permissions = ToolsUtils.getProperties(cliPermissions);
		} catch (IOException ex) {
		    String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(cliPermissions)); //$NON-NLS-1$
		    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
		            msg, ex);
		    throw new CliException(ex);
		}
	    } 

	    // Create zip file
	    try {
		// Source and base directory are both the temp root, so entry paths are relative to it and
		// begin with the app name.
		ZipUtils.zipDirectory(outputZipFile, tempDir, tempDir, true,
		        true, permissions, getAppName());
		LogHelper
		        .log(
		                log,
		                Level.INFO,
		                CLASS_NAME,
		                sourceMethod,
		                Messages
	                        .getString(
	                                "Packaging.CreateZip", "shared", ToolsUtils.getPath(outputZipFile))); //$NON-NLS-1$
	    } catch (IOException ex) {
		String msg = Messages.getString("zipIOError", //$NON-NLS-1$
		        ToolsUtils.getPath(outputZipFile));
		LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg,
		        ex);
		throw new CliException(ex);
	    }
	} finally {
	    // Delete tempDir
	    if (ToolsUtils.deleteDir(tempDir)) {
		if (log.isLoggable(Level.FINE)) {
		    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
		            "successfully removed temp dir: {0}", //$NON-NLS-1$
		            new Object[] { ToolsUtils.getPath(tempDir) });
		}
	    } else {
		LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
		        "could not remove temp dir {0}", //$NON-NLS-1$
		        new Object[] { ToolsUtils.getPath(tempDir) });
	    }
	}
    }

    /**
     * build a standalone package appName-all-version
     * 
     * @throws ResolveException
     * @throws CliException 
     * @throws TimeOutException 
     */
    protected void standalonePackage() throws ResolveException, CliException, TimeOutException {
	final String sourceMethod = "standalonePackage"; //$NON-NLS-1$

	LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages
	                        .getString("Packaging.BuildStandalone", getAppName())); //$NON-NLS-1$

	File tempDir = ToolsUtils.getTempDir();
	try {
	    List<String> _excludes = new ArrayList<String>();
	    _excludes.addAll(excludes);
	    // Escaped dot makes this match any path containing the literal ".zero", which covers both
	    // the .zero directory and .zeroresolved.properties.
	    _excludes.add(".*\\.zero.*"); //$NON-NLS-1$
	    // Create the all dir in temp
	    File tempRootZipDir = new File(tempDir, getAppName());
	    String appName = getAppName();
	    File tempZipDir = new File(tempRootZipDir, appName);
	    ToolsUtils.mkdirs(tempZipDir);

	    File appRootDir = repository.getAppdir();
	    // Unlike the shared branch, only backslashes and dots are rewritten here, with the
	    // absolute path as the base.
	    String appRootString = appRootDir.getAbsolutePath().replace("\\", //$NON-NLS-1$
	            "/").replace(".", "\\."); //$NON-NLS-1$ //$NON-NLS-2$ 
	    // Exclude Java sources and project files unless sources are requested
	    if (!srcFlag) {
		{
			_excludes.add(appRootString + "/\\" + ".classpath");
			_excludes.add(appRootString + "/\\" + ".project");
			_excludes.add(appRootString + "/" + "java");
			_excludes.add(appRootString + "/" + "native");
			// Source jars named with a "-src.jar" suffix at the root are left out along with the
			// other source artifacts.
			_excludes.add(appRootString + "/.*-src.jar");
		}
	    }
	    _excludes.add(appRootString + "/" + "export" +".*"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "reports" + ".*"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "logs" +".*"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/\\.zero/private/.*"); //$NON-NLS-1$
	    // Only private/expanded is excluded, so the rest of the private directory is copied.
	    _excludes.add(appRootString + "/" + "private" + "/" + "expanded");  //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "classes" + "/.*\\.groovy");  //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "classes" + "/.*\\.bnd"); //$NON-NLS-1$ //$NON-NLS-2$
	    _excludes.add(appRootString + "/" + "classes" + "/.*\\.gt"); //$NON-NLS-1$ //$NON-NLS-2$
	    if (log.isLoggable(Level.FINER)) {
		LogHelper
		        .log(log, Level.FINER, CLASS_NAME, sourceMethod,
		                "Excludes list is the following:"); //$NON-NLS-1$
		for (String exclude : _excludes) {
		    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, exclude);
		}
	    }
	    String version = getVersion(appRootDir);
	    if (log.isLoggable(Level.FINE)) {
		LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Packaging.CopyProject", getAppName())); //$NON-NLS-1$
	    }
	    try {
		// Copy failures are logged at WARNING, yet still abort packaging through CliException.
		ToolsUtils.copyProject(getAppName(), appRootDir, tempZipDir, _excludes, true, version);
	    } catch (IOException ex) {
		String msg = Messages.getString("cantCopyProject", getAppName()); //$NON-NLS-1$
		LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
		throw new CliException(ex);
	    }
	    // Registers a workspace whose app root is the application's parent directory in the static
	    // ZeroWorkspace registry under "zero.workspace", before dependency resolution starts.
	    CLIWorkspace workspace = new CLIWorkspace();
	    workspace.addAppRoot(appRootDir.getParentFile());
	    ZeroWorkspace.putWorkspace("zero.workspace", workspace);
	    
	    // Resolve dependencies using temp dir and copy project artifact
	    List<ToolCallable> extensions = new ArrayList<ToolCallable>();
	    CopyProjectArtifactCallable callable = new CopyProjectArtifactCallable();
	    callable.setExcludes(_excludes);
	    extensions.add(callable);
	    extensions.add(new CopyZeroArtifactCallable());
	    extensions.add(new CopyLibArtifactCallable());
	    
	    File zeroHome = repository.getZerohome();
	    // A repository rooted at the staged copy makes the resolver and its callables write into
	    // tempZipDir rather than the real application directory.
	    Repository tempRepository = new Repository(zeroHome, tempZipDir);
	    Resolver resolver = new Resolver(tempRepository);
	    resolver.setResolver("local");
	    resolver.setExtensions(extensions);
	    
        if (log.isLoggable(Level.FINE)) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Packaging.ResolveApplication", getAppName())); //$NON-NLS-1$
        }
        // Resolution reads the Ivy file of the original application, not the staged copy.
        resolver.resolveDependencies(ivyFile);
	    // clean reports folder
        File tempReportsDir = ToolsUtils.createFile(tempZipDir, "reports");
        if (tempReportsDir.exists()) {
            ToolsUtils.deleteDir(tempReportsDir);
        }
        // Delete the resolved properties file
        File tempZeroProperties = ToolsUtils.getZeroResolvedProperty(tempZipDir);
        // A failed delete is logged only at FINE and packaging continues with the file included.
        if (tempZeroProperties.exists()) {
            if (!tempZeroProperties.delete()) {
                if (log.isLoggable(Level.FINE)) {
                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "Could not delete the file {0}", new Object[] { ToolsUtils.getPath(tempZeroProperties) }); //$NON-NLS-1$
                }
            }
        }
	    // Create export dir
	    ToolsUtils.mkdirs(exportDir);

	    // Copy zero file
	    File zeroScript = new File(zeroHome, "zero"); //$NON-NLS-1$
	    // Each zero-home file is optional: a missing one is skipped silently, while a failing copy
	    // aborts through copyFile.
	    if (zeroScript.exists()) {
		copyFile(zeroScript, tempZipDir);
	    }
	    // Copy zero.bat file
	    File zeroBat = new File(zeroHome, "zero.bat"); //$NON-NLS-1$
	    if (zeroBat.exists()) {
		copyFile(zeroBat, tempZipDir);
	    }
	    // Copy bootstrap.jar
	    File bootstrap = ToolsUtils.createFile(zeroHome, "lib", "bootstrap", "bootstrap.jar");
	    if (bootstrap.exists()) {
		File libDir = ToolsUtils.createFile(tempZipDir, "lib", "bootstrap");
		ToolsUtils.mkdirs(libDir);
		copyFile(bootstrap, libDir);
	    }
	    // Copy Ivy config dir
	    File ivyconf = ToolsUtils.createFile(zeroHome, "config", "ivy");
	    if (ivyconf.exists()) {
		File ivyDir = ToolsUtils.createFile(tempZipDir, "config", "ivy");
		ToolsUtils.mkdirs(ivyDir);
		try {
		    ToolsUtils.copyDirectory(ivyconf, ivyDir, null);
		} catch (IOException ex) {
		    String msg = Messages.getString("copyIOError", ToolsUtils.getPath(ivyconf)); //$NON-NLS-1$
		    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
		    throw new CliException(ex);
		}
	    }
	    // copy logging.properties
	    File loggingProp = ToolsUtils.createFile(zeroHome, "config", "logging.properties");
	    if (loggingProp.exists()) {
		copyFile(loggingProp, new File(tempZipDir, "config"));
	    }
	    // Copy application config if available to keep app architecture, or ZERO config
	    File appConfigDir = new File(tempZipDir, "config");
	    // The application's own mappings, already copied into the staged config, take precedence;
	    // zero home's copy fills the gap only when the app has none.
	    if (!(new File(appConfigDir, "osArchMappings.properties").exists())) {
		File osArchMappings = ToolsUtils.createFile(zeroHome, "config", "osArchMappings.properties");
		if (osArchMappings.exists()) {
		    copyFile(osArchMappings, new File(tempZipDir, "config"));
		}
	    }
	    if (!(new File(appConfigDir, "osNameMappings.properties").exists())) {
		File osNameMappings = ToolsUtils.createFile(zeroHome, "config", "osNameMappings.properties");
		if (osNameMappings.exists()) {
		    copyFile(osNameMappings, new File(tempZipDir, "config"));
		}
	    }
	    // copy local.properties
	    File localProp = ToolsUtils.createFile(zeroHome, "config", "local.properties");
	    if (localProp.exists()) {
		copyFile(localProp, new File(tempZipDir, "config"));
	    }
	    // copy bootstrap.properties
	    File bootstrapProp = ToolsUtils.createFile(zeroHome, "config", "bootstrap.properties");
	    if (bootstrapProp.exists()) {
		copyFile(bootstrapProp, new File(tempZipDir, "config"));
	    }
	    // Build the final artifact based on the temp directory
	    File outputZipFile = ToolsUtils.createFile(exportDir, getStandalonePackageName(getAppName(), getVersion(repository.getAppdir())) + ".zip");
	    if (log.isLoggable(Level.FINE)) {
	        LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("Packaging.CreateZip", type, ToolsUtils.getPath(outputZipFile))); //$NON-NLS-1$
	    }
	    File cliPermissionsFile = ToolsUtils.createFile(zeroHome, "config", "post",
	            "linux", "chmod.properties");
	    // default permissions
	    Properties permissions = new Properties();

	    // Zero home's chmod file replaces the defaults entirely; without it the only rule marks
	    // the zero script executable.
	    if (cliPermissionsFile.exists()) {
		try {
		    permissions = ToolsUtils.getProperties(cliPermissionsFile);
		} catch (IOException ex) {
		    String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(cliPermissionsFile)); //$NON-NLS-1$
		    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
		    throw new CliException(ex);
		}
	    }else {
	    	permissions.put("zero", "+x"); //$NON-NLS-1$
	    }
	    // Add post install chmod from application
	    File appPermissionsFile = ToolsUtils.createFile(appRootDir, "config", "post", "linux", "chmod.properties");
	    // putAll makes the application's entries override zero home's for the same key while
	    // keeping all other keys.
	    if (appPermissionsFile.exists()) {
	        try {
                Properties appPermissions = ToolsUtils.getProperties(appPermissionsFile);
                permissions.putAll(appPermissions);
            } catch (IOException ex) {
                String msg = Messages.getString("getPropertiesIOError", ToolsUtils.getPath(appPermissionsFile)); //$NON-NLS-1$
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
                throw new CliException(ex);
            }
	    }

	    // Delete temporary directory to avoid additional files
		ToolsUtils.deleteDir(new File(tempZipDir, ".zero/private") );
		
		// Create zip file
	    try {
		// Zips the outer app-named folder so the archive holds a single top-level directory
		// containing the runnable app.
		ZipUtils.zipDirectory(outputZipFile, tempRootZipDir, tempRootZipDir, true,true, permissions, appName);
		LogHelper
		        .log(
		                log,
		                Level.INFO,
		                CLASS_NAME,
		                sourceMethod,
		                Messages
	                        .getString(
	                                "Packaging.CreateZip", "standalone", ToolsUtils.getPath(outputZipFile))); //$NON-NLS-1$
	    } catch (IOException ex) {
		String msg = Messages.getString("zipIOError", //$NON-NLS-1$
		        ToolsUtils.getPath(outputZipFile));
		LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg,
		        ex);
		throw new CliException(ex);
	    }
	} finally {
	    // Delete tempDir
	    if (ToolsUtils.deleteDir(tempDir)) {
		if (log.isLoggable(Level.FINE)) {
		    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
		            "successfully removed temp dir: {0}", //$NON-NLS-1$
		            new Object[] { ToolsUtils.getPath(tempDir) });
		}
	    } else {
		// The INFO message about a leftover temp directory appears only when FINE logging is
		// enabled.
		if (log.isLoggable(Level.FINE)) {
		    LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
		            "could not remove temp dir {0}", //$NON-NLS-1$
		            new Object[] { ToolsUtils.getPath(tempDir) });
		}
	    }
	}
    }

    public String getSourceDir() {
	return srcDir;
    }

    public String getClassesDir() {
	return classesDir;
    }

    /**
     * FileFilter which doesn't accept if filename contains ivy and .xml.
     */
    protected static class NoIvyFilter implements FileFilter {

		/** Returns false if filename contains ivy and .xml, true otherwise. */
		@Override
		public boolean accept(File pathname) {
		    // A path that does not exist is accepted, since the name test runs only for existing
		    // files.
		    boolean result = true;
	
		    if (pathname.exists()) {
			String fileName = pathname.getName();
			// Both substrings must appear anywhere in the name: "ivy.xml" and "myivy-1.xml" are
			// rejected, "config.xml" and "ivy.properties" are accepted.
			if (fileName.contains("ivy") && fileName.contains(".xml")) {
			    result = false;
			}
		    }
		    return result;
		}
    }

    public List<String> getDefaultDirList() {
	return defaultDirList;
    }

    public File getDefaultExportDir(File appRootDir) {
	return new File(appRootDir, "export");
    }

    /**
     * Always gives the shared-style name, whatever type is set.
     */
    public String getDefaultPackageName(String appName, File appRootDir) throws CliException {
    	return getPackageName(appName, getVersion(appRootDir));
    }

    public String getPackageName(String appName, String version,
	    PackagingType type) {
	if (type.equals(PackagingType.shared)) {
	    return getPackageName(appName, version);
	} else {
	    return getStandalonePackageName(appName, version);
	}
    }

    /**
     * For app "demo" and version "1.0" this yields "demo-1.0".
     */
    public static String getPackageName(String appName, String version) {
    	return appName + "-" + version;
    }

    /**
     * For app "demo" and version "1.0" this yields "demo-all-1.0".
     */
    public static String getStandalonePackageName(String appName, String version) {
    	return appName + "-all" + "-" + version;
    }

    /**
     * Reads config/ivy.xml under the given directory, which may differ from the ivyFile field; a
     * missing file or any parse error leaves the version empty instead of failing.
     */
    protected String getVersion(File dependencyDir) {
        String version = ""; //$NON-NLS-1$
        File ivyFile = ToolsUtils.createFile(dependencyDir, "config", "ivy.xml");
        if (ivyFile.exists()) {
            try {
                version = IvyUtils.getRevision(ivyFile);
            } catch (Exception ex) {
                // nothing to do
            }
        }
        return version;
    }
    
    /**
     * The passed list is kept by reference, so execute's "java" addition modifies the caller's
     * list.
     */
    public void setDefaultDirList(List<String> defaultDirList) {
	this.defaultDirList = defaultDirList;
    }

    public FileFilter getFileFilter() {
	return fileFilter;
    }

    public void setFileFilter(FileFilter fileFilter) {
	this.fileFilter = fileFilter;
    }

    public List<ToolCallable> getExtensions() {
	return extensions;
    }

    public void setExtensions(List<ToolCallable> extensions) {
	this.extensions = extensions;
    }

    public File getExportDir() {
	return exportDir;
    }

    public void setExportDir(File exportDir) {
	this.exportDir = exportDir;
    }

    public String getSrcDir() {
	return srcDir;
    }

    public void setSrcDir(String srcDir) {
	this.srcDir = srcDir;
    }

    public PackagingType getType() {
	return type;
    }

    public void setType(PackagingType type) {
	this.type = type;
    }

    public void setClassesDir(String classesDir) {
	this.classesDir = classesDir;
    }

    public String getArgs() {
	return args;
    }

    public void setArgs(String args) {
	this.args = args;
    }

    public String getMain() {
	return main;
    }

    public boolean getSrcFlag() {
	return srcFlag;
    }

    public void setSrcFlag(boolean srcFlag) {
	this.srcFlag = srcFlag;
    }

    public void setMain(String main) {
	this.main = main;
    }

    public void setRepository(Repository repository) {
	this.repository = repository;
    }

    public Repository getRepository() {
	return repository;
    }

    /**
     * Appends to the current patterns rather than replacing them; a null array leaves them
     * unchanged.
     */
    public void setExcludes(String[] excludes) {
	if (excludes != null) {
	    for (String e : excludes) {
		this.excludes.add(e);
	    }
	}

    }

    public File getRepositoryDir() {
	return repositoryDir;
    }

    public void setRepositoryDir(File repositoryDir) {
	this.repositoryDir = repositoryDir;
    }

    public List<String> getExecutables() {
        return executables;
    }

    /**
     * Replaces the default patterns entirely instead of adding to them.
     */
    public void setExecutables(List<String> executables) {
        this.executables = executables;
    }

    public boolean isOverwrite() {
	return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
	this.overwrite = overwrite;
    }
    
    /**
     * Logs copy failures at SEVERE and wraps the IOException in CliException, so callers abort
     * packaging on any failed copy.
     */
    private void copyFile(File src, File target) throws CliException {
	final String sourceMethod = "copyFile"; //$NON-NLS-1$

	try {
	    ToolsUtils.copyFile(src, target);
	} catch (IOException ex) {
	    String msg = Messages.getString("copyIOError", ToolsUtils.getPath(src)); //$NON-NLS-1$
	    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
	    throw new CliException(ex);
	}
    }
}
