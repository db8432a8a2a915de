/*
 * Runs one event handler through an interpreter and lets subclasses change which handlers run and
 * whether more follow. invoke uses the interpreter already on the HandlerInfo, or makes one from
 * the handler through InterpreterFactory. resolveHandlers is the hook for choosing handlers; here
 * it changes nothing. getResolvedHandlers finds default handlers by firing a "resolveHandlers"
 * event whose data holds the name of the current event and an empty list, then returns whatever
 * list that event leaves behind.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.kernel.context.GlobalContextURIs;

public class EventDispatcher {
    /**
     * Context key for the list that resolveHandlers handlers add to.
     */
    private static final String RESOLVED_HANDLERS =
        GlobalContextURIs.getRelativeUri("/event", "/event/resolvedHandlers");

    /**
     * Context key carrying the name of the event whose handlers are being looked up.
     */
    private static final String RESOLVING_EVENT =
            GlobalContextURIs.getRelativeUri("/event", "/event/resolvingEvent");

    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        Interpreter interpreter = handlerInfo.interpreter;
        // A created interpreter is held in a local variable only and is not stored back on
        // handlerInfo.
        if(interpreter == null) {
            interpreter = InterpreterFactory.create(handlerInfo.handler);
            if(interpreter == null) {
                throw new RuntimeException("No interpreter found for " + handlerInfo.handler + " while processing event "
                    + GlobalContext.zget("/event/_name"));
            }
        }

        interpreter.invoke(handlerInfo);
        // The base class always returns true; subclasses return false to stop after a handler.
        return true;
    }

    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
        // Configured handlers are kept exactly as given.
        return configuredHandlers;
    }

    // eventData is used when Events.resolveHandlers event are fired
    protected static List<HandlerData> getResolvedHandlers(Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
        // Uses the base dispatcher, whose invoke returns true after every handler.
        return getResolvedHandlers(eventData, new EventDispatcher());
    }

    // eventData is used when Events.resolveHandlers event are fired
    protected static List<HandlerData> getResolvedHandlers(Map<String, ? extends Object> eventData, EventDispatcher dispatcher) throws FileNotFoundException, NoSuchMethodException {
        Map<String, Object> resolveData;
        if(eventData != null) {
            // Copied so that adding the two keys below leaves the caller's map unchanged.
            resolveData = new HashMap<String, Object>(eventData);
        } else {
            // Capacity 2 fits the two entries added next.
            resolveData = new HashMap<String, Object>(2);
        }
        resolveData.put(RESOLVING_EVENT, GlobalContext.zget("/event/_name"));
        resolveData.put(RESOLVED_HANDLERS, new ArrayList<HandlerData>(1));
        Map<String, Object> eventZoneData = EventEngine.fire("resolveHandlers", resolveData, dispatcher);
        // Unchecked cast: the list read back is the one placed under RESOLVED_HANDLERS, possibly
        // replaced by a handler.
        List<HandlerData> handlerData = (List<HandlerData>) eventZoneData.get(RESOLVED_HANDLERS);
        if(handlerData== null) {
            // A null entry becomes an empty, immutable list, so callers never receive null.
            handlerData = Collections.emptyList();
        }
        return handlerData;
    }
}
