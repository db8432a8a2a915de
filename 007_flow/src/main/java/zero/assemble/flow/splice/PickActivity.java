/*
 * Waits for whichever of several named choices fires first: an incoming request on a URL, or a
 * timeout after a duration or at a given time. The add methods fill the choices map by name.
 * execute turns each choice into a RequestTrigger or TimeoutTrigger inside one PickTrigger. If
 * that trigger already matches, execute resumes at once; otherwise it registers the trigger with
 * the context and returns false. resume writes a map to outputVariable holding the matched choice
 * name and, for request choices, the received message. A request choice may also store the raw
 * result and its content type in its own variable.
 */
package zero.assemble.flow.splice;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.splice.parser.Utils;
import zero.assemble.flow.splice.trigger.PickTrigger;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.splice.trigger.TimeoutTrigger;
import zero.assemble.flow.util.RESTUtils;
import zero.core.context.GlobalContext;

public class PickActivity extends Activity implements ActivityWithOutput {
	private static final long serialVersionUID = 1957704044692084974L;
	
	private static final String CLASS_NAME = PickActivity.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, PickActivity.class.getPackage().getName() + ".messages");
	
	/**
	 * Keys of the map written to outputVariable.
	 */
	private static final String OUTPUT_CHOICE = "choice";
	private static final String OUTPUT_MESSAGE = "message";
	private static final String DEFAULT_HTTP_METHOD = null;
	
	
	/**
	 * Receives the map with the "choice" and "message" entries, not the request value itself.
	 */
	private String outputVariable;
	
	// Each choice becomes one trigger of the pick
	private Map<Object, Choice> choices = new HashMap<Object, Choice>();
	
	public PickActivity (String name) {
		super (name);
	}

	public String getType() {
		return "pick";
	}
	
	public void setOutputVariable (String outputVariable) {
		this.outputVariable = outputVariable;
	}
	
	public String getOutputVariable () {
		return outputVariable;
	}
	
	/**
	 * When both _until and _for are given, only _until is kept. With neither, execute builds a
	 * timeout at the current time.
	 */
	public void addTimeoutChoice(Object name, String _for, String _until) {
		Choice timeoutChoice = new Choice(name);
		
		if (_until != null) {
			timeoutChoice.setUntil(_until);
		} else {
			timeoutChoice.setFor(_for);
		}
		// A choice with an existing name replaces the earlier one.
		choices.put(name, timeoutChoice);
	}
	
	/**
	 * A non-null url is what marks a choice as a request choice in execute and resume.
	 */
	public void addIncommingMessageChoice(Object name, String url, String outputVariable) {
		Choice receiveChoice = new Choice(name);
		receiveChoice.setOutputVariable(outputVariable);
		receiveChoice.setUrl(url);
		choices.put(name, receiveChoice);
	}
	
	public boolean execute(FlowContext context) throws Exception {
		PickTrigger pickTrigger = new PickTrigger();
		
		if (choices.size() > 0) {
			// HashMap iteration, so triggers are added in no fixed order.
			for (Object key : choices.keySet()) {
				String url = choices.get(key).getUrl();
				
				if (url != null) {
					pickTrigger.getTriggers().put(key, new RequestTrigger(DEFAULT_HTTP_METHOD, url));
				} else {
					String _for = choices.get(key).getFor();
					String _until = choices.get(key).getUntil(); 
					
					Calendar cal = Calendar.getInstance();
					
					if (_for != null) {
						// Parses an xsd day-time duration and adds it to now. For example, "PT30S"
						// gives a deadline 30 seconds later.
						Duration dur = DatatypeFactory.newInstance().newDurationDayTime(_for);
						dur.addTo(cal);
					} else if (_until != null) {
						// The _until text is passed to Utils.parseTimeExpr together with cal,
						// which starts at the current time.
						Utils.parseTimeExpr(_until, cal);
					}
					
					pickTrigger.getTriggers().put(key, new TimeoutTrigger(cal));
				}
			}
		}
		
		boolean result = false;
		// A fresh PickTrigger is checked once here; only when it does not match yet does the flow
		// wait.
		if (pickTrigger.match(context)) {
			result = resume(context, pickTrigger);
		} else {
			context.registerTrigger(this, pickTrigger);
		}

		return result;
	}
	
	/**
	 * The output variable gets a map with "choice" set to the matched key and, for a request
	 * choice, "message" set to the request value. Returns false without setting anything when
	 * nothing matched.
	 */
	public boolean resume(FlowContext ctx, Trigger trigger) throws Exception {
		super.resume(ctx, trigger);
		
		HashMap<String, Object> pickOutputValue = new HashMap<String, Object>();
		PickTrigger pickTrigger = (PickTrigger)trigger;
		
		Object matchedTriggerName = pickTrigger.getMatchedTriggerName();
		if (matchedTriggerName != null) {
			// Only request choices carry a message; a timeout match leaves just the "choice"
			// entry.
			if (choices.containsKey(matchedTriggerName) && choices.get(matchedTriggerName).getUrl() != null) {
				Choice receiveChoice = choices.get(matchedTriggerName);
				
				InvocationResult result = RESTUtils.extractParamFromRequest();
				
				String choiceOutputVariable = receiveChoice.getOutputVariable();
				if (choiceOutputVariable != null) {
					ctx.getVariableResolver().setVariable(choiceOutputVariable, result);
					// Records the content type under the "contentType" metadata key, the same key
					// Input.getEvalValue asks for.
					String contentTypeUri = ctx.getVariableMetadataUri(choiceOutputVariable, "contentType");
					GlobalContext.zput(contentTypeUri, result.getContentType());
				}
				
				// The message goes into the pick output even when the choice has no output
				// variable of its own.
				pickOutputValue.put(OUTPUT_MESSAGE, result.getValue());
			}
			
			pickOutputValue.put(OUTPUT_CHOICE, matchedTriggerName);
			ctx.getVariableResolver().setVariable(outputVariable, pickOutputValue);
			
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Holds one choice's settings; a set url makes it a request choice, otherwise _for or _until
	 * gives its timeout.
	 */
	public static class Choice implements Serializable {
		private static final long serialVersionUID = 1957740404692084974L;
		private Object name;
		private String url;
		private String outputVariable; 
		
		private String _for;
		private String _until;
		
		public Choice(Object name) {
			this.name = name;
		}
		
		public Object getName() {
			return name;
		}
		
		public String getFor() {
			return _for;
		}
		public void setFor(String _for) {
			this._for = _for;
		}
		public String getUntil() {
			return _until;
		}
		public void setUntil(String _until) {
			this._until = _until;
		}
		public String getOutputVariable() {
			return outputVariable;
		}
		public void setOutputVariable(String outputVariable) {
			this.outputVariable = outputVariable;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
	}


	/**
	 * Returns the live map, so changes made through it alter the triggers the next execute builds.
	 */
	public Map<Object, Choice> getChoices() {
		return choices;
	}


	public void setChoices(Map<Object, Choice> choices) {
		this.choices = choices;
	}
}
