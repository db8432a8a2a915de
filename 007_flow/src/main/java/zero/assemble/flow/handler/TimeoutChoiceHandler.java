/*
 * Resumes a suspended flow instance when a pick event arrives, passing the event's flow URI and
 * flow ID to FlowManager, which normalises the URI and waits while the instance is still
 * executing.
 */
package zero.assemble.flow.handler;

import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;

public class TimeoutChoiceHandler {
	private static final String CLASS_NAME = TimeoutChoiceHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, TimeoutChoiceHandler.class.getPackage().getName() + ".messages");
	
	public void onPick() throws Exception {
		String flowURI = (String) GlobalContext.zget("/event/flowUri");
		String flowID = (String)GlobalContext.zget("/event/flowid");
		FlowManager.instance.resumeFlowInstance(flowURI, flowID);
	}

}
