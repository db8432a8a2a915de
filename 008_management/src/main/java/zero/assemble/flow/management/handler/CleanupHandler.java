/*
 * Removes finished flow instances through FlowManager: with neither a flow-uri nor a flow-id
 * parameter it clears every completed instance and answers 204 with no body, otherwise it removes
 * the named instance and renders a confirmation template. Each removal is logged through the
 * package message bundle.
 */
package zero.assemble.flow.management.handler;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

/**
 * A handler to clean-up a finished flow instance(s)
 *
 */
public class CleanupHandler {
	
	/** Generated class name, only for logging purpose */
	private static final String CLASS_NAME = CleanupHandler.class.getCanonicalName();

	/** Logger variable to log format messages and errors */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			CleanupHandler.class.getPackage().getName() + ".messages");
	
	private static final int RESPONSE_STATUS_NO_CONTENT = 204;
	
	public void onPOST() throws FileNotFoundException {
		  String flowURI = (String) GlobalContext.zget("/request/params/flow-uri");
          String flowID  = (String) GlobalContext.zget("/request/params/flow-id");
          // Bulk cleanup needs both parameters absent; if only one is given, the single-instance
          // path runs with the other passed as null.
          if( flowURI == null && flowID == null ) {
        	  FlowManager.instance.cleanUpAllCompletedFlowInstances();
        	  logger.log(Level.INFO, "REMOVED_ALL_COMPLETED_INSTANCES");
              
              // No view is rendered here, matching the no-content status.
              GlobalContext.zput("/request/status", RESPONSE_STATUS_NO_CONTENT);
         
          } else {
        	  FlowManager.instance.cleanUpFlowInstance(flowURI, flowID);
        	  logger.log(Level.INFO, "REMOVED_COMPLETED_INSTANCE", new Object[]{flowURI, flowID});
              
              GlobalContext.zput("/request/view", "flowadmin/cleanup.gt");
              ViewEngine.render();
              
          }
		
	}

}
