/*
 * Lists every module in a named module group or in a shared repository directory, accepting one
 * argument and an optional -json flag. An argument matching an entry under the repository root is
 * treated as a module group; otherwise it must be an existing path. A wildcard search then runs
 * through Search, and a CliException leaves exit code 1.
 */
package zero.cli.tasks.commands.repo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.Search;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.commands.ZeroSubTask;
import zero.cli.tasks.repo.management.Dependency;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Lists all modules of a module group or of a shared repository path.
 */
public class List extends ZeroSubTask {
    private static final String CLASS_NAME = List.class.getCanonicalName();
    private final static Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public void runTask(java.util.List<String> args) {
        String sourceMethod = "runTask";
        LogHelper.log(log, Level.FINEST, CLASS_NAME, sourceMethod, "modulegroup list");
        try {
            CommandLine parser = new CommandLine();
            java.util.List<String> options = new ArrayList<String>();
            options.add("-json");
            parser.setValidOptions(options, 1);
            parser.parse(args);

            String moduleGroup = parser.getArguments().get(0);
            String sharedPath = null;
            File repositoryRoot = getRepository().getRepoRoot();
            // Names directly under the repository root count as known module groups; e.g. "foo"
            // matches only if an entry named "foo" exists there.
            java.util.List<String> Knowns = Arrays.asList(repositoryRoot.list());
            if (!Knowns.contains(moduleGroup)) {
                // Clearing moduleGroup makes the later branch choose the shared-repository
                // resolver instead.
                moduleGroup = null;
                sharedPath = parser.getArguments().get(0);
                File path = new File(sharedPath);
                if (!path.exists()) {
                    LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, Messages.getString(
                                                                                                  "List.notValidModuleGroupOrPath", parser.getArguments().get(0)));
                    throw new CliException();
                }
            }
            // Stays "local" unless a shared path was chosen below.
            String resolver = "local";
            // configure the repository paths
            Search repoSearch = new Search();
            Repository repository = new Repository(ZeroBaseTask.getZeroHomeFile(), ZeroBaseTask.getAppRoot());

            if (moduleGroup != null) {
                repository.setModuleGroup(moduleGroup);
            }
            else if (sharedPath != null) {
                resolver = "shared_repo";
                repoSearch.setSharedRepoPath(sharedPath);
            }

            // The all-wildcard coordinate matches every module, so the search lists them all.
            Dependency d = new Dependency("*:*:*");
            repoSearch.search(d, resolver, repository, parser);
        }
        catch (CliException ex) {
            // Only sets 1 when no nonzero code is recorded, so an earlier failure code is kept; 0
            // is the default when none is set.
            if ( ((Integer)GlobalContext.zget("/config/exitCode", 0)) == 0 ) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }

    }

    @Override
    public String getCommand() {
        return Messages.getString("ZeroCmd.moduleGroupList");
    }
}
