/*
 * Runs the "render" event for the view named at /request/view, using a dispatcher that falls back
 * to resolving handlers when none are configured. If no handler can be found, the request is
 * turned into a 404 error page. A failed call to a handler becomes a 500 error page. Both routes
 * go through ErrorPage.send, which sets the view to "error" and calls render again.
 */
package zero.core.views;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.ResolveFirstDispatcher;
import zero.core.logging.LogHelper;

public class ViewEngine {
    private static final String CLASS_NAME = ViewEngine.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.views.messages");

    public static void render() {
        // The view name must be set before rendering. Resolvers such as ViewResolver look up
        // handlers from it.
        if (GlobalContext.zget("/request/view", null) == null) {
            throw new IllegalArgumentException("/request/view is not defined in the GlobalContext");
        }

        try {
            EventEngine.fire("render", null, renderDispatcher);
        } catch (FileNotFoundException e) {
            if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "render", "", e);
            ErrorPage.send(404, null, "No renderer found", e);
        } catch (NoSuchMethodException e) {
            if (logger.isLoggable(Level.FINE)) LogHelper.log(logger, Level.FINE, CLASS_NAME, "render", "", e);
            ErrorPage.send(500, null, "Error calling render", e);
        }
    }

    private static EventDispatcher renderDispatcher = new EventDispatcher() {
        @Override
        public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
            if (configuredHandlers.isEmpty()) {
                // Handlers are only resolved when the event has none configured, so configured
                // handlers always take precedence.
                configuredHandlers = getResolvedHandlers(eventData, new ResolveFirstDispatcher());
            }
            if (configuredHandlers.isEmpty()) {
                // Thrown so that render can turn a missing handler into a 404 response.
                throw new FileNotFoundException("No render handlers found for " + GlobalContext.zget("/request/view"));
            } else {
                return configuredHandlers;
            }
        }
    };
}
