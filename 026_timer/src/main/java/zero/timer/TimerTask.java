/*
 * Runs one named timer task inside its own request scope. Each run builds a fresh parameter map
 * from the task's instance data plus its name. It activates the request zone, fires requestBegin,
 * then fires timer with those parameters. requestEnd and zone deactivation run in nested finally
 * blocks whatever happens before them.
 */
package zero.timer;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;

/**
 * Timer task implementation.
 * This runnable task is called by the scheduled executor to run the
 * scheduled task identified by its name.
 */
public class TimerTask implements Runnable {

    private String name = null;
    private Map<String, Object> instanceData = null;
    private static final String CLASS_NAME = TimerTask.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME, TimerTask.class.getPackage().getName() + ".messages");

    public TimerTask(String name, Map<String, Object> instanceData) {
        this.name = name;
        this.instanceData = instanceData;
    }

    @Override
    public void run() {
        // A new map per run keeps changes made by event listeners from reaching the next run.
        // Because _taskName is put after putAll, it overrides an instance-data entry with the same
        // key.
        Map<String, Object> params = new HashMap<>();
        if (instanceData != null) {
            params.putAll(instanceData);
        }
        params.put("_taskName", name);
        RequestZoneHandler requestZoneHandler = null;
        try {
            requestZoneHandler = (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
            requestZoneHandler.activate();
            EventEngine.fire("requestBegin", null);
            EventEngine.fire("timer", params);
        } catch (RuntimeException re) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "CWPZA3100", new Object[] {name}, re);
        } catch (FileNotFoundException e) {
            // This wrapped exception escapes after the finally blocks, so no later runs of this
            // task are scheduled.
            throw new RuntimeException("Handler not found", e);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Method not found", e);
        } finally {
            try {
                EventEngine.fire("requestEnd", null);
            } catch (FileNotFoundException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "", e);
            } catch (NoSuchMethodException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "", e);
            } finally {
                // The handler is null when the zone lookup threw before assignment, so there is
                // nothing to deactivate.
                if (requestZoneHandler != null) {
                    requestZoneHandler.deactivate();
                }
            }
        }
    }
}
