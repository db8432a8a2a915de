package zero.cli.tasks.peers.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * The default implementation of {@link ZeroWorkspace}.
 *
 */
public class CLIWorkspace extends ZeroWorkspace {
    /**
     * Logs under the ZeroWorkspace class name, not under this class.
     */
    private static final String CLASS_NAME = ZeroWorkspace.class.getCanonicalName();
    private static Logger log = Logger.getLogger(CLASS_NAME);
    // support for multiple app roots
    private List<File> appRoots = new ArrayList<File>();
    private List<File> modules = new ArrayList<File>();   // modules added as projects to the workspace
    /**
     * Cache of discovered projects; null means stale. Adding an app root or module resets it.
     */
    private List<ZeroProject> _allProjects = null;

    /**
     * Creates a Workspace.
     *
     */
    public CLIWorkspace() {
        super();
    }

    /**
     * Create a new ZeroWorkspace in an app root
     * 
     * @param appRoot
     */
    public CLIWorkspace(File appRoot) {
        // The app root is stored as given; null or missing roots are skipped later when projects
        // are scanned.
        this.appRoots.add(appRoot);
    }

    /**
     * Create a new CLIWorkspace instance and associate it with the given appRoot
     * @param appRoot - the root of the workspace
     * @param force - force the workspace to reload existing projects
     * @param logErrors - turn on warning when we encounter a project with errors
     */
    public CLIWorkspace(File appRoot, boolean force, boolean logErrors) {
        this(appRoot);
        // Scans eagerly, so the first getProjects call later returns the cache.
        getProjects(force, logErrors);
    }

    public List<File> getAppRoots() {
        // The live list is returned, and adding to it directly does not clear the project cache.
        return this.appRoots;
    }

    /**
     * Append an appRoot to this workspace
     * 
     * @param appRoot
     */
    public void addAppRoot(File appRoot) {
        _allProjects = null;
        this.appRoots.add(appRoot);
    }

    /**
     * Append a module to this workspace
     * 
     * @param module
     */
    public void addModule(File module) {
        _allProjects = null;
        this.modules.add(module);
    }

    @Override
    public ZeroProject getProject(String name) {
        ZeroProject result = null;
        // Returns the first project whose ivy module name equals the given name; a null name or no
        // match gives null.
        if (name != null) {
            List<ZeroProject> projects = getProjects();
            for (ZeroProject project : projects) {
                String module = project.getModule();
                if (module != null) {
                    if (module.equals(name)) {
                        result = project;
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<ZeroProject> getProjects() {
        return getProjects(false);
    }

    public List<ZeroProject> getProjects(boolean force) {
        return getProjects(force, true);
    }

    public List<ZeroProject> getProjects(boolean force, boolean logErrors) {
        // With force false the cached list is returned, even if the disk has changed since it was
        // built.
        if (_allProjects == null || force) {
            _allProjects = new  ArrayList<ZeroProject>();
            for (File workspaceRoot : this.appRoots) {
                if (workspaceRoot != null && workspaceRoot.exists() && workspaceRoot.isDirectory()) {
                    // Only direct children of each app root are checked; nested folders are not
                    // scanned.
                    String[] files = workspaceRoot.list();
                    File p = null;
                    File ivy = null;
                    for (String file : files) {
                        p = new File(workspaceRoot, file);
                        ivy = ToolsUtils.createFile(p, "config", "ivy.xml");
                        // A child counts as a project only if it is a directory with
                        // config/ivy.xml.
                        if (p.exists() && p.isDirectory() && ivy.exists()) {
                            try {
                                ZeroProject project = new CLIProject();
                                ((CLIProject)project).setRootDir(p);
                                // If a module is listed directly and also lies under an app root,
                                // it is added twice.
                                _allProjects.add(project);
                            } catch (Exception ex) {
                                // someone may have put the ivy file in an
                                // otherwise non-existing project this is not
                                // fatal to the application
                                if (logErrors) {
                                    LogHelper.log(log, Level.WARNING, CLASS_NAME,
                                        "getProjects", Messages.getString(
                                            "moduleHasInvalidIvy", ToolsUtils.getPath(p)));
                                }
                            }
                        }
                    }
                }
            }
            // Explicitly added modules come after all app root children in the result order.
            for (File projectRoot : this.modules) {
                if (projectRoot != null && projectRoot.exists() && projectRoot.isDirectory()) {
                    File ivy = ToolsUtils.createFile(projectRoot, "config", "ivy.xml");
                    if (ivy.exists()) {
                        try {
                            ZeroProject project = new CLIProject();
                            ((CLIProject)project).setRootDir(projectRoot);
                            _allProjects.add(project);
                        } catch (Exception ex) {
                            // someone may have put the ivy file in an
                            // otherwise non-existing project this is not
                            // fatal to the application
                            if (logErrors) {
                                LogHelper.log(log, Level.WARNING, CLASS_NAME,
                                    "getProjects", Messages.getString(
                                        "moduleHasInvalidIvy", ToolsUtils.getPath(projectRoot)));
                            }
                        }
                    }
                }
            }
        }
        return _allProjects;
    }
}
