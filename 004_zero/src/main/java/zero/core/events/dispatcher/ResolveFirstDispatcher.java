/*
 * Dispatcher for resolving default handlers that stops at the first handler that supplies one.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;

public class ResolveFirstDispatcher extends EventDispatcher{
    @Override
    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        super.invoke(handlerInfo);
        List<HandlerData> handlerDatas = (List<HandlerData>)GlobalContext.zget("/event/resolvedHandlers");
        // True only while the list exists and is still empty; once a handler adds an entry, or the
        // list is null, false is returned.
        return handlerDatas != null && handlerDatas.isEmpty();
    }
}
