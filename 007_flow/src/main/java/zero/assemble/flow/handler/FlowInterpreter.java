/*
 * Interpreter that runs a flow file for a request, either starting a new instance or resuming one
 * named in the request path. The flow URI and trailing path come from the handler's instance data
 * when present; otherwise the URI is built from the request path and the file name. The trailing
 * path then decides between FlowManager's start and resume calls.
 */
package zero.assemble.flow.handler;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.logging.Logger;

import zero.assemble.flow.manager.FlowIdCreator;
import zero.assemble.flow.manager.FlowManager;
import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;

public class FlowInterpreter implements Interpreter
{

    private static final String CLASS_NAME = FlowInterpreter.class
            .getCanonicalName();

    private static final String MATCHED_PATH = GlobalContextURIs
            .getRelativeUri("/event", "/event/matchedPath");

    private static final String PATH_INFO = GlobalContextURIs.getRelativeUri(
            "/event", "/event/pathInfo");

    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            FlowInterpreter.class.getPackage().getName() + ".messages");

    public FlowInterpreter()
    {
    }

    /**
     * Run a flow.
     * <p>
     * Starts a new flow instance, or resumes an existing one when the request
     * path names a flow instance id.
     */
    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException,
            NoSuchMethodException
    {
        String flowID = null;
        String flowURI = null;
        String relativePath = null;
        Map<String, Object> instanceData = handlerInfo.instanceData;

        // handlerInfo.handler is taken as the flow file's path.
        File flowFile = new File(handlerInfo.handler);

        if (instanceData != null)
        {
            flowURI = (String) instanceData.get(MATCHED_PATH);
            relativePath = (String) instanceData.get(PATH_INFO);
        }
        else
        {
            flowURI = (String) GlobalContext.zget("/request/path");
            // Plain concatenation with no separator added, so a request path of "/a/" and a file
            // "b.flow" give "/a/b.flow".
            flowURI += flowFile.getName();
        }

        // Because "" ends only with the empty string, this block runs only for a non-empty
        // relative path.
        if (relativePath != null && !"".endsWith(relativePath))
        {
            String[] segments = relativePath.split("/");
            // The path must look like "/id/selector": the leading slash yields an empty first
            // segment, so "/abc/next" splits to {"", "abc", "next"}.
            if (segments.length != 3)
            {
                throw new FileNotFoundException(
                        "Illegal flow instance path in request URL "
                                + relativePath);
            }
            if (!FlowIdCreator.match(segments[1]))
            {
                throw new FileNotFoundException(
                        "Illegal flow instance id in request URL "
                                + relativePath);
            }

            flowID = segments[1];
            // The selector is stored under the same key that FlowURIs.REQUEST_FLOW_SELECTOR_URI
            // names.
            GlobalContext.zput("/request/flow/selector", segments[2]);
        }

        try
        {
            if (flowID == null)
            {
                FlowManager.instance.startFlowInstance(flowURI, flowFile);
            }
            else
            {
                FlowManager.instance.resumeFlowInstance(flowURI, flowID);
            }
        }
        catch (FileNotFoundException e)
        {
            throw e;
        }
        catch (NoSuchMethodException e)
        {
            throw e;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Declared exceptions and unchecked ones pass through unchanged; any other checked
            // exception is wrapped so it fits the method's throws clause.
            throw new RuntimeException(e);
        }
    }
}
