package zero.core;

import java.util.List;

import zero.core.context.GlobalContext;

/** A cliTask handler for the tests: records what the event gave it under /tmp/ran. */
public class TestTask {
    /**
     * The exit code is the argument count. /event/who is empty unless the task pattern bound it.
     */
    public void onCliTask() {
        List<String> args = GlobalContext.zget("/event/args");
        GlobalContext.zput("/tmp/ran", GlobalContext.zget("/event/id") + ":" + GlobalContext.zget("/event/who", "") + ":" + args);
        GlobalContext.zput("/config/exitCode", args.size());
    }
}
