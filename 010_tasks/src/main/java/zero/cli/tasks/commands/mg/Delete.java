/*
 * Deletes modules, given as dependency strings, from the repository. Each parsed argument becomes
 * a Dependency. Malformed ones, and ones listed in the CLI's or the current module's dependencies
 * from Version, are logged and set FAILED, but the loop goes on to the next argument. The rest go
 * to ToolsUtils.deleteArtifactFromRepo, with -report passed as a report-only flag. A deletion that
 * returns false throws CliException, which ends the loop. runTask catches it and sets FAILED only
 * if no code was set before.
 */
package zero.cli.tasks.commands.mg;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Version;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The command line option used to delete a module from a module group or the 
 * repository.
 * 
 */
public class Delete extends ZeroSubTask {

    private static final String CLASS_NAME = Delete.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    public void runTask(List<String> args) {
        final String sourceMethod = "runTask";
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup delete");

        try {
            CommandLine parser = new CommandLine();
            List<String> options = new ArrayList<String>();
            options.add("-report");
            // -report is the only option accepted; any number of module arguments may follow it.
            parser.setValidOptions(options, -1);
            parser.parse(args);
            
            List<String> parsedArgs = parser.getArguments();
            if (parsedArgs.size() > 0) {
                // moduleName stays empty unless an ivy file is found for the app root, in which
                // case it becomes the organisation name in parentheses, e.g. "(org)". It is only
                // used in the moduleUsingModule warning.
                String moduleName = "";
                // try to get the module name (we cannot be sure we are in a module)
                try {
                    Dependency module = ZeroBaseTask.getCurrentDependency();
                    if(module!=null) {
                        moduleName = "("+module.getOrgName()+")";
                    }
                }
                catch (Exception ex) {
                    // Not being inside a module is expected, so this failure is logged at FINER
                    // and the deletions still proceed.
                    LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                        "Could not get the module name", ex);
                }
                for (String arg : parsedArgs) {
                    Dependency d = new Dependency(arg);
                    if (d.isMalformed()) {
                        String msg = Messages.getString("Zero.dependencyMalformed", d);
                        LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg); 
                        // FAILED is set but nothing is thrown, so the remaining arguments are
                        // still processed.
                        if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                            GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.FAILED));
                        }
                    } else {
                        // can't delete any artifact related to the CLI itself
                        if(Version.getCliDependencies().contains(d)) {
                            // A module the CLI itself depends on is never deleted; it is reported
                            // as a warning and the exit code becomes FAILED.
                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                                Messages.getString("Delete.cliUsingModule", d.toString()));
                            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                                GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.FAILED));
                            }
                        }
                        else if (Version.getModuleDependencies().contains(d)) {
                            // A dependency of the current module is also kept and only recorded as
                            // FAILED.
                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                                Messages.getString("Delete.moduleUsingModule", d.toString(), moduleName));
                            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                                GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.FAILED));
                            }  
                        }
                        else {
                            // take into account the -report option
                            boolean reportOnly = parser.hasOption("-report");
                                                    
                            // delete the artifact from the repo
                            if (ToolsUtils.deleteArtifactFromRepo(d, getRepository(), reportOnly)) {
                                // When the report-only flag is set, this success path is reached
                                // without the module being removed, depending on what
                                // deleteArtifactFromRepo does with the flag.
                                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
                                    Messages.getString("Zero.deleteModule", d));
                            } else {
                                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                                    Messages.getString("Repository.moduleNotDeletedFromRepo", d));
                                // Unlike the skipped cases above, a failed deletion aborts the
                                // loop, so arguments after it are not processed.
                                throw new CliException();
                            }
                        }
                    }
                }
            }
            else {
                // With no module arguments nothing is deleted, and only the exit code signals the
                // error.
                LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod,
                    Messages.getString("Parser.expectedAtLeastOneArg"));
                if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                    GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.FAILED));
                }
            }
        } catch (CliException ex) { 
            // if the exit code is still 0, update it to FAILED
            // otherwise, keep the exit code already set.
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", new Integer(ZeroBaseTask.FAILED));
            }
        }
    }

    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupDelete");
    }

}
