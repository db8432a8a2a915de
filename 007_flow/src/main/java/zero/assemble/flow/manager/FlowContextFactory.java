package zero.assemble.flow.manager;

import java.util.List;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.FlowTemplate;
import zero.assemble.flow.manager.impl.FlowContextFactoryImpl;

/**
 * The factory to create/retrieve {@link FlowContext} instances.
 *
 */
public interface FlowContextFactory {

	/**
	 * The static instance of the factory.
	 */
	public static final FlowContextFactory instance = new FlowContextFactoryImpl();
	
	/**
	 * Create an instance of {@link FlowContext}.
	 * @param flowURI
	 * @param flowID
	 * @param template
	 * @return An instance of {@link FlowContext}.
	 */
	public FlowContext createFlowContext(String flowURI, String flowID, FlowTemplate template);
	
	/**
	 * Create an instance of {@link FlowContext} for the given template.
	 * @param template
	 * @return An instance of {@link FlowContext}.
	 */
	public FlowContext createFlowContext(FlowTemplate template);
	
	/**
	 * Find flow instances match the given status.
	 * @param state One of PENDING, EXECUTING, SUSPENDED, FAILED, COMPLETED or CANCELED
	 * @return List of {@link String} that contains flow instance ID.
	 */
	public List<String> findInstancesByState(FlowState state);

	/**
	 * Find an existed flow instance
	 * @param flowID
	 * @return A {@link FlowContext} instance if matched, or <code>null</code> otherwise.
	 */
	public FlowContext findInstance(String flowID);
	
	/**
	 * Delete an instance
	 * @param flowID
	 */
	public void deleteInstance(String flowID);
}
