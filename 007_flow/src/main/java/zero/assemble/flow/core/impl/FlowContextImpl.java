package zero.assemble.flow.core.impl;

import java.util.List;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.ActivityState;
import zero.assemble.flow.core.Flow;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.core.activity.CompositeActivity;
import zero.assemble.flow.core.trigger.CompleteTrigger;

/**
 * Partial implementation of {@link FlowContext}.
 */
public abstract class FlowContextImpl
	implements FlowContext
{

	/** Flow's identifier. */
	protected String flowID;

	/** Flow's URI. */
	protected String flowUri;

	/**
	 * Constructor.
	 */
	protected FlowContextImpl(String flowURI, String flowID)
	{
		this.flowID = flowID;
		this.flowUri = flowURI;
	}

	/**
	 * Returns the flow's lock. This is required for atomic changes.
	 * 
	 * @return the flow's lock.
	 */
	protected abstract Object getLock();

	/**
	 * Changes the activity state to a new one.
	 * 
	 * @param activity activity to update the state of
	 * @param newState new state
	 */
	protected abstract void changeActivityState(Activity activity, ActivityState newState);

	/**
	 * Returns the list of completed activities in this flow.
	 * 
	 * @return the list of completed activities.
	 */
	protected abstract List<String> getComletedActivities();

	/**
	 * Returns the working queue in this flow.
	 * 
	 * @return the working queue.
	 */
	protected abstract List<WorkItem> getWorkingQueue();

	/**
	 * Creates a {@link FlowContextImpl}.
	 */
	public FlowContextImpl()
	{
	}

	/** {@inheritDoc} */
	public String getFlowID()
	{
		return flowID;
	}

	/** {@inheritDoc} */
	public String getFlowUri()
	{
		return flowUri;
	}

	/** {@inheritDoc} */
	public String getFlowLocation()
	{
		// The URI and ID are joined with no separator. For example, "/flows/" and "7" give
		// "/flows/7", but "/flows" and "7" give "/flows7".
		return flowUri + flowID;
	}

	/** {@inheritDoc} */
	public void initilazeActivity(Activity activity)
	{
		// The state changes before the activity's own initialize runs, so the activity sees its
		// new state there.
		changeActivityState(activity, getState(activity).initilaize());
		activity.initialize(this);
	}

	/** {@inheritDoc} */
	public void executeActivity(Activity activity)
	{
		changeActivityState(activity, getState(activity).execute());
	}

	/** {@inheritDoc} */
	public void suspendActivity(Activity activity)
	{
		changeActivityState(activity, getState(activity).suspend());
	}

	/** {@inheritDoc} */
	public void resumeActivity(Activity activity)
	{
		changeActivityState(activity, getState(activity).resume());
	}

	/**
	 * Adds activity to list of completed activity.
	 * 
	 * @param activity the activity.
	 */
	private void addToCompletedActivities(Activity activity)
	{
		List<String> completedActivities = getComletedActivities();
		completedActivities.add(activity.getName());
	}

	/** {@inheritDoc} */
	public void completeActivity(Activity activity)
	{
		changeActivityState(activity, getState(activity).complete());
		// Completed, disabled and failed activities all go into the completed list, so a
		// CompleteTrigger on their parent fires for any of the three outcomes.
		addToCompletedActivities(activity);
	}

	/** {@inheritDoc} */
	public void disableActivity(Activity activity)
	{
		changeActivityState(activity, getState(activity).disable());
		addToCompletedActivities(activity);
	}

	/** {@inheritDoc} */
	public void checkActivityError(Activity activity, Throwable errorData)
	{
		changeActivityState(activity, getState(activity).fail());
		addToCompletedActivities(activity);

		// The error handler runs only after the activity is marked failed and recorded, so it sees
		// the final state.
		Flow flow = getFlow();
		flow.handleError(this, activity, errorData);
	}

	/** {@inheritDoc} */
	public void initialize()
	{
		// The flow is EXECUTING before the flow and its root initialize. With a null root nothing
		// is queued and the working queue stays empty.
		setFlowState(FlowState.EXECUTING);

		Flow flow = getFlow();
		flow.initialize(this);
		Activity activity = flow.getRoot();
		if (activity != null) {
			initilazeActivity(activity);

			List<WorkItem> queue = getWorkingQueue();
			// The root must be EXECUTING before it is queued, because findWorkItem expects queue
			// items without a trigger to be in that state.
			changeActivityState(activity, getState(activity).execute());
			queue.add(new WorkItem(activity));
		}
	}

	/** {@inheritDoc} */
	public void activate()
	{
		setFlowState(FlowState.EXECUTING);
	}

	/** {@inheritDoc} */
	public void complete()
	{
		setFlowState(FlowState.COMPLETED);
	}

	/** {@inheritDoc} */
	public void passivate()
	{
		setFlowState(FlowState.SUSPENDED);
	}

	/** {@inheritDoc} */
	public void fail()
	{
		setFlowState(FlowState.FAILED);
	}

	/** {@inheritDoc} */
	public void cancel()
	{
		setFlowState(FlowState.CANCELED);
	}

	/** {@inheritDoc} */
	public boolean checkCompletedActivity(CompleteTrigger trigger)
	{
		CompositeActivity parent = trigger.getParent();

		// Search in completed activities for children of this parent.
		List<String> completedActivities = getComletedActivities();

		// Only the first completed child found is used. Its name is then removed, so each
		// completion fires a trigger at most once. Removal drops only the first occurrence of that
		// name.
		boolean result = false;

		for (String name : completedActivities) {
			Activity activity = parent.getChild(name);
			// If there is a completed activity then set it to trigger and return true.
			if (activity != null) {
				trigger.setActivity(activity);
				result = true;
				break;
			}
		}

		if (result) {
			completedActivities.remove(trigger.getActivity().getName());
		}
		return result;
	}

	/** {@inheritDoc} */
	public void addToWorkingQueue(CompositeActivity parent, List<Activity> activties)
	{
		List<WorkItem> queue = getWorkingQueue();

		for (Activity activity : activties) {
			// Activities are put in EXECUTING before queueing, to keep the state findWorkItem
			// expects for trigger-less items.
			changeActivityState(activity, getState(activity).execute());
			queue.add(new WorkItem(activity));
		}
	}

	/** {@inheritDoc} */
	public WorkItem findWorkItem()
	{
		WorkItem readyItem = null;

		List<WorkItem> workingQueue = getWorkingQueue();
		// The queue is scanned in order. The first item is taken if it has no trigger, or if its
		// trigger matches. A matched trigger is cancelled and its activity resumed before the item
		// leaves the queue.
		for (WorkItem item : workingQueue) {
			Trigger trigger = item.getTrigger();
			if (trigger == null) {
				assert getState(item.getActivity()) == ActivityState.EXECUTING : item.getActivity();
				readyItem = item;
				break;
			}
			else {
				assert getState(item.getActivity()) == ActivityState.SUSPENDED : item.getActivity();
				if (trigger.match(this)) {
					trigger.cancel(this);
					readyItem = item;
					resumeActivity(item.getActivity());
					break;
				}
			}
		}
		if (readyItem != null) {
			// Removal happens after the loop, since removing while iterating the list would break
			// the iteration.
			boolean bOK = workingQueue.remove(readyItem);
			assert bOK;
		}
		return readyItem;
	}

	/** {@inheritDoc} */
	public boolean isWorkingQueueEmpty()
	{
		List<WorkItem> workingQueue = getWorkingQueue();
		return workingQueue.isEmpty();
	}

	/** {@inheritDoc} */
	public boolean hasSuspendedActivities()
	{
		// Internal triggers such as CompleteTrigger do not count. Only an external trigger makes
		// this true.
		boolean result = false;
		List<WorkItem> workingQueue = getWorkingQueue();
		for (WorkItem item : workingQueue) {
			Trigger trigger = item.getTrigger();
			if (trigger != null) {
				assert getState(item.getActivity()) == ActivityState.SUSPENDED : item.getActivity();

				// If there's at least one external trigger then return positive response.
				if (trigger.isExternal()) {
					return true;
				}
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	public <T> T getVariable(String variable)
	{
		return getVariableResolver().<T> getVariable(variable);
	}

	/** {@inheritDoc} */
	public void setVariable(String variable, Object value)
	{
		getVariableResolver().setVariable(variable, value);
	}

	/** {@inheritDoc} */
	public void registerTrigger(Activity activity, Trigger trigger)
	{
		// The trigger is registered, and the activity suspended, before queueing. findWorkItem
		// expects items with a trigger to be SUSPENDED.
		trigger.register(this);
		suspendActivity(activity);
		List<WorkItem> queue = getWorkingQueue();
		queue.add(new WorkItem(activity, trigger));
	}
}
