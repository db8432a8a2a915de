/*
 * Runs the invoke activity by reading the service and format attributes and the input map from the
 * global context and passing them to RESTUtils.invokeService. The result value and content type
 * are stored under the event result keys.
 */
package zero.assemble.flow.activity.handler;

import java.util.Map;

import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.util.RESTUtils;
import zero.core.context.GlobalContext;

public class InvokeHandler {
    /**
     * Handle the invoke activity.
     */
    @SuppressWarnings("unchecked")
    public void onInvokeActivity() throws Exception {
        String serviceName = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES
                + "#" + "service");
        String format = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES
                + "#" + "format");
        Map<String, Object> inputs = (Map<String, Object>) GlobalContext
                .zget(ActivityURIs.EVENT_INPUT_MAP);
        InvocationResult result = RESTUtils.invokeService(serviceName, inputs, format);
        GlobalContext.zput(ActivityURIs.EVENT_RESULT, result.getValue());
        // Unlike ActionHandler, a null content type is stored as is, with no configured default.
        GlobalContext.zput(ActivityURIs.EVENT_RESULT_CONTENT_TYPE, result.getContentType());
    }

}
