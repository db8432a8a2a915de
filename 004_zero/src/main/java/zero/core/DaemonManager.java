/*
 * Runs the daemon lifecycle as a static state machine guarded by one lock. start moves STOPPED
 * through STARTING to STARTED around the startDaemon event. stop moves STARTED to STOPPING, fires
 * the stop event with a shared counter and timeout, waits for the counter to reach zero or time to
 * run out, fires networkStop, then sets STOPPED and notifies Main. requestStop runs stop on its
 * own thread, and requestRecycle fires recycle, stores exit code 99 and requests a stop. A start
 * or stop called in the wrong state is logged and ignored.
 */
package zero.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.logging.LogHelper;

public class DaemonManager {

    private static final String CLASS_NAME = DaemonManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    /**
     * System process will exit with this code if recycling.
     */
    public static final int RECYCLE_EXIT_CODE = 99;

    /**
     * Property to determine if recycle is supported.
     */
    public static final String RECYCLE_SUPPORTED = "zero.recycle.supported";

    static public enum State { STOPPED, STOPPING, STARTED, STARTING };
    /**
     * Written only under stateChangeLock; getState reads it without taking the lock.
     */
    private static State currentState = State.STOPPED;

    /** Mutex for changing the daemon state. */
    private static Object stateChangeLock = new Object();

    public static void start() {

        // Checking and setting the state under the lock lets only one caller leave STOPPED, so a
        // concurrent second start returns at once.
        synchronized (stateChangeLock) {
            if (currentState != State.STOPPED) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "start",
                    "Event fired to start when the appliation is not STOPPED.  Will be ignored.");
                return;
            }
            
            currentState = State.STARTING;
        }

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Firing startDaemon event");
        }

        try {
            EventEngine.fire("startDaemon", null, new EventDispatcher());
        } catch (Throwable t) {
            throw new RuntimeException(t);
        } finally {
            synchronized (stateChangeLock) {
                currentState = State.STARTED;
            }
        }
    } //start

    public static void stop() {
        // The config value is held in seconds as a Long, so 30 becomes 30000 ms; a missing value
        // fails on the intValue call.
        int maxStopTime = ((Long) GlobalContext.zget("/config/maxStopTime")).intValue() * 1000 ; // in milliseconds
        stop(maxStopTime);
    }
    
    public static void stop (int timeout) {

        synchronized (stateChangeLock) {
            if (currentState != State.STARTED) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "start",
                    "Event fired to stop when the appliation is not STARTED.  Will be ignored.");
                return;
            }
            
            currentState = State.STOPPING;
        }

        try {
            long startTime = System.currentTimeMillis();
            long endTime = startTime + timeout;
            long timeLeft = timeout;

            // Listeners reach this counter under the "counter" key, and the wait below ends only
            // when it reads zero.
            AtomicInteger counter = new AtomicInteger();
            Map eventData = new HashMap();
            eventData.put("counter", counter);
            eventData.put("timeout", new Integer(timeout));
            try {
                EventEngine.fire("stop", eventData,
                    new IgnoreExceptionsDispatcher());
            } catch (Throwable e) {
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "stop", "fire stop event", e);
                }
            }

            // Wait until the stop listeners have counted down or the timeout has passed
            synchronized (counter) {
                // If no listener raised the counter, the loop is skipped. timeLeft is recomputed
                // after each wake so the total wait never exceeds the timeout: with 5000 ms and a
                // wake at 2000 ms, it waits about 3000 ms more.
                while (counter.get() != 0 && timeLeft > 0) {
                    try {
                        counter.wait(timeLeft);
                        timeLeft = endTime - System.currentTimeMillis();
                    } catch (InterruptedException e) {
                        if (logger.isLoggable(Level.WARNING)) {
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "stop", "interrupted while stopping", e);
                        }
                    }
                }
            }

            //Stop all Network activity
            try {
                // Fired after the wait whether or not the counter reached zero.
                EventEngine.fire("networkStop", null,
                    new IgnoreExceptionsDispatcher());
            } catch (Throwable e) {
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "stop", "fire network stop event", e);
                }
            }

        } finally {
            // Reached even if an event throws, so the state always returns to STOPPED and Main is
            // notified.
            synchronized (stateChangeLock) {
                currentState = State.STOPPED;
            }
            Main.notifyMain();
        }

    } //stop

    public static void requestStop() {
        int   maxStopTime = ((Long) GlobalContext.zget("/config/maxStopTime")).intValue() * 1000 ; // in milliseconds
        requestStop(maxStopTime);
    }
    
    public static void requestStop(final int timeout) {
        // A separate thread keeps the caller from blocking for up to the timeout while stop runs.
        Thread stopThread = new Thread( "Request Stop Thread" ) {

            @Override
            public void run() {
                DaemonManager.stop(timeout);
            }
        };
        
        stopThread.start();
    }

    public static void requestRecycle() {
        // The recycle still proceeds after this message is logged.
        if (!isRecycleSupported()) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "requestRestart", "RESTART_NOT_SUPPORTED");
        }
        try {
            EventEngine.fire("recycle", null, new IgnoreExceptionsDispatcher());
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "requestRecycle", "fire recycle event", e);
            }
        }
        // Stored before the stop is requested, so it is already set when the stop thread begins.
        GlobalContext.zput("/config/exitCode", RECYCLE_EXIT_CODE);
        requestStop(); 
    }


    public static boolean isRecycleSupported() {
        // Boolean.valueOf is true only for "true" in any case, so an unset property yields false.
        boolean restartSupported = Boolean.valueOf(System.getProperty(DaemonManager.RECYCLE_SUPPORTED));
        return restartSupported;
    }

    public static State getState() {
        return currentState;
    }
}
