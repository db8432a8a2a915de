/*
 * Schedules every configured timer task on one shared thread pool when the daemon starts, and
 * shuts that pool down when it stops. onStartDaemon reads task names and per-task settings from
 * the global context, wraps each in a TimerTask, and stores the executor under a temporary key.
 * onStop finds the executor only through that key, so it has work to do only after a start that
 * scheduled at least one task.
 */
package zero.timer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Timer service.
 * Manages scheduled tasks defined on daemon startup.
 */
public class TimerService {

    private static final String CLASS_NAME = TimerService.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME, TimerService.class.getPackage().getName() + ".messages");

    public void onStartDaemon() {
        // Start all scheduled tasks
        List<String> names = GlobalContext.zlist("/config/timer/tasks", false);
        // With a missing or empty task list no executor is created or stored, so a later onStop
        // does nothing.
        if (names != null && names.size() > 0) {
            Integer poolSize = (Integer) GlobalContext.zget("/config/timer/poolSize");
            if (poolSize == null) {
                // Without a configured size the pool gets 10 threads, shared by all tasks.
                poolSize = 10;
            }
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(poolSize);
            for (String name : names) {
                Map<String, Object> data = (Map<String, Object>) GlobalContext.zget("/config/timer/tasks/" + name, null);
                Long delay = (Long) data.get("delay");
                Map<String, Object> instanceData = (Map<String, Object>) data.get("instanceData");
                TimerTask task = new TimerTask(name, instanceData);
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "onStartDaemon", "Scheduling task {0} with delay period {1} second(s)", new Object[] {name, delay});
                }
                // The initial delay of 0 runs each task at once. Each later run starts delay
                // seconds after the previous run ends, so runs of one task never overlap: with
                // delay 60 and a 5-second run, starts are 65 seconds apart.
                executor.scheduleWithFixedDelay(task, 0, delay, TimeUnit.SECONDS);
            }
            GlobalContext.zput("/tmp/config/timer/executor", executor);
        }
    }

    public void onStop() {
        ScheduledExecutorService executor = (ScheduledExecutorService) GlobalContext.zget("/tmp/config/timer/executor");
        if (executor != null) {
            // shutdownNow interrupts running tasks and drops queued runs. Deleting the key makes a
            // repeated onStop a no-op.
            executor.shutdownNow();
            GlobalContext.zdelete("/tmp/config/timer/executor");
        }
    }
}
