package zero.cli.tasks.repo.management;

import java.io.File;
import java.text.ParseException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.cache.ArtifactOrigin;
import org.apache.ivy.core.cache.DefaultRepositoryCacheManager;
import org.apache.ivy.core.cache.RepositoryCacheManager;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.util.Message;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Monitor;
import zero.cli.tasks.Repository;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * a base class to handle some Ivy functionality
 * 
 */
public abstract class BaseManager
{

    /**
     * the name of the zero conflict manager
     */
    public static final String ZERO_CONFLICT_MANAGER = "zero-conflict-manager";

    /**
     * the name of the zero non strict conflict manager
     */
    public static final String ZERO_NON_STRICT_CONFLICT_MANAGER = "zero-non-strict-conflict-manager";

    /**
     * the default pattern for artifacts.
     * 
     */
    public static final String ZERO_ARTIFACT_PATTERN = "[organisation]/[module]/[type]s/[artifact]-[revision].[ext]";

    /**
     * the default pattern for ivy files.
     * 
     */
    public static final String ZERO_IVY_PATTERN = "[organisation]/[module]/[type]s/[artifact]-[revision].[ext]";

    /**
     * the default workspace pattern for ivy files.
     * 
     */
    public static final String ZERO_WORKSPACE_IVY_PATTERN = "[organization]/[module]/[revision]/ivy.xml";

    /**
     * the ivy variable holding the ivy file pattern of the local default repository.
     * 
     */
    public static final String IVY_LOCAL_DEFAULT_IVY_PATTERN = "ivy.local.default.ivy.pattern";

    /**
     * the ivy variable holding the artifact pattern of the local default repository.
     * 
     */
    public static final String IVY_LOCAL_DEFAULT_ARTIFACT_PATTERN = "ivy.local.default.artifact.pattern";

    /**
     * the ivy variable holding the workspace ivy file pattern of the local default repository.
     * 
     */
    public static final String IVY_LOCAL_DEFAULT_WORKSPACE_IVY_PATTERN = "ivy.local.default.workspace.ivy.pattern";

    /**
     * the variable name for the file where the resolved dependencies should be written to.
     */
    public static final String IVY_RESOLVE_HISTORY = "zero.resolved.history.file.path";

    /**
     * The sharedRepoPath.
     */
    public static final String SHARED_REPO_PATH = "shared.repo.path";

    private String resolverName;

    private File localRepo;

    private File zeroTempDir;

    private File tempDir;

    private File repositoryCacheDir;

    private File resolutionCacheDir;

    private String sharedRepoPath;

    protected String conflictManager;

    /**
     * file path to the chain configuration.
     * 
     */
    public static final String REMOTE_IVY_CHAIN_FILE_NAME = "/config/ivy/chain/remote.xml";

    /**
     * file path to the preferences file.
     */
    public static final String REMOTE_PREFERENCE_FILE_NAME = "/config/ivy/remote.properties";

    /**
     * The private repo root variable.
     * 
     */
    public static final String PRIVATE_REPO_ROOT = "ivy.private.repo.root";

    private final static String CLASS_NAME = BaseManager.class.getCanonicalName();

    private final static Logger log = Logger.getLogger(CLASS_NAME);

    protected Ivy ivy;

    private static ZeroMessageLogger zeroMessageLogger = new ZeroMessageLogger();

    /**
     * Installing the logger in a static block routes all Ivy messages through one shared logger,
     * so a monitor set on any manager applies to every manager in the process.
     */
    static
    {
        Message.setDefaultLogger(zeroMessageLogger);
    }

    /**
     * Creates a private temp directory holding separate repository and resolution caches, so the
     * resolves of this manager never read artifacts cached by another instance.
     */
    public BaseManager(String conflictManager) throws CliException
    {
        super();
        this.conflictManager = conflictManager;
        zeroTempDir = ToolsUtils.getTempDir();
        // The name joins the class name, the current time in milliseconds and the thread id, so
        // two managers started in different threads, or at different milliseconds, get separate
        // cache directories under the shared temp dir.
        String uniqueName = CLASS_NAME + '_' + Long.toString(System.currentTimeMillis()) + '_' + Long.toString(Thread.currentThread().getId());
        tempDir = new File(zeroTempDir, uniqueName);
        ToolsUtils.mkdirs(tempDir);

        repositoryCacheDir = new File(tempDir, "repositoryCache");
        ToolsUtils.mkdirs(repositoryCacheDir);

        resolutionCacheDir = new File(tempDir, "resolutionCache");
        ToolsUtils.mkdirs(resolutionCacheDir);
    }

    public BaseManager() throws CliException
    {
        this(ZERO_CONFLICT_MANAGER);
    }

    /**
     * Initialize ivy for resolving the ivyfile.
     * 
     * @param repository
     * @throws CliException
     */
    public Ivy initializeIvy(Repository repository) throws CliException
    {
        final String sourceMethod = "initializeIvy";

        try
        {

            if (repository == null)
            {
                String msg = Messages.getString("Zero.repositoryNotFound");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(msg);
            }

            File zeroHome = repository.getZerohome();

            File conffile = getDefaultConfigFile(zeroHome);

            ivy = new ZeroIvy();

            ivy.setVariable("ivy.zero.config.dir", new File(getConfigurationHome(zeroHome, null), "ivy").getCanonicalPath());

            // use the localrepository path on the module settings over the default local repository if defined.
            File repDir = repository.getLocalRepository();
            // A local repository set on this manager takes precedence over the one the repository
            // reports.
            if (getLocalRepo() != null)
            {
                repDir = getLocalRepo();
            }
            ivy.setVariable("ivy.local.default.root", repDir.getCanonicalPath());
            ivy.setVariable(PRIVATE_REPO_ROOT, repository.getPrivateRepository().getCanonicalPath());
            if (sharedRepoPath != null)
            {
                ivy.setVariable(SHARED_REPO_PATH, sharedRepoPath);
            }

            // These variables must be set before ivy.configure reads the settings file, since the
            // file can refer to them by name.
            ivy.setVariable(IVY_LOCAL_DEFAULT_IVY_PATTERN, BaseManager.ZERO_IVY_PATTERN);
            ivy.setVariable(IVY_LOCAL_DEFAULT_ARTIFACT_PATTERN, BaseManager.ZERO_ARTIFACT_PATTERN);

            String moduleGroup = repository.getModuleGroup();

            // Subclass hooks run before the cache locations and system properties are applied, so
            // anything they set can still be overridden by a system property of the same name.
            setModuleGroupDir(moduleGroup, repository);

            setWorkspaceSettings();

            IvySettings settings = ivy.getSettings();
            settings.setDefaultCache(tempDir);

            settings.setDefaultRepositoryCacheBasedir(repositoryCacheDir.getAbsolutePath());
            settings.setDefaultResolutionCacheBasedir(resolutionCacheDir.getAbsolutePath());

            // System properties are added last among the variables, so a property given on the
            // command line replaces any value set above with the same key.
            settings.addAllVariables(System.getProperties());

            setConflictManager(settings);

            // The config file is looked up at the start but only checked here, after the variables
            // are set; a null file fails before Ivy is configured.
            if (conffile == null)
            {
                String msg = Messages.getString("Zero.couldNotFindFile", "ivyconf.xml");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(msg);
            }

            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "configuration file is " + conffile.getCanonicalPath() + " module group is " + moduleGroup);

            try
            {

                ivy.configure(conffile);

                // A resolver name that the configured settings do not define is rejected, and the
                // message lists all known resolver names separated by commas.
                if (resolverName != null)
                {

                    LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, "default resolver is  " + resolverName);

                    Collection<?> resolverNames = settings.getResolverNames();
                    if (!resolverNames.contains(resolverName))
                    {
                        StringBuilder resolvers = new StringBuilder("");
                        for (Object _resolver : resolverNames)
                        {
                            if (resolvers.length() > 0)
                            {
                                resolvers.append(',');
                            }
                            resolvers.append(_resolver);

                        }

                        String msg = Messages.getString("Manager.badResolver", resolverName, resolvers.toString());
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                        throw new CliException(msg);
                    }
                    settings.setDefaultResolver(resolverName);

                }

            }
            catch (ParseException ex)
            {
                String msg = Messages.getString("Zero.repositoryNotConfigured", moduleGroup);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(msg, ex);
            }
            catch (Exception ex)
            {
                String msg = Messages.getString("Zero.repositoryNotConfigured", moduleGroup);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException(Messages.getString("Zero.repositoryNotConfigured", moduleGroup), ex);
            }

        }
        catch (CliException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new CliException(ex);
        }
        return ivy;
    }

    /**
     * Delete the temporary directory when zero has finished.
     * 
     * @throws CliException
     */
    public void done() throws CliException
    {
        if (zeroTempDir != null && zeroTempDir.exists())
        {
            ToolsUtils.deleteDir(zeroTempDir);

        }

    }

    /**
     * set the module group directory for the conf dir.
     * 
     * @param moduleGroup
     * @param repository
     * @throws CliException
     */
    protected abstract void setModuleGroupDir(String moduleGroup, Repository repository) throws CliException;

    /**
     * set the appropriate the conflict manager.
     */
    protected abstract void setConflictManager(IvySettings settings) throws CliException;

    /**
     * set the default workspace settings and add them to ivy.
     */
    protected abstract void setWorkspaceSettings() throws CliException;

    /**
     * Retrieve the configuration directory.
     * 
     * @param zeroHome
     * @param moduleGroup
     * @return the configuration directory.
     * @throws CliException
     */
    protected abstract File getConfigurationHome(File zeroHome, String moduleGroup) throws CliException;

    /**
     * Retrieve the default configuration file name.
     * 
     * @param zeroHome
     * @return the default configuration file.
     * @throws CliException
     */
    protected abstract File getDefaultConfigFile(File zeroHome) throws CliException;

    /**
     * Get the specific repository resolver name that should be used.
     */
    public String getResolverName()
    {
        return resolverName;
    }

    public void setResolverName(String resolverName)
    {
        this.resolverName = resolverName;
    }

    /**
     * Getter for the ivy object.
     * 
     * @return the ivy instance.
     */
    public Ivy getIvy()
    {
        return ivy;
    }

    /**
     * Setter for the ivy instance.
     * 
     * @param ivy
     */
    public void setIvy(Ivy ivy)
    {
        this.ivy = ivy;
    }

    public String getConflictManager()
    {
        return conflictManager;
    }

    public void setConflictManager(String conflictManager)
    {
        this.conflictManager = conflictManager;
    }

    /**
     * The cache lookups below rely on DefaultRepositoryCacheManager; any other cache manager type
     * makes them throw.
     */
    private DefaultRepositoryCacheManager getCacheManager() throws CliException
    {

        RepositoryCacheManager cacheManager = ivy.getSettings().getDefaultRepositoryCacheManager();

        if (cacheManager instanceof DefaultRepositoryCacheManager)
        {
            return (DefaultRepositoryCacheManager) cacheManager;
        }
        throw new CliException("unsupported repository cache manager");

    }

    /**
     * Get a Ivy file from the cache.
     * 
     * @param mrid
     * @throws CliException
     */
    public File getIvyFileInCache(ModuleRevisionId mrid) throws CliException
    {
        return getCacheManager().getIvyFileInCache(mrid);
    }

    /**
     * Get an artifact file from the cache.
     * 
     * @param artifact
     * @throws CliException
     */
    public File getArchiveFileInCache(Artifact artifact) throws CliException
    {

        return getCacheManager().getArchiveFileInCache(artifact);

    }

    /**
     * Get the root of the cache.
     * 
     * @throws CliException
     */
    public File getRepositoryCacheRoot() throws CliException
    {
        return getCacheManager().getRepositoryCacheRoot();
    }

    public ArtifactOrigin getSavedArtifactOrigin(Artifact artifact) throws CliException
    {
        return getCacheManager().getSavedArtifactOrigin(artifact);
    }

    /**
     * A null monitor is ignored, so the monitor set before stays in place.
     */
    public void setMonitor(Monitor monitor)
    {
        if (monitor != null)
        {

            zeroMessageLogger.setMonitor(monitor);

        }
    }

    public File getLocalRepo()
    {
        return localRepo;
    }

    public void setLocalRepo(File localRepo)
    {
        this.localRepo = localRepo;
    }

    public File getRepositoryCacheDir()
    {
        return repositoryCacheDir;
    }

    public void setRepositoryCacheDir(File repositoryCacheDir)
    {
        this.repositoryCacheDir = repositoryCacheDir;
    }

    public File getResolutionCacheDir()
    {
        return resolutionCacheDir;
    }

    public void setResolutionCacheDir(File resolutionCacheDir)
    {
        this.resolutionCacheDir = resolutionCacheDir;
    }

    public String getSharedRepoPath()
    {
        return sharedRepoPath;
    }

    public void setSharedRepoPath(String sharedRepoPath)
    {
        this.sharedRepoPath = sharedRepoPath;
    }
}
