package zero.assemble.flow.manager;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.Trigger;
import zero.core.logging.LogHelper;

/**
 * The class that picks <i>ready</i> activities and executes them.
 * The same {@link FlowContext} instance is made available to all
 * activities so that they can acquire required data to complete
 * their tasks.
 *
 */
public class Scheduler {
	private static final String CLASS_NAME = Scheduler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, Scheduler.class.getPackage().getName() + ".messages");
	
	/**
	 * The static instance of {@link Scheduler}. 
	 */
	public static final Scheduler instance = new Scheduler();
	
	/**
	 * Protected to allow customization to extend this class. All
	 * methods are <b>not</b> synchronized.
	 */
	protected Scheduler() {
	}
	
	/**
	 * Start to pick up <i>ready</i> {@link Activity activities} from 
	 * {@link FlowContext} for execution.
	 * @param context
	 */
	public void start(FlowContext context) throws Exception {
		execute(context);
	}

	/**
	 * Continue to pick up <i>ready</i> {@link Activity activities} from 
	 * {@link FlowContext} for execution.
	 * @param context
	 */
	public void resume(FlowContext context) throws Exception {
		execute(context);
	}
	
	/**
	 * This method iterates <i>ready</i> {@link Activity activities} one by one from 
	 * {@link FlowContext} to perform task until no work item is left. It
	 * is invoked by {@link #start(FlowContext)} and {@link #resume(FlowContext)}.
	 * @param context
	 */
	protected void execute(FlowContext context) throws Exception {
		// This stays true only if no work item was found at all during this call.
		boolean startFlag = true;
		while (true) {
			// Cancellation is checked before each work item. It stops the loop between activities,
			// not inside one.
			if (context.getFlowState() == FlowState.CANCELED) {
				return;
			}
			
			// find out the next ready activity from the context
			FlowContext.WorkItem workItem = context.findWorkItem();
			if (workItem == null) {
				break;
			}

			startFlag = false;
			Trigger trigger = workItem.getTrigger();
			Activity readyActivity = workItem.getActivity();
			boolean result = true;
			try {
				if (trigger != null) {
				    // resume with a <i>trigger</i>
					logger.log(Level.FINE, "RESUME_ACTIVITY", readyActivity.getName());
					result = readyActivity.resume(context, trigger);
				} else {
                	// execute the work item
					logger.log(Level.FINE, "EXECUTE_ACTIVITY", readyActivity.getName());
					result = readyActivity.execute(context);
				} 

				// Only an activity that returns true is marked complete.
				if (result) {
					context.completeActivity(readyActivity);
				}
			} catch (Exception ex) {
				LogHelper.log(logger, Level.WARNING, 
					CLASS_NAME, 
					"execute", 
					"EXCEPTION_EXECUTING_ACTIVITY", 
					new Object [] {readyActivity.getName(), context.getFlowUri(), context.getFlowID()}, 
					ex);
				try {
					// checkActivityError decides whether to go on. If it throws FlowException, the
					// instance is failed and the exception is rethrown.
					context.checkActivityError(readyActivity, ex);
				} catch (FlowException fe) {
					FlowManager.instance.failFlowInstance(context);
					throw fe;
				}
			}
		}
		
		// Items left in the queue with none suspended mean nothing can ever run, so the instance
		// is failed.
		if (!context.isWorkingQueueEmpty()) {
			if (!context.hasSuspendedActivities()) {
				FlowManager.instance.failFlowInstance(context);
				throw new FlowException("Flow instance " + context.getURI() + " is failed for no execuatable activities.");
			}
			// no more executable activities, so move the context into the suspended state
			FlowManager.instance.passivateFlowInstance(context);
			logger.log(Level.FINE, "FLOW_SUSPENDED", context.getFlowLocation());
			// The instance is already passivated, but when no activity ran during this call, the
			// request was not handled by any activity. That is reported as an error.
			if (startFlag) {
				throw new FlowException(
					"There is no activity of current flow instance can handle the HTTP request for \""
					+ context.getRequestUri() + "\"!");
			}
		} else {
            // COMPLETE the context after executing all ready work items
			FlowManager.instance.completeFlowInstance(context);
			logger.log(Level.FINE, "FLOW_COMPLETED", context.getFlowLocation());
		}
	}
}
