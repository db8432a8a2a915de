/*
 * Looks up a handler for the current view name under /app/views and adds it to the resolved
 * handlers if one exists. When no file matches, the list is left unchanged.
 */
package zero.core.views;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.fileserver.FileServerResolver;

public class ViewResolver {

    public void onResolveHandlers() {

        String script = (String) GlobalContext.zget("/request/view", null);
        HandlerData data = FileServerResolver.getResolveHandler("/app/views", script, false);
        if (data != null) {
            GlobalContext.zpost("/event/resolvedHandlers", data);
        }
    }

}
