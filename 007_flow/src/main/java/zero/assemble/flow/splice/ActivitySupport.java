/*
 * Base for flow activities that carry raw attribute values, ordered inputs, an optional output
 * variable, optional service metadata and an event name. Subclasses evaluate attributes and inputs
 * against a FlowContext when they run, and the static helpers let other code evaluate single
 * inputs or attributes the same way. Evaluation failures are logged and rethrown as FlowException
 * naming the activity.
 */
package zero.assemble.flow.splice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.splice.parser.ParserException;
import zero.assemble.flow.util.AttributeUtils;

public abstract class ActivitySupport extends Activity implements ActivityWithInput, ActivityWithOutput {
	protected static final long serialVersionUID = 6053186741333316536L;

	public ActivitySupport(QName type, String name) {
		super(name);
		this.type = type;
	}


	private static final String CLASS_NAME = ActivitySupport.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ActivitySupport.class.getPackage().getName() + ".messages");

	@Override
	public List<Input> getInputs() {
		return inputs;
	}

	@Override
	public void addInput(Input input) {
		inputs.add(input);
	}

	@Override
	public String getOutputVariable() {
		// The output variable lives in the attributes map, so it is evaluated and passed along
		// with the other attributes.
		return (String) attributes.get("outputVariable");
	}

	@Override
	public void setOutputVariable(String outputVariable) {
		// A plain put, unlike addAttribute, so setting it again replaces the value without a
		// duplicate error.
		attributes.put("outputVariable", outputVariable);
	}

	public Metadata getMetadata() {
		return this.metadata;
	}

	public void setMetadata(Metadata metaData) {
		this.metadata = metaData;
	}

	public Map<String, Object> getAttributes() {
		return this.attributes;
	}

	public void addAttribute(String name, Object value) {
		// Names must be unique within one activity; adding the same name twice is reported as a
		// parse error.
		if (this.attributes.containsKey(name))
			throw new ParserException("Duplicated attribute name in acitivity defination");
		this.attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return this.attributes.get(name);
	}

	public String getEventName() {
		return eventName;
	}

	protected void setEventName(String eventUri) {
		this.eventName = eventUri;
	}

	protected List<InvocationResult> evaluateInputs(FlowContext context) {
		// Results keep input order, which ExtensionActivity relies on when it pairs each result
		// with its input by index.
		List<InvocationResult> result = new ArrayList<InvocationResult>(inputs.size());
		for (Input input : inputs) {
			result.add(evaluateInput(context, getName(), input));
		}
		return result;
	}

	public static InvocationResult evaluateInput(FlowContext context, String activityName, Input input) {
		try {
			return input.getEvalValue(context);
		} catch (ExpressionException ex) {
			String expr = input.getValue().getExpression();
			logger.log(Level.WARNING, "FAILED_TO_EVALUATE_INPUT", new Object[] { expr, activityName,
			        ex.getMessage() });

			throw new FlowException("Failed to evaluate the input with expression of activity \"" + activityName
			        + "\": " + ex.getMessage(), ex);
		}
	}
	
	public static Object evaluateAttribute(FlowContext context, String activity, String attribute, Object attrValue) {
		try {
			// The stored value is resolved through the context's variable resolver; on failure it
			// is cast to Expression to report its source text.
			return ExpressionHelper.eval(context.getVariableResolver(), attrValue);
		} catch (ExpressionException ex) {
			String expr = ((Expression) attrValue).getExpression();
			logger.log(Level.WARNING, "FAILED_TO_EVALUATE_ATTRIBUTE", new Object[] { attribute, expr, activity,
			        ex.getMessage() });

			throw new FlowException("Failed to evaluate the attribute \"" + attribute + "\" of activity \"" + activity
			        + "\": " + ex.getMessage(), ex);
		}
	}

	protected Map<String, String> evaluateAttributes(FlowContext context) {		
		Map<String, String> result = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : attributes.entrySet()) {
			Object value = evaluateAttribute(context, getName(), entry.getKey(), entry.getValue());
			// A null result stays null instead of becoming the text null, and any other value is
			// reduced to its string form.
			result.put(entry.getKey(), value == null ? null : value.toString());
			logger.log(Level.FINEST, "ACTIVITY_ATTRIBUTE_PROCESSED", new Object[] {entry.getKey(), getName()});
		}
		// Parameter checking against service metadata runs after every attribute is evaluated,
		// since it works on the evaluated strings.
		if (metadata != null) {
		    AttributeUtils.checkParams(metadata, result);
		}
		return result;
	}

	@Override
	public String getType() {
		// Only the local part is returned; the namespace stays in the type field.
		return type.getLocalPart();
	}
	
	protected Map<String, Object> attributes = new HashMap<String, Object>();
	protected Metadata metadata = null;
	protected String eventName;
	protected QName type;

	protected List<Input> inputs = new ArrayList<Input>();

}
