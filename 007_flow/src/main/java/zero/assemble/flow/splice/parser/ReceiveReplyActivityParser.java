/*
 * Creates a ReceiveReplyActivity from a receive-reply element, taking url, view, outputUri and
 * outputVariable, plus the HTTP method from the local name. The redirect attribute is turned into
 * an attribute expression.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.ReceiveReplyActivity;
import zero.assemble.flow.splice.SpliceFlow;

public class ReceiveReplyActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		ReceiveReplyActivity rrActivity = new ReceiveReplyActivity(name);
		String url = reader.getAttributeValue("", Constants.ATTR_URL);
		String outputVariable = reader.getAttributeValue("", 
				Constants.ATTR_OUTPUT_VARIABLE);

		if (outputVariable == null)
			outputVariable = Utils.getDefaultVariableName(name);
		String view = reader.getAttributeValue("", Constants.ATTR_VIEW);
		String outputUri = reader.getAttributeValue("", Constants.ATTR_OUTPUT_URI);
		// Skips the first 13 characters, so receive-replyGET yields GET.
		String httpMethod = activityQN.getLocalPart().substring(
				"recieve-reply".length());
		String redirect = reader.getAttributeValue("", Constants.ATTR_REDIRECT);
		
		rrActivity.setHttpMethod(httpMethod);
		rrActivity.setOutputVariable(outputVariable);
		rrActivity.setUrl(url);
		rrActivity.setView(view);
		rrActivity.setOutputUri(outputUri);
		// A missing redirect reaches the Groovy parser as null and comes back as a null
		// expression; view and outputUri may also be null.
		rrActivity.setRedirect(ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(redirect));
		
		return rrActivity;
	}

}
