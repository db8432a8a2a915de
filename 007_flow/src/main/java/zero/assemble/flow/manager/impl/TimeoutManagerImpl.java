package zero.assemble.flow.manager.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.manager.TimeoutManager;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

/**
 * Keeps pending timeout events in one list at /app/timeout, and every access synchronizes on that
 * list.
 */
public class TimeoutManagerImpl implements TimeoutManager {
    private static final String CLASS_NAME = TimeoutManagerImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, TimeoutManager.class.getPackage().getName() + ".messages");

    private static final String TIMEOUT_QUEUE_URI = "/app/timeout";

    /**
     * Each new instance puts a fresh queue, dropping any events registered before.
     */
    public TimeoutManagerImpl() {
        GlobalContext.zput(TIMEOUT_QUEUE_URI, new ArrayList<TimeoutEvent>());
    }

    /**
     * timeout is in milliseconds from now, e.g. 5000 makes the event due on the first
     * fireTimeoutEvents call after five seconds.
     */
    public void registerTimeoutEvent(int timeout, Map<String, Object> eventData) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND /*THE FIELD*/, timeout/*number of milliseconds to add*/);
        registerTimeoutEvent(cal, eventData);
    }

    public void registerTimeoutEvent(Calendar cal, Map<String, Object> eventData) {
        List<TimeoutEvent> queue = (List<TimeoutEvent>) GlobalContext.zget(TIMEOUT_QUEUE_URI);

        TimeoutEvent event = new TimeoutEvent(cal, eventData);
        synchronized (queue) {
            queue.add(event);
        }
    }

    /**
     * Due events are taken out under the lock and fired after it is released, so handlers can
     * register or cancel timeouts on the same queue. Every failure is logged, the rest of the batch
     * is still fired, and then the first failure is rethrown as FlowException.
     */
    public void fireTimeoutEvents() {
        List<TimeoutEvent> queue = (List<TimeoutEvent>) GlobalContext.zget(TIMEOUT_QUEUE_URI);
        List<TimeoutEvent> tobeFired = new LinkedList<TimeoutEvent>();
        synchronized (queue) {
            for (TimeoutEvent event : queue) {
                //add the timeout events to the list
                if (event.isTimeout()) {
                    tobeFired.add(event);
                }
            }
            queue.removeAll(tobeFired);
        }

        //now fire events outside the lock
        FlowException failure = null;
        for (TimeoutEvent event : tobeFired) {
            try {
                EventEngine.fire("timeout", event.getEventData());
            } catch (Exception e) {
                logger.log(Level.WARNING, "TIMEOUT_EVENT_FAILED", new Object[]{event, event.getCal().getTime()});
                if (failure == null) {
                    failure = new FlowException(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Removes at most one event whose calendar and data both equal the arguments, and does nothing
     * when none match.
     */
    public void cancelTimeoutEvent(Calendar cal, Map<String, Object> eventData) {
        List<TimeoutEvent> queue = (List<TimeoutEvent>) GlobalContext.zget(TIMEOUT_QUEUE_URI);
        TimeoutEvent tobeRemoved = null;
        synchronized (queue) {
            for (TimeoutEvent event : queue) {
                if (event.match(new TimeoutEvent(cal, eventData))) {
                    tobeRemoved = event;
                    break;
                }
            }

            if (tobeRemoved != null)
                queue.remove(tobeRemoved);
        }
    }

    private static class TimeoutEvent {
        private Calendar cal;
        private Map<String, Object> eventData = new HashMap<String, Object>();

        public TimeoutEvent(Calendar cal, Map<String, Object> eventData) {
            this.cal = cal;
            this.eventData = eventData;
        }

        /**
         * Strictly after, so an event scheduled for exactly now is not yet due.
         */
        public boolean isTimeout() {
            return Calendar.getInstance().after(cal);
        }

        public Calendar getCal() {
            return cal;
        }

        public Map<String, Object> getEventData() {
            return eventData;
        }

        /*
        * test if a timeout event equals to another one
        * if true, assume both are same timeout event
        * */
        public boolean match(TimeoutEvent event) {
            // An event with a null calendar or null data never matches anything.
            if (event != null) {
                if (cal != null && eventData != null)
                    return cal.equals(event.getCal()) && eventData.equals(event.getEventData());

                return false;
            }

            return false;
        }
    }
}
