/*
 * Runs a custom activity by firing the event derived from its type, handing the handler a map of
 * the activity's identity, evaluated attributes and evaluated inputs, then copying the handler's
 * result into the flow context. Exactly one handler must be configured, and runtime exceptions
 * wrapping a checked cause are unwrapped for the caller.
 */
package zero.assemble.flow.splice;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.expression.GroovyExpression;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.dispatcher.OneDispatcher;

public class ExtensionActivity extends ActivitySupport {
	protected static final long serialVersionUID = 6053186741303916536L;

	public ExtensionActivity(QName type, String name) {
		super(type, name);
		// The event name is fixed here as type plus Activity, which ActivityResolver maps back to
		// this type when resolving handlers.
		setEventName(ActivityResolver.getEventName(getType()));
	}

	private static final String CLASS_NAME = ExtensionActivity.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
		ExtensionActivity.class.getPackage().getName() + ".messages");

	private Map<String, Object> prepareEventContext(FlowContext context) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();

		// get evaluated attributes
		Map<String, String> attributes = evaluateAttributes(context);

		// get input values
		List<InvocationResult> inputValues = this.evaluateInputs(context);
		
		map.put("type", type.getLocalPart());
		map.put("namespace", type.getNamespaceURI());
		map.put("name", getName());
		map.put("outputVariable", getOutputVariable());
		map.put("attributes", attributes);
		
		List<Object> content = new ArrayList<Object>();
		Map<String, Object> contentMap = new HashMap<String, Object>();
		// A content type is passed only for exactly one input; with none or several it is null.
		String contentType = (inputs.size()==1) ? inputValues.get(0).getContentType() : null;
		int i = 0;
		for (InvocationResult invocationResult : inputValues) {
			Input input = inputs.get(i++);
			// Unnamed inputs appear only in the positional list, while named ones appear in both
			// the list and the map.
			if (input.getName() != null) {
				contentMap.put(input.getName(), invocationResult.getValue());
			}
			content.add(invocationResult.getValue());
		}
				
		// The same list and map are each exposed under two keys, inputs/content and
		// inputMap/contentMap.
		map.put("inputs", content);
		map.put("inputMap", contentMap);
		map.put("content", content);
		map.put("contentMap", contentMap);
		map.put("contentType", contentType);
		
		// set the URI of the result and the content type
		if (getOutputVariable() != null) {
			// These URIs name the result and resultContentType keys that execute reads back from
			// the event context.
			map.put("contentTypeUri", "/event/resultContentType");
			map.put("resultUri", "/event/result");
		}
		
		return map;
	}

	@Override
	public boolean execute(FlowContext context) throws Exception {
		Map<String, Object> map = prepareEventContext(context);
		Map<String, Object> eventCtx;
		try {
		    eventCtx = EventEngine.fire(eventName, map, new OneDispatcher() {
                @Override
                public List<HandlerData> resolveHandlers(
                        List<HandlerData> configuredHandlers,
                        Map<String, ? extends Object> eventData)
                        throws FileNotFoundException, NoSuchMethodException {
                    // More than one configured handler is an error, and a missing one, reported by
                    // the default resolution as FileNotFoundException, becomes a FlowException
                    // naming the activity type.
                    if (configuredHandlers.size()>1) {
                        throw new FlowException("Found more than one event handler for extension activity '"+ExtensionActivity.this.getType()+"'!");
                    }
                    try {
                        return super.resolveHandlers(configuredHandlers, eventData);
                    } catch (FileNotFoundException fnfe) {
                        throw new FlowException("No event handler is found for extension activity '"+ExtensionActivity.this.getType()+"'!");
                    }
                }
		        
            });
		} catch (RuntimeException re) {
		    // Re-throw FlowException, otherwise, throw out cause exception, if it's an exception.
		    if (re instanceof FlowException) {
		        // FlowException passes through unchanged; other runtime exceptions are replaced by
		        // their cause when it is an Exception, otherwise rethrown as they are.
		        throw re;
		    }
		    Throwable throwable = re.getCause();
		    if (throwable instanceof Exception) {
		        throw (Exception) throwable;
		    }
		    throw re;
		}
		
		// Check the return value
		if (metadata == null || metadata.getOutput() != null) {
		    Object result = eventCtx.get("result");
		    // The handler's result is converted to a Java object before it is stored.
		    result = GroovyExpression.getJavaObject(result, false);
		    String contentType = (String) eventCtx.get("resultContentType");
		    context.setVariable(getName(), result);
		    context.setVariableMetadata(getName(), "contentType", contentType);
		    // Also stored under the output variable, when one is set and differs from the name.
		    if (getOutputVariable() != null && !getOutputVariable().equals(getName())) {
		        context.setVariable(getOutputVariable(), result);
		        context.setVariableMetadata(getOutputVariable(), "contentType", contentType);
		    }
		}
		return true;

	}
}
