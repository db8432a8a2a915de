/*
 * Runs handlers only while a Condition holds. The condition is checked before each handler, and a
 * handler is skipped when it fails. It is checked again afterwards, and that result becomes the
 * returned flag.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.events.Condition;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;

public class WhileDispatcher extends EventDispatcher {
    private static final String CLASS_NAME = WhileDispatcher.class.getCanonicalName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    private Condition _condition;

    public WhileDispatcher(Condition condition) {
        _condition = condition;
    }

    @Override
    public boolean invoke(HandlerInfo handler) throws FileNotFoundException, NoSuchMethodException {
        // Checked first so that no handler runs once the condition has turned false.
        if (!isContinue()) {
            return false;
        }
        super.invoke(handler);
        // A second evaluation reflects changes the handler just made.
        return isContinue();
    }

    private boolean isContinue() {
        // A new map is passed on each evaluation, and the condition may fill it; it is only
        // logged.
        Map<String, Object> conditionData = new HashMap<String, Object>();
        boolean isContinue = _condition.match(conditionData);

        if(_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "isContinue", "Condition evaluated to {0}; condition data returned {1}",
                    new Object[]{Boolean.valueOf(isContinue), conditionData});
        }
        return isContinue;
    }
}
