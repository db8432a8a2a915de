/*
 * Receives a request and replies to it in one activity. It reuses ReplyActivity's execute, so the
 * trigger comes from the inherited httpMethod and url. resume first stores the request value as
 * ReceiveActivity does, then hands over to ReplyActivity.resume to render the response.
 */
package zero.assemble.flow.splice;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.util.RESTUtils;
import zero.core.context.GlobalContext;

public class ReceiveReplyActivity extends ReplyActivity implements ActivityWithOutput {
	private static final long serialVersionUID = -1854170555894326730L;
	
	private String outputVariable;
	
	public ReceiveReplyActivity (String name) {
		super(name);
	}
	
	public String getOutputVariable() {
		return outputVariable;
	}

	public void setOutputVariable(String outputVariable) {
		this.outputVariable = outputVariable;
	}
	
	public boolean resume (FlowContext context, Trigger trigger) throws Exception {
		InvocationResult result = RESTUtils.extractParamFromRequest();
		
		context.getVariableResolver().setVariable(outputVariable, result.getValue());
		String defaultOutputVariable = getName();
		// The name-based copy is skipped when the activity name equals outputVariable.
		if (!outputVariable.equals(defaultOutputVariable)) {
			context.getVariableResolver().setVariable(defaultOutputVariable, result.getValue());
		}
		
		String contentTypeUri = context.getVariableMetadataUri(outputVariable, "contentType");
		GlobalContext.zput(contentTypeUri, result.getContentType());
	    
	    // Variables are set before the reply runs, so its input or redirect expressions can read
	    // the received value. The reply's result is returned.
	    return super.resume(context, trigger);
	}
	
	public String getType() {
    	return "receive-reply" + getHttpMethod();
    } 
}
