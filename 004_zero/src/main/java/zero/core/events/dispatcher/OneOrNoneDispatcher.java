package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;

// Invokes one handler if defined, or no handlers
// Default handler resolved programmatically will be invoked.
public class OneOrNoneDispatcher extends EventDispatcher {
    /**
     * Unlike OneDispatcher, an empty result is allowed and simply means no handler runs.
     */
    @Override
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
        // if there are no handlers configured we check for default handlers
        if(configuredHandlers.isEmpty() ) {
            configuredHandlers = getResolvedHandlers(eventData, new ResolveFirstDispatcher());
        }
        return configuredHandlers;
    }

    @Override
    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        super.invoke(handlerInfo);
        // Stops after the first handler even when several are configured or resolved.
        return false; // invoke only one
    }
}
