/*
 * Runs its child activities as a graph in which each child waits on links from other children.
 * Links are grouped per target child in a Control, and each link's outcome is kept as a Boolean
 * flow variable named after the link. initilazeChildren clears those variables to null. After each
 * child finishes, nextChildren evaluates that child's outgoing links, then starts, disables or
 * keeps waiting on each INITIALIZED child according to its links. SpliceFlow.handleError calls
 * hasErrorOutgoingLinks to decide whether a failure is routed through error links or rethrown.
 */
package zero.assemble.flow.splice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.core.activity.BaseCompositeActivity;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.splice.parser.ParserException;

public class SpliceActivity extends BaseCompositeActivity {
	private static final long serialVersionUID = -1496261488248491185L;

	private static final String CLASS_NAME = SpliceActivity.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			SpliceActivity.class.getPackage().getName() + ".messages");

	public SpliceActivity(String name) {
		super(name);
	}

	/**
	 * Creates the Control lazily, so asking about a child with no links also adds an empty entry
	 * to controlMap.
	 */
	private Control getControl(String target) {
		Control control = controlMap.get(target);
		if (control == null) {
			control = new Control();
			controlMap.put(target, control);
		}

		return control;
	}

	/**
	 * Data links to one target are de-duplicated by source. A repeat with the same error flag is
	 * ignored; a repeat with the other flag throws, because one source's data and its exception
	 * cannot both be referenced by the same target.
	 */
	public void addDataDependency(String target, String source,
			boolean isErrorLink) {
		Control control = getControl(target);

		for (Link link : control.getLinks()) {
			if (link.isDataLink() && link.getSource().equals(source)
					&& link.getTarget().equals(target)) {
				if (isErrorLink == link.isErrorLink()) {
					return;
				} else {
					throw new ParserException(
							"Referenced variable of source data \"" + source
									+ "\" and its exception variable in activity \""
									+ target
									+ "\" in the same time, please check conflict references.");
				}
			}
		}

		control.add(target, source, true, null, isErrorLink);
	}

	public void addControl(String target, String source) {
		addControl(target, source, null, false);
	}

	/**
	 * Unlike data links, control links are never de-duplicated; the index in the link name keeps
	 * each one distinct.
	 */
	public void addControl(String target, String source, Expression expr,
			boolean isErrorLink) {
		Control control = getControl(target);

		control.add(target, source, false, expr, isErrorLink);
	}

	public static class Link implements Serializable {
		private static final long serialVersionUID = -1496261488248491815L;

		private String linkName;
		private String source;
		private String target;
		private boolean dataLink;
		private boolean errorLink;

		private Expression expr;

		public Link(String target, String source, boolean isDataLink,
				Expression expr, boolean errorLink, int index) {
			// index is the link's position in the target's list, e.g. the third link from "a" into
			// "b" is named "_link_a_b_2". The name is the flow variable that holds the link's
			// outcome.
			linkName = "_link_" + source + "_" + target + "_" + index;
			this.target = target;
			this.source = source;
			this.dataLink = isDataLink;
			this.expr = expr;
			this.errorLink = errorLink;
		}

		public String getSource() {
			return source;
		}

		public String getTarget() {
			return target;
		}

		public boolean isDataLink() {
			return dataLink;
		}

		public boolean isErrorLink() {
			return errorLink;
		}

		public Expression getExpr() {
			return expr;
		}

		public String getLinkName() {
			return linkName;
		}

		/**
		 * Stores and returns the link's outcome. A normal link follows a COMPLETED source and an
		 * error link follows a FAILED source; in either case a missing expression gives true.
		 * Every other pairing, and a DISABLED source, gives false.
		 */
		public Boolean evaluate(FlowContext ctxt, ActivityState sourceState) {
			String linkName = getLinkName();
			Boolean value = null;
			VariableResolver resolver = ctxt.getVariableResolver();
			// Each link is evaluated once per run: initilazeChildren resets the variable to null
			// first.
			assert (resolver.getVariable(linkName) == null);
			
			switch (sourceState) {
			case COMPLETED: {
				if (isErrorLink()) {
					value = Boolean.FALSE;
				} else {
					value = evaluateExpresson(ctxt);
				}
				break;
			}
			case FAILED: {
				if (isErrorLink()) {
					value = evaluateExpresson(ctxt);
				} else {
					value = Boolean.FALSE;
				}
				break;
			}
			case DISABLED: {
				value = Boolean.FALSE;
				break;
			}
			default: {
				assert (false);
			}

			}

			resolver.setVariable(linkName, value);

			return value;
		}

		/**
		 * With no expression the link is taken unconditionally.
		 */
		private boolean evaluateExpresson(FlowContext ctxt) {
			boolean value = true;
			if (expr != null) {
				value = ExpressionHelper.evalBoolean(ctxt.getVariableResolver(), expr);
			}

			return value;
		}

	}

	private static class Control implements Serializable {
		private static final long serialVersionUID = -1735030857242123416L;
		private List<Link> links = new ArrayList<Link>();

		public List<Link> getLinks() {
			return links;
		}

		public void add(String target, String source, boolean isDataLink,
				Expression expr, boolean isErrorLink) {
			// Passing links.size() as the index gives the new link a name unique within this
			// target.
			links.add(new Link(target, source, isDataLink, expr, isErrorLink,
					links.size()));
		}

		/**
		 * Ready only when every incoming link has been evaluated, i.e. no link variable is still
		 * null.
		 */
		public boolean isReady(FlowContext context) {
			for (Link link : links) {
				Boolean linkState = (Boolean) context.getVariable(link
						.getLinkName());
				if (linkState == null) {
					return false;
				}
			}

			return true;
		}

		/**
		 * Joins the link outcomes: any false data link blocks the target, while control links are
		 * ORed, so one true control link is enough. With only data links (all true) the result is
		 * true. E.g. data=true, control=false, control=true gives true; data=false gives false
		 * whatever the control links are.
		 */
		public boolean eval(FlowContext context) {
			boolean hasControlLink = false;
			boolean controlJoin = false;
			VariableResolver resolver = context.getVariableResolver();

			assert (isReady(context));

			for (Link link : links) {
				String linkName = link.getLinkName();
				Boolean linkState = (Boolean) resolver.getVariable(linkName);
				assert (linkState != null);

				if (link.isDataLink() == false) {
					hasControlLink = true;
					if (linkState) {
						controlJoin = true;
					}
				} else {
					if (linkState.booleanValue() == false) {
						return false;
					}
				}
			}

			// No control links means nothing to OR, so the target runs as long as its data links
			// held.
			if (hasControlLink == false) {
				controlJoin = true;
			}

			return controlJoin;
		}
	}

	/**
	 * Keyed by target child name.
	 */
	private Map<String, Control> controlMap = new HashMap<String, Control>();

	@Override
	public void validate() {
		super.validate();

		// Only link sources are checked here; each must name a direct child of this activity.
		for (Map.Entry<String, Control> entry : controlMap.entrySet()) {
			for (Link link : entry.getValue().getLinks()) {
				String linkSource = link.getSource();
				if (getChild(linkSource) == null) {
					throw new FlowException("Invalid control link in activity "
							+ entry.getKey() + ": source attribute \""
							+ linkSource + "\" can not be found.");
				}
			}
		}
	}

	/**
	 * find children ready to run; children in state INITIALIZED, EXECUTING
	 * or SUSPENDED keep this activity looping
	 */
	@Override
	protected List<Activity> nextChildren(FlowContext context,
			Activity currentActivity) {
		// A null return ends this activity. A non-null empty list keeps it looping while it waits
		// for children still running or still waiting on links.
		List<Activity> activities = new ArrayList<Activity>();
		boolean hasAvailableActivities = false;

		if (currentActivity != null) {
			// Outgoing links are evaluated before scanning, so targets of the activity that just
			// finished can become ready in this same pass. A FlowException thrown here is not
			// wrapped by the catch below.
			evaluateOutgoingLinks(context, currentActivity);
		}
		try {
			for (Activity activity : children) {
				ActivityState state = context.getState(activity);
				switch (state) {
				case INITIALIZED: {
					Control control = getControl(activity.getName());

					if (control.getLinks().isEmpty()) {
						// Unlinked receive and pick children go to the front of the list, so they
						// start before other unlinked children.
						if (activity instanceof ReceiveActivity || activity instanceof ReceiveReplyActivity || activity instanceof PickActivity) {
							activities.add(0, activity);
						} else {
							activities.add(activity);
						}
					} else if (control.isReady(context)) {
						if (control.eval(context)) {
							activities.add(activity);
						} else {
							// A false join disables the child. Its outgoing links then evaluate to
							// false when it is reported back, so the disabled state spreads down
							// the graph.
							context.disableActivity(activity);
						}
					}

					// Reached even when the links are not ready, so a child still waiting on a
					// source keeps the loop alive.
					hasAvailableActivities = true;
					break;
				}
				case EXECUTING:
				case SUSPENDED: {
					hasAvailableActivities = true;
					break;
				}
				default:
					break;
				}
			}

			/*
			 * if there's an available activity, return a empty list to continue
			 * the looping of this activity otherwise return null.
			 */
			if (!hasAvailableActivities) {
				activities = null;
			}

			return activities;
		} catch (Exception ex) {
			throw new FlowException(
					"Exception in finding the available activities in "
							+ getName(), ex);
		}
	}

	@Override
	public void initilazeChildren(FlowContext context) {
		// Runs after super, so the link variables are reset once the children are initialized.
		// Without the reset, values from an earlier run would make isReady true at once.
		super.initilazeChildren(context);

		VariableResolver resolver = context.getVariableResolver();
		for (Activity activity : children) {
			Control control = getControl(activity.getName());
			for (Link link : control.getLinks()) {
				String linkName = link.getLinkName();
				resolver.setVariable(linkName, null);
			}
		}
	}

	/**
	 * Every child's Control is scanned, because links are stored by target and not by source.
	 */
	private void evaluateOutgoingLinks(FlowContext context,
			Activity currentActivity) throws FlowException {
		ActivityState activityState = context.getState(currentActivity);
		for (Activity child : children) {
			Control control = getControl(child.getName());

			for (Link link : control.getLinks()) {
				if (link.getSource().equals(currentActivity.getName())) {
					try {
						link.evaluate(context, activityState);
					} catch (ExpressionException e) {
						// Only expression evaluation throws ExpressionException, so the link has
						// an expression here. It is logged through the message key and then
						// rethrown with the source and target names.
						logger.log(Level.WARNING, "FAILED_TO_EVALUATE_LINK",
								new Object[] { link.getSource(),
										child.getName(),
										link.getExpr().getExpression(),
										e.getMessage() });

						throw new FlowException(
								"Failed to evaluate the transition expression \""
										+ link.getExpr().getExpression()
										+ "\" which control source is \""
										+ link.getSource()
										+ "\" in activity \""
										+ child.getName() + "\".", e);
					}
				}
			}
		}
	}

	/**
	 * used by SpliceFlow.handleError
	 */
	public boolean hasErrorOutgoingLinks(Activity currentActivity) {
		// True if any link from currentActivity into any child is an error link; the breaks stop
		// at the first one found.
		boolean hasErrorLink = false;
		for (Activity child : children) {
			Control control = getControl(child.getName());

			for (Link link : control.getLinks()) {
				if (! link.getSource().equals(currentActivity.getName())) {
					continue;
				}
				
				hasErrorLink = link.isErrorLink();
				if (hasErrorLink) {
					break;
				}
			}
			
			if (hasErrorLink) {
				break;
			}
		}
		return hasErrorLink;
	}

	public Map<String, List<Link>> getLinkMap() {
		// The returned map is new, but its list values are the Controls' own lists, so changes to
		// a list change the links.
		Map<String, List<Link>> result = new HashMap<String, List<Link>>();
		for (Map.Entry<String, Control> entry : controlMap.entrySet()) {
			result.put(entry.getKey(), entry.getValue().links);
		}

		return result;
	}

	@Override
	public String getType() {
		return "splice";
	}

}
