/*
 * Runs handlers like the base dispatcher, but turns any Exception from a handler into an INFO log
 * entry instead of passing it on. It returns true in both cases, so a failing handler does not
 * change what the caller sees.
 */
package zero.core.events.dispatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;

public class IgnoreExceptionsDispatcher extends EventDispatcher {
    private static final String CLASS_NAME = IgnoreExceptionsDispatcher.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.handlers.messages");

    @Override
    public boolean invoke(HandlerInfo handlerData) {
        try {
            return super.invoke(handlerData);
        } catch (Exception e) {
            // Falls back to "unknown" when no event name is set in the context.
            String eventName = GlobalContext.<String>zget("/event/_name", "unknown");
            if(logger.isLoggable(Level.INFO)) {
                LogHelper.log(logger, Level.INFO, CLASS_NAME, "invoke", "INVOKE_FAILURE", new Object[]{eventName, handlerData}, e);
            }
            // Reports the same result as a successful base invoke.
            return true;
        }
    }

}
