/*
 * Describes one flow: a root activity, a registry of activities by unique name with each one's
 * parent, declared flow variables with their initial expressions, and a namespace context. A
 * parser is expected to build it through setRoot, addActivity and declareVariable, then call
 * validate, which checks links, names and data references and throws ParserException or
 * FlowException. At run time initialize publishes the namespace context and evaluates the
 * variables. handleError decides, through the enclosing SpliceActivity's error links, whether a
 * failure is absorbed or rethrown.
 */
package zero.assemble.flow.splice;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowScope;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.core.activity.CompositeActivity;
import zero.assemble.flow.core.activity.CompositeActivityDelegate;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.splice.parser.ParserException;
import zero.assemble.flow.util.AttributeUtils;
import zero.assemble.flow.util.ErrorUtils;
import zero.assemble.flow.util.FlowNamespaceContext;
import zero.assemble.flow.util.RenderUtils;
import zero.core.context.GlobalContext;

public class SpliceFlow implements Flow {

	private static final String CLASS_NAME = SpliceFlow.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			SpliceFlow.class.getPackage().getName() + ".messages");

	private static final long serialVersionUID = 7823102359094904629L;

	public SpliceFlow(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Activity> T getActivity(String name) {
		return (T) activityMap.get(name);
	}

	/**
	 * Names must be non-null and unique across the whole flow, because getActivity, the
	 * data-dependency checks and the parent map all look activities up by name.
	 */
	public void addActivity(CompositeActivity parent, Activity activity) {
		if(activity.getName() == null) {
			throw new ParserException("Activity name should not be null!");
		}
		if (activityMap.containsKey(activity.getName())) {
			throw new ParserException("Duplicated activity with name \""
					+ activity.getName() + "\"!");
		}

		// activity's type without any child is not invalid.
		if (activity instanceof CompositeActivity) {
			if (((CompositeActivity) activity).getChildren().size() == 0) {
				logger.log(Level.WARNING, "COMPOSITE_ACTIVITY_HAS_NO_CHILD",
						activity.getName());
			}
		}

		// The parent is recorded so handleError can find which SpliceActivity owns a failed
		// activity's links.
		parent.add(activity);
		parentActivities.put(activity, parent);
		activityMap.put(activity.getName(), activity);
	}

	@Override
	public FlowScope getScope() {
		return FlowScope.APP;
	}

	@Override
	public void setRoot(Activity root) {
		this.root = root;
		// The root is registered by name but skips the null and duplicate checks in addActivity.
		activityMap.put(root.getName(), root);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Activity> T getRoot() {
		return (T) root;
	}

	public void declareVariable(String name, Expression value) {
		if (variables.containsKey(name)) {
			throw new ParserException("Duplicated varible \"" + name + "\"!");
		}
		variables.put(name, value);
	}

	public void initialize(FlowContext context) {
		// The namespace context is published under a request-scoped key before any expression is
		// evaluated.
		GlobalContext.zput("/request/flow/namespaceContext", namespaceContext);

		VariableResolver resolver = context.getVariableResolver();

		// The LinkedHashMap evaluates variables one at a time in declaration order, each stored
		// before the next is evaluated.
		for (Map.Entry<String, Expression> entry : variables.entrySet()) {
			Object value = ExpressionHelper.eval(resolver, entry.getValue());
			resolver.setVariable(entry.getKey(), value);
		}
	}

	public String getExpressionLanguage() {
		return expressionLanguage;
	}

	public void setExpressionLanguage(String expressionLanguage) {
		this.expressionLanguage = expressionLanguage;
	}

	/**
	 * The root cast assumes the root is a SpliceActivity. Nested SpliceActivity objects are
	 * skipped in the loop; the other activities get the output, assign and data-reference checks.
	 */
	@Override
	public void validate() {
		((SpliceActivity) getRoot()).validate();
		for (Map.Entry<String, Activity> entry : activityMap.entrySet()) {
			Activity act = entry.getValue();
			if (!(act instanceof SpliceActivity)) {
				validateOutputVariable(entry, act);
				if (act instanceof AssignActivity) { 
					validateAssign(act);
				}
				
				validateDataDependencies(act);
			}
		}

		validateVariables();
	}

	/**
	 * Variable initializers are evaluated in initialize, before any activity has run, so referring
	 * to an activity name is rejected.
	 */
	public void validateVariables() {
		for (Map.Entry<String, Expression> entry : variables.entrySet()) {
			Expression expr = entry.getValue();
			Collection<String> dependencies = expr.getDataDependencies();
			for (String dependency : dependencies) {
				if (getActivity(dependency) != null) {
					throw new ParserException(
							"A variable can not refer to the output variable of other activities!");
				}
			}
		}
	}

	/**
	 * False for null, so a dependency name that matches no activity passes. Only a known activity
	 * that has no outputVariable attribute fails.
	 */
	private boolean withoutOutputVariable(Activity activity) {
		return activity != null
				&& AttributeUtils.getAttributes(activity).get(
						"outputVariable") == null;
	}

	/**
	 * Checks both expression-valued attributes and, for activities with inputs, each input
	 * expression; every referenced activity must have an outputVariable.
	 */
	private void validateDataDependencies(Activity act) {
		Map<String, Object> attributes = AttributeUtils.getAttributes(act);

		for (String attr : attributes.keySet()) {
			Object value = attributes.get(attr);

			if (value instanceof Expression) {
				List<String> dependencies = (List<String>) ((Expression) value)
						.getDataDependencies();
				for (String variable : dependencies) {
					Activity activity = getActivity(variable);
					if (withoutOutputVariable(activity)) {
						throw new ParserException("Activity \"" + variable
								+ "\" has no output and can not be referred in the attribute \""
								+ attr + "\" of the activity '" + act.getName()
								+ "'");
					}
				}
			}

		}

		if (act instanceof ActivityWithInput) {
			ActivityWithInput activityWithInputs = (ActivityWithInput) act;
			List<Input> inputList = activityWithInputs
					.getInputs();
			for (Input input : inputList) {
				if (input.getValue() != null) {

					Expression expression = input.getValue();
					if (expression != null) {
						for (String variable : expression
								.getDataDependencies()) {
							Activity activity = getActivity(variable);
							if (withoutOutputVariable(activity)) {
								throw new ParserException(
										"Activity \""
												+ activity.getType()
												+ "\" has no output and can not be referred in the input of \""
												+ act.getName() + "\"");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A copy target may not share a name with an activity, since that name is taken by the
	 * activity's output.
	 */
	private void validateAssign(Activity act) {
		List<AssignActivity.Copy> copies = ((AssignActivity) act).getCopy();

		for (AssignActivity.Copy copy : copies) {
			String to = copy.getTo();
			if (activityMap.keySet().contains(to)) {
				throw new ParserException(
						"The attribute \"to\" of \"copy\" in AssignActivity \""
								+ act.getName()
								+ "\" can not be the name of other activity \""
								+ to + "\"");
			}
		}
	}

	/**
	 * An activity may use its own name as its outputVariable, but not another activity's name.
	 * E.g. activity "a" with outputVariable "b" fails if "b" is an activity.
	 */
	private void validateOutputVariable(Map.Entry<String, Activity> entry,
			Activity act) {
		// check outputVariable is equal to the children name or not
		String outputVariable = (String) AttributeUtils.getAttributes(act).get(
				"outputVariable");
		if (outputVariable != null) {
			if (activityMap.keySet().contains(outputVariable)
					&& !outputVariable.equals(entry.getKey())) {
				throw new ParserException(
						"The value of outputVariable of the activity "
								+ entry.getKey()
								+ " can not be equal with the name of the activity "
								+ outputVariable);
			}
		}
	}

	public Map<String, Expression> getVariables() {
		return variables;
	}

	private Map<String, Activity> activityMap = new HashMap<String, Activity>();

	private Activity root = null;

	/**
	 * declared flow variables and their initial value expressions
	 */
	private Map<String, Expression> variables = new LinkedHashMap<String, Expression>();

	private String name = null;

	private String expressionLanguage = "Groovy";

	private NamespaceContext namespaceContext = new FlowNamespaceContext();

	@Override
	public void handleError(FlowContext context, Activity activity,
			Throwable exception) throws FlowException {
		boolean hasErrorLink = false;
		CompositeActivity parent = null;
		// A composite is looked up as its own parent; any other activity uses the parent recorded
		// by addActivity.
		if (activity instanceof CompositeActivity) {
			parent = (CompositeActivity) activity;
		} else {
			parent = parentActivities.get(activity);
		}

		if (!(activity instanceof SpliceActivity)) {
			VariableResolver resolver = context.getVariableResolver();
			// The error map is stored as "<name>_Exception", where error links and later
			// activities can read it.
			resolver.setVariable(activity.getName() + "_Exception",
					ErrorUtils.buildErrorMap(exception));
		}

	    if (parent instanceof SpliceActivity) {
	        hasErrorLink = ((SpliceActivity) parent).hasErrorOutgoingLinks(activity);
	    } else {
	        // Otherwise the parent is assumed to be a delegate that wraps a SpliceActivity.
	        SpliceActivity inner = (SpliceActivity)((CompositeActivityDelegate) parent).getInnerCompositeActivity();
	        hasErrorLink = inner.hasErrorOutgoingLinks(activity);
	    }
		
		// With an error link present, the method returns normally; the FAILED state then makes the
		// error links evaluate in nextChildren.
		if (! hasErrorLink) {
			// Validation defaults to true. When the request sets it to false, an unhandled error
			// is absorbed instead of thrown.
			boolean doValidation = (Boolean) GlobalContext.zget(
					"/request/flow/validation", Boolean.TRUE);
			
			// A composite's exception is rethrown unchanged if it is already a FlowException; an
			// error from a leaf is wrapped with the activity name and flow URI.
			if (doValidation && (activity instanceof CompositeActivity)) {
				if (exception instanceof FlowException) {
					throw (FlowException) exception;
				} else {
					throw new FlowException(exception);
				}
			} else if (doValidation) {
				throw new FlowException("Unhandled exception on activity \""
						+ activity.getName() + "\" of flow " + context.getURI()
						+ " : " + exception.getMessage(), exception);
			}
		}		
	}

	@Override
	public void complete(FlowContext context) {
		// The same redirect check runs whether the flow completes or passivates.
		RenderUtils.redirectRequestIfNecessary();
	}

	@Override
	public void passivate(FlowContext context) {
		RenderUtils.redirectRequestIfNecessary();
	}

	@Override
	public void activate(FlowContext context) {

	}

	public NamespaceContext getNamespaceContext() {
		return namespaceContext;
	}

	private Map<Activity, CompositeActivity> parentActivities = new HashMap<Activity, CompositeActivity>();
}
