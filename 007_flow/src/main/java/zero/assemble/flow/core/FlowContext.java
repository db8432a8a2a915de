/*
 * Activities and triggers are shared, so loops, composites and the scheduler read and change
 * instance data only through this interface. A work item pairs an activity with its trigger, and
 * the context changes an activity's state when asked to.
 */
package zero.assemble.flow.core;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import zero.assemble.flow.core.activity.CompositeActivity;
import zero.assemble.flow.core.trigger.CompleteTrigger;

/**
 * The state of one flow instance: its variables, the states of its activities and the working queue
 * the scheduler takes ready activities from.
 */
public interface FlowContext
{
	/** An activity in the working queue, with the trigger it waits on (null when it is ready). */
	public static class WorkItem implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final Activity activity;

		private final Trigger trigger;

		public WorkItem(Activity activity)
		{
			this(activity, null);
		}

		public WorkItem(Activity activity, Trigger trigger)
		{
			this.activity = activity;
			this.trigger = trigger;
		}

		public Activity getActivity()
		{
			return activity;
		}

		public Trigger getTrigger()
		{
			return trigger;
		}
	}

	String getFlowID();

	String getFlowUri();

	String getFlowLocation();

	String getInstanceUri();

	String getURI();

	String getRequestUri();

	File getFlowFile();

	Flow getFlow();

	FlowState getFlowState();

	void setFlowState(FlowState state);

	VariableResolver getVariableResolver();

	<T> T getVariable(String variable);

	/**
	 * ForEachActivity keeps its items and position here under names built from its own name, such
	 * as _loop_items and _loop_index for an activity named loop.
	 */
	void setVariable(String variable, Object value);

	<T> T getVariableMetadata(String variable, String name);

	void setVariableMetadata(String variable, String name, Object value);

	String getVariableMetadataUri(String variable, String name);

	ActivityState getState(Activity activity);

	/**
	 * BaseCompositeActivity.initilazeChildren calls this for every child before a run, and
	 * WhileActivity calls it once per round. ActivityState.initilaize allows this from any state.
	 */
	void initilazeActivity(Activity activity);

	void executeActivity(Activity activity);

	void suspendActivity(Activity activity);

	void resumeActivity(Activity activity);

	void completeActivity(Activity activity);

	void disableActivity(Activity activity);

	void checkActivityError(Activity activity, Throwable errorData);

	void initialize();

	void activate();

	void complete();

	void passivate();

	void fail();

	void cancel();

	boolean checkCompletedActivity(CompleteTrigger trigger);

	/**
	 * BaseCompositeActivity.schedule calls this with the waiting composite and then registers a
	 * CompleteTrigger on that composite. The composite therefore resumes with the child that
	 * ended.
	 */
	void addToWorkingQueue(CompositeActivity parent, List<Activity> activities);

	WorkItem findWorkItem();

	boolean isWorkingQueueEmpty();

	boolean hasSuspendedActivities();

	void registerTrigger(Activity activity, Trigger trigger);
}
