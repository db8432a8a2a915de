package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;

/**
 * Requires exactly one handler run: configured ones first, otherwise resolved defaults, else
 * FileNotFoundException.
 */
public class OneDispatcher extends EventDispatcher {
    @Override
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
        //if there are no handlers configured we check for default handlers
        if(configuredHandlers.isEmpty() ) {
            // Resolution stops at the first handler that fills the resolved list.
            configuredHandlers = getResolvedHandlers(eventData, new ResolveFirstDispatcher());
        }
        if(configuredHandlers.isEmpty() ){
            //if still there are no handlers found, we throw exception
            throw new FileNotFoundException("No handlers for " + GlobalContext.zget("/event/_name"));
        }
        return configuredHandlers;
    }

    @Override
    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        super.invoke(handlerInfo);
        // False stops dispatch after the first handler, so only one ever runs.
        return false;
    }
}
