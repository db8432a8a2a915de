/*
 * Removes a finished flow instance when a cleanup event arrives. It reads the flow URI, instance
 * id and state that the event placed in the global context, and passes the URI and id to
 * FlowManager.
 */
package zero.assemble.flow.handler;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowState;
import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;

public class FlowCleanupHandler
{

    private static final String CLASS_NAME = FlowCleanupHandler.class
            .getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            FlowCleanupHandler.class.getPackage().getName() + ".messages");

    public FlowCleanupHandler()
    {
    }

    public void onCleanup()
    {
        String flowURI = (String) GlobalContext.zget("/event/flowUri");
        String flowID = (String) GlobalContext.zget("/event/flowid");
        String flowState = (String) GlobalContext.zget("/event/flow-state");
        try
        {
            // Only COMPLETED, FAILED and CANCELED instances are removed, and any other state is
            // left in place with a warning. A state name that is not a FlowState constant makes
            // valueOf throw IllegalArgumentException, which is not caught here.
            switch (FlowState.valueOf(flowState))
            {
            case COMPLETED:
            case FAILED:
            case CANCELED:
                FlowManager.instance.cleanUpFlowInstance(flowURI, flowID);
                break;
            default:
                logger.log(Level.WARNING, "CANNOT_DELETE_FLOW",
                        new Object[]
                        { flowURI, flowID, flowState });
            }
        }
        catch (FileNotFoundException fe)
        {
            // An instance that is already gone is logged at FINE and treated as done.
            logger.log(Level.FINE, "FLOW_NOT_FOUND", new Object[]
            { flowURI, flowID });
        }
        // Logged on every path that reaches here, including the warning path.
        logger.log(Level.FINE, "CLEAN_UP_FLOW", new Object[]
        { flowURI, flowID });
    }
}
