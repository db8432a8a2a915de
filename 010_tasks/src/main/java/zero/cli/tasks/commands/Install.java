package zero.cli.tasks.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.Messages;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The "install" command, "install -dir <folder> <name>", which the management API runs: makes the
 * application <name> in <folder> from the module <name> of the current module group and resolves
 * it, as "create <name> from <name>" run in that folder does.
 */
public class Install extends Create {
    private static final String CLASS_NAME = Install.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    public void runTask(List<String> args) {
        // Exactly three arguments with "-dir" first, e.g. "install -dir apps shop".
        if (args.size() != 3 || !"-dir".equals(args.get(0))) {
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, "runTask",
                Messages.getString("Parser.wrongNumberOfArgs", Integer.valueOf(3), Integer.valueOf(args.size())));
            // Failure is reported through the exit code, not through an exception.
            GlobalContext.zput("/config/exitCode", Integer.valueOf(FAILED));
            return;
        }
        String name = args.get(2);
        List<String> createArgs = new ArrayList<String>();
        // The target path is folder/name, e.g. "apps/shop"; a relative folder stays relative.
        createArgs.add(new File(args.get(1), name).getPath());
        createArgs.add("from");
        createArgs.add(name);
        // Runs as "create apps/shop from shop".
        super.runTask(createArgs);
    }

    public String getCommand() {
        return Messages.getString("ZeroCmd.install");
    }
}
