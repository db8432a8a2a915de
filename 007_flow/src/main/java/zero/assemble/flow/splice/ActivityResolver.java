/*
 * Converts between extension activity types and event names by the Activity suffix, and answers
 * handler resolution for such events.
 */
package zero.assemble.flow.splice;

import zero.assemble.flow.util.GroovyExtensionActivityUtils;
import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;

public class ActivityResolver {
    public static String getActivityType(String eventName) {
        // Strips the last eight characters, so fooActivity gives foo; the name must end with that
        // suffix.
        return eventName.substring(0, eventName.length()
                - "Activity".length());
    }

    public static String getEventName(String activityType) {
        return activityType + "Activity";
    }

    public void onResolveHandlers() {
        String eventName = (String) GlobalContext.zget("/event/resolvingEvent");
        HandlerData data = GroovyExtensionActivityUtils.getHandlerData(getActivityType(eventName));
        // When no handler data exists for the type, nothing is posted.
        if (data!=null) {
            GlobalContext.zpost("/event/resolvedHandlers", data);
        }
    }
}
