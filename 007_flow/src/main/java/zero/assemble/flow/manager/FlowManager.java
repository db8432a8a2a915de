package zero.assemble.flow.manager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.FlowTemplate;
import zero.assemble.flow.manager.impl.FlowManagerImpl;

/**
 * The manager of flow instances that is responsible to start/complete/fail/resume
 * a flow instance, suspend a flow instance, and manager flow instances.
 * 
 */
public abstract class FlowManager {

	/**
	 * The static instance of {@link FlowManager}.
	 */
	public static final FlowManager instance = new FlowManagerImpl(); 
	
	private static final String CLASS_NAME = FlowManager.class.getCanonicalName();

	/** The logger to use */
	protected static final Logger logger = Logger.getLogger(CLASS_NAME, FlowManager.class.getPackage().getName() + ".messages");

	/**
	 * Creates a new flow instance, and starts the execution.
	 * <ul>
	 *   <li>If the <i>flowURI</i> starts not with "/", the uri will be changed to a String starts with "/".</li>
	 *   <li>If the <i>flowURI</i> ends not with "/", the uri will be changed to a String ends with "/".</li>
	 * </ul>
	 * <p>
	 * This method may return a {@link FlowContext} object that is <i>suspended</i>,
	 * if the flow cannot be completed in single processing thread. The same flow
	 * instance can be resumed later.
	 * @param flowURI
	 * @param flowFile
	 * @return A {@link FlowContext}
	 * @throws Exception
	 */
	public FlowContext startFlowInstance(final String flowURI, final File flowFile) throws Exception{
		// The URI is normalized, so "hr/recruit" becomes "/hr/recruit/". This form is the template
		// key and is what findInstance compares against.
		String uri = getRegularFlowURI(flowURI);
		FlowTemplate template = FlowTemplateManager.instance.getFlowTemplate(uri, flowFile);
		
		String flowID = FlowIdCreator.instance.getSequencialFlowId();
		FlowContext flowCtx = FlowContextFactory.instance.createFlowContext(uri, flowID, template);
		// The context is initialized before the Scheduler runs it. The run happens in the calling
		// thread and may leave the instance suspended.
		flowCtx.initialize();
		Scheduler.instance.start(flowCtx);
		return flowCtx;
	}
	
	/**
	 * Creates and initializes a {@link FlowContext} from an InputStream
	 * @param flowDef
	 * @return The initialized {@link FlowContext}
	 */
	public FlowContext newFlowContext(InputStream flowDef) throws Exception {
		// The debug context is initialized but never scheduled. Its template is registered under a
		// null URI.
		FlowTemplate template = FlowTemplateManager.instance.getFlowTemplateForDebug(flowDef);
		FlowContext flowCtx = FlowContextFactory.instance.createFlowContext(template);
		flowCtx.initialize();
		return flowCtx;
	}
	
	/**
	 * Puts a flow instance into passivated state. This method allows the flow instance
	 * to be resumed later.
	 * @param ctx
	 */
	public void passivateFlowInstance(FlowContext ctx) {
		// The state change is applied to the context first and then handed to updateFlowState. The
		// same order is used for complete, fail and cancel.
		ctx.passivate();
		updateFlowState(ctx);
	}
	
	/**
	 * Marks the state of specified flow instance to COMPLETED.
	 * @param ctx
	 */
	public void completeFlowInstance(FlowContext ctx) {
		ctx.complete();
		updateFlowState(ctx);
	}
	
	/**
	 * Marks the state of specified flow instance to FAILED.
	 * @param context
	 */
	public void failFlowInstance(FlowContext context){
		context.fail();
		updateFlowState(context);
	}
	
	/**
	 * Locates a flow instance by flow URI and flow ID.
	 * @param flowURI
	 * @param flowID
	 * @return The located {@link FlowContext} object of corresponding flow instance.
	 * @throws FileNotFoundException Could not find matched flow instances for the given parameters.
	 */
	public FlowContext findInstance(String flowURI, String flowID) throws FileNotFoundException {
		FlowContext result = FlowContextFactory.instance.findInstance(flowID);
		// The URI must equal the stored one exactly, slashes included. This method does not
		// normalize it, so callers must.
		if (result != null && result.getFlowUri().equals(flowURI))
			return result;
		else {
			logger.log(Level.WARNING, "FLOW_NOT_EXIST", new Object[]{flowURI, flowID});
			throw new FileNotFoundException("Could not matched flow instance \"" + flowURI + flowID + "\"!");
		}
	}
	
	/**
	 * Resume a flow instance in suspended state. Waits a while if the
	 * instance is still executing.
	 * @param flowURI
	 * @param flowID
	 * @throws Exception
	 */
	public void resumeFlowInstance(final String flowURI, final String flowID) throws Exception{
		String uri = getRegularFlowURI(flowURI);
		FlowContext flowCtx = findInstance(uri, flowID);
		
		FlowState state = flowCtx.getFlowState();
		// While the instance is EXECUTING, this waits up to 20 × 500 ms = 10 s, blocking the
		// calling thread.
		for (int i = 0; i < 20 && state == FlowState.EXECUTING; i++) {
			Thread.sleep(500);
			state = flowCtx.getFlowState();
		}
		
		// Only a SUSPENDED instance is resumed. One still EXECUTING after the wait is rejected as
		// well.
		if (state != FlowState.SUSPENDED) {
			logger.log(Level.WARNING, "CANNOT_RESUME_FLOW", new Object[] {uri, flowID, state});
			throw new FlowException("Could not resume flow instance in state of \"" + state + "\"!");
		}
			
		// The instance is activated before the Scheduler continues its work items.
		flowCtx.activate();
		Scheduler.instance.resume(flowCtx);
	}
	
	/**
	 * Find all flow instances in the given state. The IDs are obtained from
	 * {@link FlowContextFactory#instance FlowContextFactory.instance} first,
	 * then each {@link FlowContext} is looked up by its flow ID.
	 * @param state One of PENDING, EXECUTING, SUSPENDED, FAILED, COMPLETED or CANCELED
	 * @return A list of verbose {@link FlowInstanceInfo} objects. The list is
	 * empty if no match found.
	 */
	public List<FlowInstanceInfo> findInstances(FlowState state) {
		List<String> list = FlowContextFactory.instance.findInstancesByState(state);
		List<FlowInstanceInfo> result = new ArrayList<FlowInstanceInfo>(list.size()); 
		for (String flowID: list) {
			// An instance deleted between listing and lookup returns null and is skipped.
			FlowContext context = FlowContextFactory.instance.findInstance(flowID);
			if (context != null) {
				result.add(new FlowInstanceInfo(context, true));
			}
		}
		return result;
	}
	
	/**
	 * Delete the completed or canceled flow instance.
	 * @param flowID
	 * @throws FileNotFoundException Could not find matched flow instances for the given parameters.
	 */
	public void cleanUpFlowInstance(String flowID) throws FileNotFoundException {
		FlowContext flowCtx = FlowContextFactory.instance.findInstance(flowID);
		if (flowCtx == null) {
			throw new FileNotFoundException("Could not matched flow instance by flow ID \"" + flowID + "\"!");
		}
		FlowState state = flowCtx.getFlowState();
		String flowURI = flowCtx.getFlowUri();
		
		// isReadyForCleanup decides which states may be deleted. Any other state is refused and
		// nothing is removed.
		if (!state.isReadyForCleanup()) {
			logger.log(Level.WARNING, "CANNOT_DELETE_FLOW", new Object[] {flowURI, flowID, state});
			throw new FlowException("Could not delete flow instance in state of \"" + state + "\"!");
		}

		FlowContextFactory.instance.deleteInstance(flowID);
		logger.log(Level.FINE, "FLOW_REMOVED", new Object[] {flowURI, flowID});
	}
	
	/**
	 * Delete the completed or canceled flow instance. The <i>flowURI</i> is
	 * ignored; same as cleanUpFlowInstance(flowID).
	 * @param flowURI
	 * @param flowID
	 * @throws FileNotFoundException Could not find matched flow instances for the given parameters.
	 */
	public void cleanUpFlowInstance(String flowURI, String flowID) throws FileNotFoundException {
		cleanUpFlowInstance(flowID);
	}
	
	/**
	 * A convenience method to clean up a group of completed or canceled flow instances.
	 */
	public void cleanUpAllCompletedFlowInstances(){
		List<String> list = FlowContextFactory.instance.findInstancesByState(FlowState.COMPLETED);
		List<String> canceledList = FlowContextFactory.instance.findInstancesByState(FlowState.CANCELED);
		// The list from the factory is appended to, so it must be modifiable.
		list.addAll(canceledList);
		for (String flowID: list) {
			// Failures are swallowed one by one, so a single instance cannot stop the rest from
			// being cleaned up.
			try {
				cleanUpFlowInstance(flowID);
			} catch (Exception ex) {
				// ignored: the instance may have changed state or been
				// removed since it was listed
			}
		}
		logger.log(Level.FINE, "FLOW_REMOVED_ALL");
	}

	/**
	 * Cancel a suspended flow instance.
	 * @param flowURI
	 * @param flowID
	 * @throws FileNotFoundException Could not find matched flow instances for the given parameters.
	 */
	public void cancelFlowInstance(String flowURI, String flowID) throws FileNotFoundException {
		flowURI = getRegularFlowURI(flowURI);
		FlowContext context = findInstance(flowURI, flowID);
		FlowState state = context.getFlowState();
		// Only a SUSPENDED instance can be canceled. The Scheduler checks for CANCELED before each
		// work item.
		if (state != FlowState.SUSPENDED) {
			logger.log(Level.WARNING, "CANNOT_CANCEL_FLOW", new Object[] {flowURI, flowID, state});
			throw new FlowException("Could not cancel flow instance in state of \"" + state + "\"!");
		}
		context.cancel();
		updateFlowState(context);		
	}

	protected abstract void updateFlowState(FlowContext context); 
	
	/**
	 * "a" becomes "/a/", and "/a/" is returned unchanged. A null URI throws NullPointerException.
	 */
	private static String getRegularFlowURI(String flowURI) {
		if (!flowURI.startsWith("/")) {
			flowURI = "/" + flowURI;
		}
		if (!flowURI.endsWith("/")) {
			flowURI = flowURI + "/";
		}
		return flowURI;
	}
}
