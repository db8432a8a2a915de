package zero.assemble.flow.webui;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.util.RenderUtils;

/**
 * Special trigger to respond for HTTP request. Different from RequestTrigger,
 * this one has logic to prevent duplicated request handling.
 *
 */
public class WebUITrigger extends RequestTrigger {

	private static final long serialVersionUID = 7123525760344069281L;

	public WebUITrigger(String uri) {
		super(uri);
	}

	public boolean match(FlowContext ctx) {
		boolean result = super.match(ctx);
		// Even when the URI matches, a request already rendered in this thread is not handled
		// again. This keeps a resumed activity from firing twice in one request.
		return result && !RenderUtils.isRequestRendered();//Not rendered by current thread.
	}
}
