/*
 * Sends the HTTP response once a request matching httpMethod and url arrives. execute either
 * resumes at once or registers the trigger with the context. resume marks the request as rendered,
 * so a second reply throws. It then takes one of two paths. With redirect set, it writes a 302 or
 * 303 status and an absolute Location. Otherwise it evaluates at most one input and renders it
 * with view to outputUri.
 */
package zero.assemble.flow.splice;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.util.RenderUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.context.GlobalContext;

public class ReplyActivity extends Activity implements ActivityWithInput {
	private static final long serialVersionUID = 5645734424223450245L;
	
	private static final String CLASS_NAME = ReplyActivity.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ReplyActivity.class.getPackage().getName() + ".messages");
		    
    private String url;
    private String httpMethod;
    private String view;
    private String outputUri;
    /**
     * An expression that must evaluate to the redirect URL string; when set, it replaces
     * rendering.
     */
    private Object redirect;
	
	public ReplyActivity (String name) {
		super (name);
	}

	/**
	 * At most one input is allowed when rendering; with a redirect, any inputs are ignored.
	 */
	private List<Input> inputs = new ArrayList<Input>();
	public List<Input> getInputs () {
		return inputs;
	}

	public void addInput (Input input) {
		inputs.add(input);
	}
	
	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public String getOutputUri() {
		return outputUri;
	}
	
	public void setOutputUri (String resultUri) {
		this.outputUri = resultUri;
	}
	
	public Object getRedirect() {
		return redirect;
	}
	
	public void setRedirect (Object redirect) {
		this.redirect = redirect;
	}
	
	/* (non-Javadoc)
	 * @see zero.assemble.flow.core.Activity#getType()
	 */
	@Override
	public String getType() {
		// For example, "GET" gives "replyGET".
		return "reply" + getHttpMethod();
	}

	@Override
	public boolean execute(FlowContext context) throws Exception {
		boolean result = false;
		
		Trigger trigger = new RequestTrigger(httpMethod, url);
		
		if (trigger.match(context)) {
			result = resume(context, trigger);
		} else {
		    context.registerTrigger(this, trigger);
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see zero.assemble.flow.core.Activity#resume(zero.assemble.flow.core.FlowContext, zero.assemble.flow.core.Trigger)
	 */
	@Override
	public boolean resume(FlowContext context, Trigger trigger) throws Exception {
		// The rendered flag is set before super.resume, so a second reply is refused even if later
		// steps fail.
		if (RenderUtils.isRequestRendered()) {
			throw new RuntimeException("Duplicated reply activity in flow");
		} else {
			RenderUtils.setRequestRendered();
		}
		
		super.resume(context, trigger);
		
		if (redirect != null) {
			if (inputs.size() > 0) {
				logger.log(Level.WARNING, "INPUT_IGNORED", getName());
			}
			
			// The evaluated value is cast to String, so a redirect expression giving another type
			// throws ClassCastException.
			String redirectURL = (String) ExpressionHelper.eval(context.getVariableResolver(), redirect);
			
			// 302 Found for GET, 303 See Other otherwise
			int status = httpMethod.equals("GET") ? 302 : 303;
			GlobalContext.zput("/request/status", status);
			// Location is made absolute from the evaluated URL.
			GlobalContext.zput("/request/headers/out/Location", URIUtils.generateAbsolutePath(redirectURL));
		} else {
			if (inputs.size() > 1) {
				throw new IllegalArgumentException("Not support more than one inputs!");
			} 
			
			// For example, flow location "/flows/order" with url "done" gives "/flows/order/done";
			// a null url gives "/flows/order/".
			GlobalContext.zput("/request/headers/out/Location", context.getFlowLocation() + "/" + (getUrl() != null ? getUrl() : ""));
			
			InvocationResult result = null;
			// With no inputs, result stays null and render is still called with it.
			if (inputs.size() == 1) {
				Input input = inputs.get(0);
				result = ActivitySupport.evaluateInput(context, getName(), input);
			}
			
			RenderUtils.render(result, view, outputUri);
		}
		
		return true;
    }
}
