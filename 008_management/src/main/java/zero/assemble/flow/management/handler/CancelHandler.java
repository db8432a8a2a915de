package zero.assemble.flow.management.handler;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * A handler to cancel suspended flow instances
 *
 */
public class CancelHandler {
	
	/** Generated class name, only for logging purpose */
	private static final String CLASS_NAME = CancelHandler.class.getCanonicalName();

	/** Logger variable to log format messages and errors */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			CancelHandler.class.getPackage().getName() + ".messages");
	
	/**
	 * Both parameters are passed on as given, either may be null. The log entry is written only
	 * after cancelFlowInstance returns, so a thrown failure logs nothing and renders no view.
	 */
	public void onPOST() throws FileNotFoundException {
		  String flowURI = (String) GlobalContext.zget("/request/params/flow-uri");
          String flowID  = (String) GlobalContext.zget("/request/params/flow-id");
		
          FlowManager.instance.cancelFlowInstance(flowURI, flowID);
          logger.log(Level.INFO, "CANCEL_SUSPENDED_INSTANCE", new Object[]{flowURI, flowID});
          
          GlobalContext.zput("/request/view", "flowadmin/cancel.gt");
          ViewEngine.render();
          
	}

}
