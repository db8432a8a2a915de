/*
 * Maps the GET, POST, PUT and DELETE activities onto REST calls against the target attribute,
 * which URIUtils resolves to an absolute path. GET and DELETE send no headers or body. POST and
 * PUT build a Content-Type header from the event content type and send the first event input as
 * the payload. For these two, RESTUtils.generateBody gets the headers and returns a two-element
 * array holding the request URI and the body, which are what is actually sent.
 */
package zero.assemble.flow.activity.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class RESTHandler {

    /**
     * Builds the Content-Type header from the event content type, defaulting to JSON.
     */
    private static Map<String, List<Object>> generateHeaders() {
        Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
        final String reqContentType = (String) GlobalContext.zget(ActivityURIs.EVENT_CONTENT_TYPE);
        List<Object> contentType = new ArrayList<Object>();
        // Each header value is a list; for example, a null event content type yields
        // {Content-Type=[application/json]}.
        if (reqContentType != null) {
            contentType.add(reqContentType);
        } else {
            contentType.add("application/json");
        }
        headers.put("Content-Type", contentType);
        return headers;
    }

    public void onGETActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        String fullTarget = URIUtils.generateAbsolutePath(target);
        // Result handling is left to invokeByActivity; this method stores nothing itself.
        RESTUtils.invokeByActivity(Connection.Operation.GET, fullTarget, null, null);
    }

    @SuppressWarnings("unchecked")
    public void onPOSTActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        Map<String, List<Object>> headers = generateHeaders();
        List<Object> contentList = (List<Object>) GlobalContext.zget(ActivityURIs.EVENT_INPUTS);
        String fullTarget = URIUtils.generateAbsolutePath(target);
        // Only the first input is sent, and the request goes to body[0] rather than to fullTarget.
        Object[] body = RESTUtils.generateBody(fullTarget, headers, contentList.get(0));
        RESTUtils.invokeByActivity(Connection.Operation.POST, (String) body[0], headers,
                body[1]);
    }

    @SuppressWarnings("unchecked")
    public void onPUTActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        Map<String, List<Object>> headers = generateHeaders();
        List<Object> contentList = (List<Object>) GlobalContext.zget(ActivityURIs.EVENT_INPUTS);
        String fullTarget = URIUtils.generateAbsolutePath(target);
        // Uses the same steps as POST, but with the PUT operation.
        Object[] body = RESTUtils.generateBody(fullTarget, headers, contentList.get(0));
        RESTUtils.invokeByActivity(Connection.Operation.PUT, (String) body[0], headers,
                body[1]);
    }

    public void onDELETEActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        String fullTarget = URIUtils.generateAbsolutePath(target);
        RESTUtils.invokeByActivity(Connection.Operation.DELETE, fullTarget, null, null);
    }

}
