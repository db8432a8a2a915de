/*
 * Publishes a module either into a module group of the local repository or into a shared
 * repository directory, depending on the single command-line argument. runTask decides which by
 * checking whether the argument names an entry in the repository root. It then prepares a new
 * Repository and a general Publish command to match, and lets that command publish using the
 * parsed options. A CliException only sets the exit code.
 */
package zero.cli.tasks.commands.repo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * This class implements the task which publishes a module to a module group
 * or to a shared repository.
 * 
 */
public class Publish extends ZeroSubTask {

    private static final String CLASS_NAME = Publish.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Run the subtask. Publishes the module to the given module group or
     * shared repository path.
     * 
     * @param args
     *            The command line arguments
     */
    @Override
    public void runTask(final List<String> args) {
        final String sourceMethod = "runTask";
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "args={0}",
                args);
        try {
            CommandLine parser = new CommandLine();
            // The same parser is later handed to publishModule, so the options from
            // getSupportedOptions reach the actual publish step.
            parser.setValidOptions(getSupportedOptions(), 1);
            parser.parse(args);

            String moduleGroup = parser.getArguments().get(0);
            String sharedRepoPath = null;
            File repositoryRoot = getRepository().getRepoRoot();
            // The argument counts as a module group only if it exactly matches an entry name in
            // the repository root. Anything else, such as a relative or absolute path, is taken as
            // a shared repository path.
            List<String> knownGroups = Arrays.asList(repositoryRoot.list());
            if (!knownGroups.contains(moduleGroup)) {
                moduleGroup = null;
                // Backslashes become forward slashes, so C:\shared\repo becomes C:/shared/repo
                // before it reaches the publisher and File.
                sharedRepoPath = parser.getArguments().get(0)
                        .replace('\\', '/');
            }

            // A new Repository is built from the zero home and app root, so the module group set
            // below applies to this object rather than to the one getRepository returns.
            Repository repository = new Repository(ZeroBaseTask.getZeroHomeFile(),
                    ZeroBaseTask.getAppRoot());
            zero.cli.tasks.commands.Publish publish = new zero.cli.tasks.commands.Publish();

            if (moduleGroup != null) {
                repository.setModuleGroup(moduleGroup);
            } else if (sharedRepoPath != null) {
                // For a shared path the publisher uses the shared_repo resolver with expansion
                // turned off, and the target directory is created first if it does not exist.
                publish.setResolver("shared_repo");
                publish.setSharedPath(sharedRepoPath);
                publish.setExpand(false);
                File sharedRepo = new File(sharedRepoPath);
                if (!sharedRepo.exists()) {
                    LogHelper
                            .log(log,
                                    Level.INFO,
                                    CLASS_NAME,
                                    sourceMethod,
                                    Messages.getString("createDirectory",
                                            ToolsUtils.getPath(sharedRepo)));
                    ToolsUtils.mkdirs(sharedRepo);
                }
            }
            // For a module group the publisher keeps its default settings and publishes through
            // the repository set to that group.
            publish.publishModule(repository, parser);
        } catch (CliException ex) {
            // An exit code that is already nonzero is kept; otherwise it is set to 1.
            if (((Integer) GlobalContext.zget("/config/exitCode", 0)) == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
    }

    /**
     * Gets the supported options.
     * 
     * @return the supportedOptions the supported options.
     */
    public List<String> getSupportedOptions() {
        // These options are passed through to the publisher, and a new list is returned on each
        // call.
        List<String> options = new ArrayList<String>();
        options.add("-f");
        options.add("-ivy");
        options.add("-overwrite");
        return options;
    }

    /**
     * {@inheritDoc}.
     * 
     * @see zero.cli.tasks.commands.ZeroSubTask#getCommand()
     */
	@Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupAddShared"); //$NON-NLS-1$
    }
}
