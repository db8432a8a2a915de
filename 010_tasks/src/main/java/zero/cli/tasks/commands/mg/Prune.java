package zero.cli.tasks.commands.mg;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Version;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.DependencyListHelper;
import zero.cli.tasks.repo.management.VersionFilterType;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * <p>
 * The <b>zero modulegroup prune</b> command will remove old versions of Zero Modules from the repository. It will keep a configurable number of most recent versions in the repository, deleting the rest.
 * </p>
 *
 * <p>
 * The prune command will remove older versions of each Zero Module existing in the local Zero Module repository for the current module group. It will maintain (-n) versions, where n can be configured.
 * </p>
 *
 * <p>
 * Versions used by the CLI or by the current module are not removed.
 * </p>
 *
 * <p>
 * The prune command can be called with a <b>-report</b> option which will only display the module versions that would be removed.
 * </p>
 */
public class Prune extends ZeroSubTask {
    private static final String CLASS_NAME = Prune.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /*
     * (non-Javadoc)
     *
     * @see zero.cli.tasks.commands.ZeroSubTask#runTask(java.util.List)
     */
    @Override
    public void runTask(java.util.List<String> args) {
        String sourceMethod = "runTask";

        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup prune");

        try {
            CommandLine parser = new CommandLine();
            java.util.List<String> options = new ArrayList<String>();

            // valid options
            // -n version count

            options.add("-n");
            options.add("-report");

            parser.setValidOptions(options, 0);

            parser.parse(args);

            // how many versions to keep
            String numArg = parser.getOption("-n");
            int numToKeep;

            // A missing -n and the _DEFAULT_ value both keep one version per module.
            if ((numArg == null) || "_DEFAULT_".equals(numArg)) {
                numToKeep = 1;
            }
            else {
                numToKeep = Integer.parseInt(numArg);
            }

            // prune all modules in the local repository
            File moduleGroupDir = getRepository().getModuleGroupDir();
            File moduleDir = getRepository().getLocalRepository(moduleGroupDir);

            // A negative count prunes nothing; 0 makes every version of every module a candidate
            // for removal.
            if (numToKeep > -1) {
                Dependency[] deps = DependencyListHelper.getArtifactsFromLocalRepo(null, null, VersionFilterType.build, moduleDir);
                Map<String, TreeSet<Dependency>> mods = new HashMap<String, TreeSet<Dependency>>();

                // sort by org and name
                for (Dependency d : deps) {
                    // Versions are grouped per org:name, so each module is pruned on its own. The
                    // TreeSet keeps one entry per distinct compareTo value.
                    String key = d.org + ':' + d.name;
                    TreeSet<Dependency> modSet = (TreeSet<Dependency>) mods.get(key);

                    if (modSet == null) {
                        modSet = new TreeSet<Dependency>();
                        mods.put(key, modSet);
                    }

                    modSet.add(d);
                }

                // loop through all of the org:module entries, and remove the oldest versions

                // figure out if we are deleting artifacts
                boolean report = parser.hasOption("-report");

                if (report == true) {
                    String msg = Messages.getString("PruneRepo.report");
                    LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
                }

                java.util.List<Dependency> cliExcludes = Version.getCliDependencies();
                java.util.List<Dependency> moduleExcludes = Version.getModuleDependencies();
                String moduleName = "";

                // get the current dependency name - if not blank, plan to use it
                // in the warning messages if a module version is not deleted because
                // it is required by the current module

                try {
                    // A failure here is only logged; the name then stays empty in the warnings.
                    Dependency module = ZeroBaseTask.getCurrentDependency();

                    if (module != null) {
                        moduleName = '(' + module.getOrgName() + ')';
                    }
                }
                catch (Exception ex) {
                    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod, "Could not get the module name", ex);
                }

                for (Map.Entry<String, TreeSet<Dependency>> entry : mods.entrySet()) {
                    TreeSet<Dependency> modSet = entry.getValue();

                    while (modSet.size() > numToKeep) {
                        // first() is the lowest version in Dependency's natural order, so versions
                        // are taken lowest first and the highest numToKeep remain.
                        Dependency toRemove = modSet.first();

                        if (cliExcludes.contains(toRemove)) {
                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Delete.cliUsingModule", toRemove.toString()));
                        }
                        else if (moduleExcludes.contains(toRemove)) {
                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, Messages.getString("Delete.moduleUsingModule", toRemove.toString(), moduleName));
                        }
                        else {
                            if (log.isLoggable(Level.FINE) == true) {
                                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString("PruneRepo.removing", toRemove));
                            }

                            // With -report the version is only printed; nothing is deleted and the
                            // exit code is left alone.
                            if (report == true) {
                                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, toRemove.toString());
                            }
                            else if (ToolsUtils.deleteArtifactFromRepo(toRemove, getRepository(), report) == false) {
                                // A failed delete sets the exit code, but the loop carries on with
                                // the remaining versions and modules.
                                GlobalContext.zput("/config/exitCode", 1);
                            }
                        }

                        // The version leaves the set even when it was kept for the CLI or the
                        // current module, so the loop always shrinks and ends. Such versions are
                        // kept in addition to numToKeep. For example, with four versions, -n 1 and
                        // the oldest used by the CLI, the oldest is skipped, the next two are
                        // deleted, and two versions remain.
                        modSet.remove(toRemove);
                    }
                }
            }
        }
        catch (CliException ex) {
            // failure details have already been logged, only set the exit code
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }

    /**
     * @return the command name
     */
    @Override
    public String getCommand() {

        return Messages.getString("ZeroCmd.moduleGroupPrune");
    }
}
