/*
 * Builds a new module directory in one of three ways: from the default application template, as a
 * template-based module that depends on an existing module ("linkto"), or as a copy of another
 * module ("from"). It then resolves the new module's dependencies. runTask parses and checks the
 * arguments, then registers or deletes the shared "zero.workspace" workspace that getDependency
 * and copyFrom later consult for peer projects, so that registration must come before the module
 * is built. Building runs through createApplication, copyFrom and getDependency, then Resolve runs
 * in update mode. Every CliException, ResolveException or TimeOutException ends in the catch
 * blocks, which try to delete moduleDir when it is set and raise the exit code to 1 unless it is
 * already nonzero.
 */
package zero.cli.tasks.commands;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Generator;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.commands.mg.Get;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIProject;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Publication;
import zero.cli.tasks.repo.management.ZeroHistory;
import zero.cli.tasks.utils.IvyUtils;
import zero.cli.tasks.utils.ToolsUtils;
import zero.cli.tasks.utils.ZipUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class Create extends ZeroBaseTask {
    /**
     * Template spec parsed into a Dependency by createApplication. The default and linkto modes
     * both start from it; the "from" mode does not use it.
     */
    private String DEFAULT_TEMPLATE = "zero:zero.application.template";
    private static final String CLASS_NAME = Create.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);
    private static final String LINKTO = "linkto";
    private static final String FROM = "from";
    private static final String EXCLUDE_EXT = ".exclude";
    /**
     * Evaluates to "zero.config.linkto.exclude". Because of the ".exclude" suffix, the final
     * filter in runTask deletes any copy that is still in the module after resolve.
     */
    private static final String LINKTO_CONFIG =
        "zero.config.linkto" + EXCLUDE_EXT;
    private static final String ZERO_CONFIG = "zero.config";
    /**
     * Set by runTask to the final path element of the module directory and read later by
     * displaySuccessMessage. It is reset to null at the start of each run.
     */
    private String moduleName;

    public void runTask(List<String> args) {
        String sourceMethod = "runTask";
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "compile");

        // Stays null until getModuleDir succeeds. The catch blocks try to delete it only when it
        // is non-null, which is why it is nulled again when the directory already existed.
        File moduleDir = null; // module home
        moduleName = null;
        try {
            CommandLine parser = new CommandLine();
            List<String> options = getSupportedOptions();
            parser.setValidOptions(options, -1);
            parser.parse(args);
            List<String> parsedArgs = parser.getArguments();
            // The first positional argument is the module path. With no positional arguments the
            // command fails with the appNameRequired message.
            moduleName = parsedArgs.isEmpty() ? null : parsedArgs.get(0);
            if (moduleName == null) {
                String msg = Messages.getString("Zero.appNameRequired");
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    msg);
                throw new CliException();
            }
            try {
                moduleDir = getModuleDir(moduleName);
            } catch (IOException ex) {
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    Messages.getString("moduleDirIOError"), ex);
                throw new CliException(ex);
            }
            // The module name becomes the last element of the canonical path, so an argument such
            // as "apps/../foo" gives the name "foo", and that name is what gets validated.
            moduleName = moduleDir.getName();

            if (!ToolsUtils.validateAppName(moduleName)) {
                String msg = Messages.getString("Zero.moduleNameNotValid",
                                                moduleName);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    msg);
                throw new CliException();
            }

            // if the user has not asked to ignore any existing peer projects
            // prepare the workspace context
            File moduleRoot = moduleDir.getParentFile();
            // Only the parent must exist; the module directory itself is created later by
            // ToolsUtils.mkdirs in the chosen branch.
            if (!moduleRoot.exists()) {
                String msg =
                    Messages.getString("Zero.appHomeDoesNotExist", moduleRoot
                        .getAbsolutePath());
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    msg);
                throw new CliException();
            }
            // With -ignorepeers the shared workspace is removed, so getDependency and copyFrom
            // find no peer projects and go straight to the repository.
            if (parser.hasOption("-ignorepeers")) {
                ZeroWorkspace.deleteWorkspace("zero.workspace");
            } else {
                CLIWorkspace workspace = new CLIWorkspace();
                // add project roots which corresponds to '-dir' options
                List<String> appRoots = parser.getOptionList("-dir");
                boolean useDefault = true;
                // Each -dir value becomes an app root of the workspace and turns off the default
                // root.
                if (appRoots != null && appRoots.size() > 0) {
                    useDefault = false;
                    for (String root : appRoots) {
                        workspace.addAppRoot(new File(root));
                    }
                }

                List<String> modules = parser.getOptionList("-module");
                // Each -module value adds a single module directory and also turns off the default
                // root.
                if (modules != null && modules.size() > 0) {
                    useDefault = false;
                    for (String module : modules) {
                        workspace.addModule(new File(module));
                    }
                }

                // With neither option, the directory holding the new module is the only root. For
                // example, creating /work/apps/foo makes /work/apps the root, so its sibling
                // modules count as peers.
                if (useDefault) {
                    workspace.addAppRoot(moduleRoot);
                }
                ZeroWorkspace.putWorkspace("zero.workspace",
                                           workspace);
            }

            // check if the application exists
            if (moduleDir.exists()) {
                String msg =
                    Messages.getString("Zero.appExists", moduleDir);
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    msg);
                // Exit code 2 marks "already exists" and is set only if no earlier code was
                // recorded. The CliException catch then sees a nonzero value and leaves it
                // unchanged.
                if (((Integer) GlobalContext.zget("/config/exitCode",
                                                  Integer.valueOf(0)))
                        .intValue() == 0) {
                    GlobalContext.zput("/config/exitCode",
                                       Integer.valueOf(2));
                }
                moduleDir = null; // the existing directory is not ours to delete
                throw new CliException();
            }

            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                "create " + moduleName);
            // An optional second positional argument selects the mode: null for the default
            // template, "linkto" or "from". Any other value is rejected further down.
            String fromOrLink =
                (parsedArgs.size() > 1) ? parsedArgs.get(1) : null;

            // check arguments, erroring out if needed
            String template = DEFAULT_TEMPLATE;
            if (fromOrLink == null) { // create application from the default template
                if (parsedArgs.size() != 1) {
                    String msg = Messages.getString("Parser.wrongNumberOfArgs",
                                                    Integer.valueOf(1),
                                                    Integer.valueOf(parsedArgs
                                                        .size()));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg);
                    throw new CliException();
                }
                // The directory is created before copying so that the template can be expanded
                // into it. From here on, the catch blocks try to remove it on failure.
                ToolsUtils.mkdirs(moduleDir);
                createApplication(template, moduleName, moduleRoot, moduleDir, parser);
            } else if (LINKTO.equals(fromOrLink)) { // create application
                                                    // linked to an existing
                                                    // one
                if (parser.getArguments().size() != 3) {
                    // The linkto form needs exactly three positional arguments: module name,
                    // "linkto" and the module spec to link to.
                    String msg = Messages.getString("Parser.wrongNumberOfArgs",
                                                    Integer.valueOf(3),
                                                    Integer.valueOf(parsedArgs
                                                        .size()));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg);
                    throw new CliException();
                }
                ToolsUtils.mkdirs(moduleDir);
                String mstring = parsedArgs.get(2);
                Dependency clonedApp = new Dependency(mstring);
                // An empty organisation in the spec falls back to "zero", so the lookup and the
                // later ivy dependency both use that organisation.
                if (clonedApp.org.equals("")) {
                    clonedApp.org = "zero";
                }
                // This only confirms that the target is available from the workspace or the
                // repository; an empty result aborts before any template files are copied.
                List<Dependency> artifacts = getDependency(clonedApp);
                if (artifacts.isEmpty()) {
                    String msg =
                        Messages.getString("Create.failedToGet", LINKTO,
                            clonedApp.toString());
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                        msg);
                    throw new CliException();
                }
                // The linked module gets the default template's files, not the target's; the
                // target appears only as a dependency in the ivy file.
                createApplication(template, moduleName, moduleRoot, moduleDir, parser);
                File configDir = new File(moduleDir, "config");
                File linktoConfig =
                    new File(configDir, LINKTO_CONFIG);
                // When the template ships a linkto-specific config, it replaces zero.config. The
                // old file is deleted first so that the rename has a free target, and either step
                // failing aborts the command.
                if (linktoConfig.isFile()) {
                    // For linked apps replace the config with the linkto one
                    File zeroConfig = new File(configDir, ZERO_CONFIG);
                    if (!zeroConfig.delete()) {
                        String msg =
                            Messages.getString("Zero.deleteFailed",
                                ToolsUtils.getPath(zeroConfig));
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                            sourceMethod, msg);
                        throw new CliException();
                    }
                    if (!linktoConfig.renameTo(zeroConfig)) {
                        String msg =
                            Messages.getString("Zero.renameFailed",
                                ToolsUtils.getPath(zeroConfig));
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME,
                            sourceMethod, msg);
                        throw new CliException();
                    }
                }

                File ivyFile = ToolsUtils.getIvyFile(moduleDir);
                // "+" is Ivy's dynamic revision for the latest available version, so the link
                // follows new revisions of the target rather than the one found above.
                clonedApp.revision = "+";
                Dependency[] deps = {clonedApp};
                try {
                    IvyUtils.setDependencies(ivyFile, deps);
                } catch (Exception ex) {
                    String msg =
                        Messages.getString("errorSettingDependencies",
                            ToolsUtils.getPath(ivyFile));
                    LogHelper
                        .log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg,
                            ex);
                    throw new CliException();
                }
            } else if (FROM.equals(fromOrLink)) { // create a new application
                                                    // by copy from another
                                                    // module
                if (parser.getArguments().size() != 3) {
                    // The from form also needs exactly three positional arguments: module name,
                    // "from" and the source module spec.
                    String msg = Messages.getString("Parser.wrongNumberOfArgs",
                                                    Integer.valueOf(3),
                                                    Integer.valueOf(parsedArgs
                                                        .size()));
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg);
                    throw new CliException();
                }
                ToolsUtils.mkdirs(moduleDir);
                String mstring = parsedArgs.get(2);
                // copyFrom fills the new directory either from a peer project's files or by
                // expanding the source's archive from the repository.
                copyFrom(new Dependency(mstring), moduleRoot, moduleDir);

                // update ivy.xml
                File ivyFile = ToolsUtils.getIvyFile(moduleDir);
                try {
                    // The copied ivy file still names the source module. When the name differs it
                    // is changed to the new name, and the publications are replaced by a single
                    // unnamed zip publication. For example, copying "bar" into "foo" rewrites
                    // module bar to foo.
                    String ivyModuleName = IvyUtils.getModuleName(ivyFile);
                    if (!ivyModuleName.equals(moduleName)) {
                        IvyUtils.setModuleName(ivyFile, moduleName);
                        Publication pub = new Publication();
                        pub.name = null;
                        pub.type = "zip";
                        Publication[] pubs = {pub};
                        IvyUtils.setPublications(ivyFile, pubs);
                    }
                } catch (Exception ex) {
                    String msg =
                        Messages.getString("errorGettingModuleName",
                            ToolsUtils.getPath(ivyFile));
                    LogHelper
                        .log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg,
                            ex);
                    throw new CliException();
                }

                // update the project name in .project
                try {
                    // The copied .project descriptor keeps the source name, so the first <name>
                    // element is overwritten with the new module name. A missing file or a missing
                    // element is silently skipped.
                    File project = new File(moduleDir, ".project");
                    if (project.exists()) {
                        Document doc = ToolsUtils.readDocument(project);
                        NodeList nameList =
                            doc.getElementsByTagName("name");
                        if (nameList.getLength() > 0) {
                            Node name = nameList.item(0);
                            name.setTextContent(moduleName);
                            ToolsUtils.writeDocument(project, doc);
                        }
                    }
                } catch (Exception ex) {
                    String msg =
                        Messages.getString("errorGettingModuleName",
                            ToolsUtils.getPath(ivyFile));
                    LogHelper
                        .log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg,
                            ex);
                    throw new CliException();
                }
            } else {
                // Any second argument other than "linkto" or "from" is rejected, and the command
                // name appears in the message.
                String msg =
                    Messages.getString("Zero.argumentNotValid", fromOrLink,
                        getCommand());
                LogHelper
                    .log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
                throw new CliException();
            }

            // resolve the application
            final Repository createRepository =
                new Repository(getZeroHomeFile(), getCurrentDir());
            String createModuleGroup = createRepository.getModuleGroup();

            // delete the resolve history file if it exists
            File history = ZeroHistory.getResolveHistory(moduleDir);
            if (history.exists() && !history.delete()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Zero.deleteFailed", ToolsUtils
                        .getPath(history)));
            }

            Repository repository =
                new Repository(getZeroHomeFile(), moduleDir);
            repository.setModuleGroup(createModuleGroup);
            List<String> resolveArgs = new ArrayList<String>();
            // Only the workspace options are passed on to Resolve; the positional arguments (name,
            // mode, spec) are dropped because resolve runs on moduleDir directly.
            for (String arg : args) {
                if (arg.startsWith("-ignorepeers")
                    || arg.startsWith("-module") || arg.startsWith("-dir")) {
                    resolveArgs.add(arg);
                }
            }
            Resolve resolver = new Resolve();
            resolver.setRepository(repository);
            resolver.resolve(resolveArgs, moduleDir, Resolve.ResolveType.update);
            // The .exclude files are kept until after resolve and then deleted from the new
            // module, along with any linkto config that was not renamed.
            ToolsUtils.deleteFiles(moduleDir, new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".exclude");
                }
            });
        } catch (ResolveException e) {
            // compose the error message to include missing deps
            List<Dependency> missingDependencies =
                e.getMissingDependencies();
            // The message has up to two sections, each heading followed by indented entries. A
            // newline separates the sections only when both exist; for example, one missing "a"
            // and one failed "b" give heading, "a", then heading, "b" on separate lines.
            StringBuilder message = new StringBuilder("");
            if (missingDependencies.size() > 0) {
                message.append(Messages.getString("Zero.missingDependencies"));
                for (Dependency d : missingDependencies) {
                    message.append("\n      ");
                    message.append(d.toString());
                }
            }

            List<Dependency> failedDownloads =
                e.getFailedDownloads();
            if (failedDownloads.size() > 0) {
                if (message.length() > 0) {
                    message.append('\n');
                }
                message.append(Messages.getString("Zero.failedDownloads"));
                for (Dependency d : failedDownloads) {
                    message.append("\n      ");
                    message.append(d.toString());
                }
            }
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, message
                .toString());
            // Tries to remove the partly built module. If File.delete returns false, for example
            // because the directory still has content, only a warning is logged.
            if (moduleDir != null && !moduleDir.delete()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Zero.deleteFailed", ToolsUtils
                        .getPath(moduleDir)));
            }
            // Exit code 1 is recorded only when no earlier code, such as 2 for an existing
            // directory, is present.
            if (((Integer) GlobalContext.zget("/config/exitCode",
                                              Integer.valueOf(0))).intValue() == 0) {
                GlobalContext.zput("/config/exitCode",
                                   Integer.valueOf(1));
            }
        } catch (TimeOutException ex) {
            // A timeout is logged with its own message and cause, then cleaned up the same way as
            // a resolve failure.
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex
                .getMessage(), ex);
            if (moduleDir != null && !moduleDir.delete()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Zero.deleteFailed", ToolsUtils
                        .getPath(moduleDir)));
            }
            if (((Integer) GlobalContext.zget("/config/exitCode",
                                              Integer.valueOf(0))).intValue() == 0) {
                GlobalContext.zput("/config/exitCode",
                                   Integer.valueOf(1));
            }
        } catch (CliException ex) {
            // No extra log here, because every site that throws CliException in this class logs
            // its message before throwing.
            if (moduleDir != null && !moduleDir.delete()) {
                LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                    Messages.getString("Zero.deleteFailed", ToolsUtils
                        .getPath(moduleDir)));
            }
            if (((Integer) GlobalContext.zget("/config/exitCode",
                                              Integer.valueOf(0))).intValue() == 0) {
                GlobalContext.zput("/config/exitCode",
                                   Integer.valueOf(1));
            }
        }
    }

    /**
     * Gets a dependency from repository/wsp.
     * @param dependency the dependency to locate
     * @return a list of dependencies which are resolved to the passed dependency
     * @throws TimeOutException
     * @throws ResolveException
     * @throws CliException 
     */
    protected List<Dependency> getDependency(Dependency dependency)
        throws CliException, ResolveException, TimeOutException {
        // The workspace is null after -ignorepeers deletes it, and then the lookup always goes to
        // the repository.
        ZeroWorkspace workspace = ZeroWorkspace
            .getWorkspace("zero.workspace");
        ZeroProject project = null;
        if (workspace != null) {
            project = workspace.getProject(dependency.name);
        }

        List<Dependency> artifacts = new ArrayList<Dependency>();
        // A peer project is reported as a single Dependency built from its org, module and
        // revision, without fetching anything.
        if (project != null) {
            Dependency artifact =
                new Dependency(project.getOrg(), project
                    .getModule(), project.getRevision());
            artifacts.add(artifact);
        } else {
            // this dependency might be a template
            Get get = new Get();

            // Otherwise the repository is queried with the "localThenRemote" strategy, and
            // whatever modules Get collected become the result, possibly an empty list.
            get.get(new Dependency[] {dependency}, "localThenRemote", false,
                false);
            artifacts = get.getModules();
        }
        return artifacts;
    }

    protected void copyFrom(Dependency dep, File currentDir, File moduleDir)
        throws CliException, ResolveException, TimeOutException {
        String sourceMethod = "copyFrom";
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "enter");

        // Mutates the caller's Dependency, so the "zero" default organisation is also seen by the
        // code after the call.
        if (dep.org.equals("")) {
            dep.org = "zero";
        }
        try {
            // Check to see if the template is a peer project
            ZeroProject project = null;
            ZeroWorkspace workspace = ZeroWorkspace
                .getWorkspace("zero.workspace");
            if (workspace != null) {
                project = workspace.getProject(dep.name);
            }
            // Only CLIProject peers are copied file by file from their root directory; any other
            // peer type falls through to the repository path.
            if ((project != null) && project instanceof CLIProject) {
                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
                    Messages.getString("Create.fromModule", dep.toString(),
                        ToolsUtils.getPath(project.getRootDir())));
                // copy application files
                File wspModule = ((CLIProject) project).getRootDir();

                List<String> excludes = new ArrayList<String>();
                // Regular expression that leaves Subversion metadata directories and their
                // contents out of the copy.
                excludes.add(".*\\.svn.*");
                ToolsUtils.copyDirectory(wspModule, moduleDir, excludes);
            } else {
                LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod,
                    "template is not a peer project");
                List<Dependency> resolvedArtifacts = getDependency(dep);

                // now find the appropriate module
                boolean foundArtifact = false;
                if (resolvedArtifacts != null) {
                    for (Dependency resolved : resolvedArtifacts) {
                        // Among the resolved modules, only the first one whose org and name both
                        // match and that has a local file in the repository is expanded. For
                        // example, a resolved "zero:other" entry is skipped even if it has a file.
                        if (dep.org.equals(resolved.getOrg())
                            && dep.name.equals(resolved.getName())) {
                            File fileInRepo = resolved.fileInRepo;
                            if (fileInRepo != null) {
                                LogHelper.log(log, Level.INFO, CLASS_NAME,
                                    sourceMethod, Messages.getString(
                                        "Create.fromModule", dep.toString(),
                                        ToolsUtils.getPath(fileInRepo)));
                                ZipUtils
                                    .expandZip(fileInRepo, moduleDir, true, true);
                                foundArtifact = true;
                                break;
                            }
                        }
                    }
                }
                // No matching artifact with a repository file means nothing was copied, so the
                // command fails with the cantInstall message.
                if (!foundArtifact) {
                    String msg =
                        Messages.getString("Zero.cantInstall", dep.toString());
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                        msg);
                    throw new CliException(msg);
                }
            }
        } catch (IOException ex) {
            // I/O failures from copying or expanding are logged and rethrown as CliException,
            // keeping the original exception as the cause.
            String msg = ex.getMessage();
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg, ex);
            throw new CliException(msg, ex);
        }
    }

    protected void createApplication(String template, String appname, File moduleRootDir, File applicationDir, CommandLine parser)
        throws CliException, ResolveException, TimeOutException {
        String sourceMethod = "createApplication";

        try {
            // The template spec goes through the same copyFrom path as a "from" source, so a peer
            // project with the template's name is copied instead of the repository artifact.
            Dependency dep = new Dependency(template);
            copyFrom(dep, moduleRootDir, applicationDir);

            // These entries become the Generator's context variables, available to the copied
            // template files during expansion.
            HashMap<String, String> result = new HashMap<String, String>();
            // appHome is the canonical path of the new module's directory.
            result.put("appHome", applicationDir.getCanonicalPath());
            result.put("appName", appname);
            // Lets generated files refer to the installation that ran the command.
            result.put("zeroHome", getZeroHome());
            expandTemplates(applicationDir, result);
        } catch (IOException ex) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages
                .getString("moduleDirIOError"), ex);
            throw new CliException(ex);
        }
    }

    public void expandTemplates(File appRootDir, Map<String, String> attributes)
        throws CliException {
        // Source and target are the same directory, so templates are expanded in place over the
        // copied files.
        Generator gen = new Generator(appRootDir, appRootDir);
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            gen.setContextVariable(entry.getKey(), entry.getValue());
        }
        gen.generate();
        // remove files that are not required
        ToolsUtils.deleteFiles(appRootDir, new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith("tmpl") || name.equals("resolve.history")
                    || name.equals("build.xml")
                    || isApplicationTemplateReport(dir, name);
            }
        });
    }

    protected boolean isApplicationTemplateReport(File dir, String name) {
        // True only for an XML file in a directory named "reports" whose name mentions the
        // application template. For example, "zero.application.template-report.xml" under reports
        // matches, and the same name elsewhere does not.
        return dir.getName().equals("reports")
            && name.contains("zero.application.template")
            && name.endsWith(".xml");
    }

    protected File getModuleDir(String appname) throws IOException {
        // A relative name is resolved against the process working directory, and the canonical
        // form removes "." and ".." segments. That canonical form is why runTask takes the module
        // name from the last path element.
        return new File(appname).getCanonicalFile();
    }

    protected void displaySuccessMessage() {
        String sourceMethod = "displaySuccessMessage";
        // Uses the name stored by runTask, so it reports the canonical directory name rather than
        // the raw argument.
        String msg = Messages.getString("Create.moduleCreated", moduleName);
        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
    }

    public List<String> getSupportedOptions() {
        // These options are passed to CommandLine as the valid set, and runTask forwards options
        // with these same prefixes to Resolve.
        List<String> options = new ArrayList<String>();
        options.add("-ignorepeers");
        options.add("-dir");
        options.add("-module");
        return options;
    }

    public String getCommand() {
        // The localized command name is included in the message for an invalid mode argument.
        return Messages.getString("ZeroCmd.create");
    }

}
