/*
 * Runs an action activity by reading the target, operation, content type and input list from the
 * global context and passing them to JavaUtils.doInvoke. The result value and its content type are
 * then written back to the event result keys.
 */
package zero.assemble.flow.activity.handler;

import java.util.List;

import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.util.JavaUtils;
import zero.core.context.GlobalContext;

/**
 * 
 * Handle the action activity.
 * 
 */

public class ActionHandler {

    public void onActionActivity() throws Exception {
        InvocationResult result = JavaUtils.doInvoke(
                (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET),
                (String) GlobalContext.zget("/event/attributes#operation"),
                (String) GlobalContext.zget(ActivityURIs.EVENT_CONTENT_TYPE),
                (List<Object>) GlobalContext.zget(ActivityURIs.EVENT_INPUTS));
        GlobalContext.zput(ActivityURIs.EVENT_RESULT, result.getValue());

        String contentType = result.getContentType();
        // When the invocation gives no content type, the configured /config/defaultContentType is
        // used; if that is also unset, null is stored.
        if (contentType == null) {
            contentType = (String) GlobalContext.zget("/config/defaultContentType");
        }
        GlobalContext.zput(ActivityURIs.EVENT_RESULT_CONTENT_TYPE, contentType);
    }

}
