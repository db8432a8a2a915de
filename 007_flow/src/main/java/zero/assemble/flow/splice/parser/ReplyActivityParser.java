/*
 * Builds a ReplyActivity from a reply element. The url, view and outputUri attributes are copied
 * as plain strings, and redirect is turned into an expression through the flow's expression
 * parser.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.ReplyActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * @see ReplyActivity
 */
public class ReplyActivityParser extends ActivityParser{
	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		ReplyActivity reply = new ReplyActivity(name);
		String url = reader.getAttributeValue("", "url");
		reply.setUrl(url);
		// The HTTP method is whatever follows the "reply" prefix of the element's local name, so
		// an element named replyPost yields "Post".
		String httpMethod = activityQN.getLocalPart().substring("reply".length());
		reply.setHttpMethod(httpMethod);
		String view = reader.getAttributeValue("", "view");
		reply.setView(view);
		String outputUri = reader.getAttributeValue("", "outputUri");
		reply.setOutputUri(outputUri);
		String redirect = reader.getAttributeValue("", "redirect");
		reply.setRedirect(ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(redirect));
		return reply;
	}

}
