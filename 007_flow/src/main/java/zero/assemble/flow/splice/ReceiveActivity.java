/*
 * Waits for a request that matches httpMethod and url, then stores the value extracted from it.
 * execute resumes at once if the request already matches, and otherwise registers the trigger with
 * the context and returns false. resume writes the value to outputVariable and to a variable named
 * after the activity, and records its content type as metadata of outputVariable.
 */
package zero.assemble.flow.splice;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.splice.trigger.RequestTrigger;
import zero.assemble.flow.util.RESTUtils;
import zero.core.context.GlobalContext;

public class ReceiveActivity extends Activity implements ActivityWithOutput {
	private String url;
	private String httpMethod;
	private String outputVariable;
	
	private static final long serialVersionUID = -4966467204943615321L;

	public ReceiveActivity (String name) {
		super(name);
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl (String url) {
		this.url = url;
	}
	
	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getOutputVariable() {
		return outputVariable;
	}

	public void setOutputVariable(String outputVariable) {
		this.outputVariable = outputVariable;
	}
	
    public boolean execute (FlowContext context) throws Exception {
		boolean result = false;
		Trigger trigger = new RequestTrigger(httpMethod, url);

		if (trigger.match(context)) {
			result = resume(context, trigger);
		} else {
			context.registerTrigger(this, trigger);
		}

		return result;
	}
    
    public boolean resume (FlowContext context, Trigger trigger) throws Exception {
		super.resume(context, trigger);
		
		InvocationResult result = RESTUtils.extractParamFromRequest();
		
		// outputVariable must be set before resume, since equals is called on it next.
		context.getVariableResolver().setVariable(outputVariable, result.getValue());
		// The value is also stored under the activity's own name, unless that name is already the
		// output variable.
		String defaultOutputVariable = getName();
		if (!outputVariable.equals(defaultOutputVariable)) {
			context.getVariableResolver().setVariable(defaultOutputVariable, result.getValue());
		}
		
		// Only outputVariable gets the content type metadata, not the name-based copy.
		String contentTypeUri = context.getVariableMetadataUri(outputVariable, "contentType");
		GlobalContext.zput(contentTypeUri, result.getContentType());
		
		return true;
	}
    
    public String getType() {
    	// For example, "POST" gives "receivePOST".
    	return "receive" + httpMethod;
    }
}
