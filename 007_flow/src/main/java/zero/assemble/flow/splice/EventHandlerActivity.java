/*
 * Runs an activity by firing a named event: evaluated attributes are routed into the event data or
 * the global context by each metadata attribute's URI, and the result is read back through the
 * output URI. Metadata must be set, since both steps read it.
 */
package zero.assemble.flow.splice;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.metadata.Attribute;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;

public class EventHandlerActivity extends ActivitySupport {
    private static final String EVENT_ = "event/";
	private static final String EVENT = "/event/";
	private static final long serialVersionUID = 5496856698563782686L;

    public EventHandlerActivity(QName type, String name, String event) {
    	super(type, name);
    	setEventName(event);
    }

    private Map<String, Object> prepareEventContext(FlowContext context) throws Exception {
    	Map<String, Object> map = new HashMap<String, Object>();
    	
		// get evaluated attributes
		Map<String, String> attributes = evaluateAttributes(context);

		for (Attribute param : metadata.getAttributes()) {
			String uri = param.getUri();
			String value = attributes.get(param.getName());
			// Attributes whose metadata has no URI are not forwarded anywhere.
			if (uri != null) {
				// Both /event/ and event/ prefixes are stripped, so /event/q and event/q both
				// become key q in the event data; any other URI is written to the global context
				// before the event fires.
				if (uri.startsWith(EVENT)) {
					uri = uri.substring(EVENT.length());
					map.put(uri, value);
				} else if (uri.startsWith(EVENT_)) {
					uri = uri.substring(EVENT_.length());
					map.put(uri, value);
				} else {
					GlobalContext.zput(uri, value);
				}
			}
		}
		
		return map;
    }
    
	@Override
    public boolean execute(FlowContext context) throws Exception {
		Map<String, Object> map = prepareEventContext(context);
		
		Map<String, Object> eventResult;
		
		eventResult = EventEngine.fire(eventName, map, new OneDispatcher());

		String output_uri = metadata.getOutput().getUri();
		Object result = null;
		if (output_uri != null) {
			if (output_uri.startsWith(EVENT)) {
				output_uri = output_uri.substring(EVENT.length());
				result = eventResult.get(output_uri);
			} else if (output_uri.startsWith(EVENT_)) {
				output_uri = output_uri.substring(EVENT_.length());
				result = eventResult.get(output_uri);
			} else {
				result = GlobalContext.zget(output_uri);
			}
			// The result goes under both the activity name and the output variable; with no output
			// URI neither is set.
			context.setVariable(getName(), result);
			context.setVariable(getOutputVariable(), result);
		}
		return true;
    }
}
