package zero.assemble.flow.manager;

import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.core.VariableResolver;

/**
 * General information about a flow instance.
 *
 */
public class FlowInstanceInfo {
	
	private String flowUri;
	private String flowID;
	private String instanceUri;
	private FlowState state;
	private Map<String, Object> variables = null;
	private Map<String, String> contentTypes = null;
		
	/**
	 * Create an instance of <code>FlowInstanceInfo</code>.
	 * @param context {@link FlowContext} contains the flow instance information
	 * @param verbose <code>true</code> will load all contained information of the
	 * given flow instance, such as in process variables.
	 */
	@SuppressWarnings("unchecked")
	public FlowInstanceInfo(FlowContext context, boolean verbose) {
		this.instanceUri = context.getInstanceUri();
		this.flowUri = context.getFlowUri();
		this.flowID = context.getFlowID();
		this.state = context.getFlowState();
		// A non-verbose object leaves both maps null, so getVariables returns null and
		// getContentType always returns null.
		if (verbose) {
			this.variables = new HashMap<String, Object>();
			this.contentTypes = new HashMap<String, String>();
			VariableResolver variableResolver = context.getVariableResolver();
			for (Map.Entry<String, Object> entries: variableResolver.getVariables().entrySet()) {
				String variable = entries.getKey();
				// skip built-in variables and links
				if (!variable.equals("FLOW_ID") &&
					!variable.equals("FLOW_URI") &&
					!variable.equals("FLOW_LOCATION") &&
					!variable.startsWith("_link_")) {
					this.variables.put(variable, entries.getValue());				
					// A content type is looked up only for kept variables. A variable without
					// "contentType" metadata gets no entry, so getContentType returns null for it.
					String contentType = (String) context.getVariableMetadata(variable, "contentType");
					if (contentType != null) {
						this.contentTypes.put(variable, contentType);
					}
				}
			}
		}
	}
	
	/**
	 * Returns the state of the flow instance
	 * @return {@link FlowState}
	 */
	public FlowState getState() {
		return state;
	}
	
	/**
	 * Return the URI of the flow instance. 
	 * @return String in the format of <code>[flowURI]id[flowID]</code>, such as 
	 * <code>/hr/recruit/idfd6c9eb8-a672-46f2-ab77-7a7f71ea2b3e</code>
	 */
	public String getUri() {
		return instanceUri;
	}
	
	/**
	 * Return all In Process Process Variables within current flow instance. 
	 * @return A map of all in process Variables. null if verbose is false;
	 */
	public Map<String, Object> getVariables() {
		return variables;
	}
	
	/**
	 * Return the content type of the playload of corresponding In Process Variable. 
	 * @return A content type string. null if the variable does not have associated 
	 * payload, or <code>verbose</code> is <code>false</code> to create the 
	 * <code>FlowInstanceInfo</code> object.
	 */
	public String getContentType(String variable) {
		String contentType = null;
		// This guard is needed because the map is null when the object was built non-verbose.
		if (contentTypes != null) {
			contentType = contentTypes.get(variable);
		}
		return contentType;
	}
	
	/**
	 * Return the flow instance ID
	 * @return String
	 */
	public String getFlowID() {
		return flowID;
	}
	
	/**
	 * Return the flow URI
	 * @return String
	 */
	public String getFlowUri() {
		return flowUri;
	}
}
