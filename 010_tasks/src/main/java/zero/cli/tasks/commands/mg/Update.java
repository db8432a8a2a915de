package zero.cli.tasks.commands.mg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.ResolveException;
import zero.cli.tasks.SyncRepository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.Report;
import zero.cli.tasks.repo.management.ZeroContext;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * <p>
 * The <b>zero modulegroup update</b> command will synchronize the local Zero Module repository with the shared Zero Module repositories. The modules in the local repository are checked for updated versions available from the shared repositories.
 * </p>
 *
 * <p>
 * The update command may be used to update the local Zero repository with a configurable number of the most recent versions of each Zero Module stored in the shared Zero Module repository.
 * </p>
 * For example:
 *
 * <pre>
 *    &gt;zero modulegroup update -n 2
 * </pre>
 *
 * <p>
 * The above example will retrieve the 2 most recent versions of all of the Zero Modules found in the local repository from the shared repository.
 * </p>
 *
 * <p>
 * When module names are given as arguments, only those modules are retrieved.
 * </p>
 * For example:
 *
 * <pre>
 *    &gt;zero modulegroup update -n 2 zero.build
 * </pre>
 *
 * <p>
 * The above example will retrieve the two latest versions of Zero Module zero.build into the local Zero Module repository.
 * </p>
 */
public class Update extends ZeroSubTask {
    private static final String CLASS_NAME = Update.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /*
     * (non-Javadoc)
     *
     * @see zero.cli.tasks.commands.ZeroSubTask#runTask(java.util.List)
     */
    @Override
    public void runTask(java.util.List<String> args) {
        String sourceMethod = "runTask";

        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup update");

        try {
            // create a zero context
            ZeroContext.pushDefaultZeroContext(false, getRepository(), getRepository().getModuleGroup());

            CommandLine parser = new CommandLine();
            java.util.List<String> options = getSupportedOptions();

            parser.setValidOptions(options, -1);

            parser.parse(args);

            // check for any specific modules
            if (parser.getArguments().size() > 0) {
                Get get = new Get();
                get.getModules(parser);
            }
            else {
                // update modules
                updateModules(parser);
            }

            // Errors collected in Report turn a still-zero exit code into 1, even when no
            // exception reached this method.
            if ((Report.reportErrors() == true) && (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0)) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
        catch (TimeOutException ex) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);

            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
        catch (ResolveException ex) {
            java.util.List<Dependency> missingDependencies = ex.getMissingDependencies();
            StringBuilder message = new StringBuilder("");

            // Either list may be empty. When both are, an empty message is still logged.
            if (missingDependencies.size() > 0) {
                message.append(Messages.getString("Zero.missingDependencies"));

                for (Dependency d : missingDependencies) {
                    message.append("\n      ");
                    message.append(d.toString());
                }
            }

            java.util.List<Dependency> failedDownloads = ex.getFailedDownloads();

            if (failedDownloads.size() > 0) {
                // A newline separates the two sections only when both are present.
                if (message.length() > 0) {
                    message.append('\n');
                }

                message.append(Messages.getString("Zero.failedDownloads"));

                for (Dependency d : failedDownloads) {
                    message.append("\n      ");
                    message.append(d.toString());
                }
            }

            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, message.toString());

            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
        catch (CliException ex) {
            // failure details have already been logged, only set the exit code
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)).intValue() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
        finally {
            ZeroContext.popContext();
        }
    }

    /**
     * Update the modules
     *
     * @param parser
     *            - the command line parser
     *
     * @throws CliException
     *             if there is an error of any kind
     * @throws ResolveException
     *             is there is a problem resolving the dependencies
     * @throws TimeOutException
     *             if an operation times out
     */
    public void updateModules(CommandLine parser) throws CliException, ResolveException, TimeOutException {
        String sourceMethod = "updateModules";

        LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("operationCanTakeTime"));

        Map<java.lang.String,java.lang.String> options = new HashMap<String,String>();

        // pull out the -n N value
        String numofversions = parser.getOption("-n");

        // check for null or empty string - use the default of 1
        if ((numofversions == null) || (numofversions.length() == 0)) {
            numofversions = "1";
        }

        options.put("numOfVersions", numofversions);

        Boolean report = parser.hasOption("-report");
        // Options reach SyncRepository as strings, so the flag is stored as "true" or "false".
        options.put("report", Boolean.toString(report.booleanValue()));

        SyncRepository sync = new SyncRepository(getRepository());

        // get the module dependencies and update them
        try{
            // A ResolveException from the sync is only logged at FINE and does not end this
            // method, so whatever modules the sync identified are still listed.
            sync.updateDependencies("local", "remote", "localThenRemote", options);
        }
        catch (ResolveException e) {
            LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, e.getMessage(), e);
        }

        // get the list of artifacts that were identified (or updated)
        java.util.List<String> artifacts = sync.getModules();

        // sort the array
        Collections.sort(artifacts);

        // check for json as an output option
        boolean json = parser.hasOption("-json");


        // With -json the sorted names are collected and printed once as encoded JSON. Otherwise a
        // heading is logged, followed by one log line per name.
        if ((artifacts != null) && (artifacts.size() > 0)) {

            java.util.List<String> results = new ArrayList<String>();

            if (json == false) {
                LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, Messages.getString("Zero.getList"));
            }

            for (String artifact : artifacts) {
                if (json == true) {
                    results.add(artifact);
                }
                else {
                    LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, artifact);
                }
            }

            if (json == true) {
                try {
                    System.out.println(Json.encode(results));
                }
                catch (Exception ex) {
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, ex.getMessage(), ex);
                    // An encoding failure is logged here and rethrown as CliException; runTask
                    // then only sets the exit code.
                    throw new CliException(ex);
                }
            }
        }
        else {
          // When nothing was updated, the message is printed as plain text even with -json.
          String msg =  Messages.getString("noModulesUpdated");
          if (json == true) {
              System.out.println(msg);
          }
          else {
              LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod, msg);
          }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.cli.tasks.commands.ZeroSubTask#getCommand()
     */
    @Override
    public String getCommand() {

        return Messages.getString("ZeroCmd.moduleGroupUpdate");
    }

    /**
     * @return the list of supported command options
     */
    public java.util.List<String> getSupportedOptions() {
        // A new list is built on each call, so callers may add to it without affecting other
        // callers.
        java.util.List<String> options = new java.util.ArrayList<String>();

        options.add("-n");
        options.add("-report");
        options.add("-json");

        return options;
    }
}
