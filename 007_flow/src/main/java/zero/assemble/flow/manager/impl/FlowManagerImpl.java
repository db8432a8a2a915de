/*
 * Publishes flow state changes. Each call to updateFlowState fires an "updateFlowState" event
 * carrying the flow URI, flow id and state name. For application-scoped flows whose state is ready
 * for cleanup, it then schedules a cleanup timer, using a timeout configured per state. Finally,
 * on about one call in ten, it asks TimerService to fire any due timeout events. Failures of the
 * two caught exception kinds are logged and not rethrown, so timer registration and timeout firing
 * still run after a failed event.
 */
package zero.assemble.flow.manager.impl;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowScope;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowManager;
import zero.assemble.flow.timer.TimerService;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;

/**
 * FlowManager controls the flow instances
 */
public class FlowManagerImpl extends FlowManager {
    private static final String CLASS_NAME = FlowManagerImpl.class.getCanonicalName();

    private static final String UPDATE_FLOW_STATE_EVENT = "updateFlowState";

    @Override
    protected void updateFlowState(FlowContext ctx) {
        FlowState flowState = ctx.getFlowState();
        String flowURI = ctx.getFlowUri();
        String flowID = ctx.getFlowID();

        Map<String, Object> eventData = new HashMap<String, Object>(4);
        eventData.put("flowUri", flowURI);
        eventData.put("flowid", flowID);
        eventData.put("flow-state", flowState.toString());

        try {
            EventEngine.fire(UPDATE_FLOW_STATE_EVENT, eventData);
        } catch (FileNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "updateFlowState", "FILE_NOT_FOUND", new Object[]{flowURI, flowID, e.getMessage()}, e);
        } catch (NoSuchMethodException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "updateFlowState", "METHOD_NOT_FOUND", new Object[]{flowURI, flowID, e.getMessage()}, e);
        }

        // Cleanup timers are only scheduled for APP scope; other scopes stop after the event is
        // fired.
        if (FlowScope.APP.equals(ctx.getFlow().getScope()) && flowState.isReadyForCleanup()) {
            //register the cleanup timer
            Long timeout = (Long) GlobalContext.zget("/config/assemble/flow/cleanup-timeout#" + flowState, null);
            // The timeout key has the state name appended after '#'. If no value is configured for
            // that state, no cleanup timer is created.
            if (timeout != null) {
                Map<String, Object> timerEventData = new HashMap<String, Object>(4);
                timerEventData.put("flowUri", flowURI);
                timerEventData.put("flowid", flowID);
                timerEventData.put("flow-state", flowState.toString());
                // The "cleanup" event name tells timer handlers that this timer belongs to cleanup
                // and not to another kind of timeout.
                timerEventData.put("eventName", "cleanup");
                TimerService.instance.createTimer(timeout, timerEventData);
            }
        }

        // Runs on every state update, including ones where the event could not be fired.
        fireTimeoutEvent();
    }

    private void fireTimeoutEvent() {
        //TODO: make the comparing value configurable
        double randomNum = Math.random();
        // Math.random is uniform in [0, 1), so this branch is taken on about 10% of calls.
        if (randomNum < 0.1) {
            TimerService.instance.fireTimeoutEvent();
        }
    }
}
