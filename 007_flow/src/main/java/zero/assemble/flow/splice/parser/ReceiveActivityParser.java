/*
 * Creates a ReceiveActivity from a receive element, taking its url, its outputVariable (with a
 * default when absent) and the HTTP method from the element's local name.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.ReceiveActivity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * Parse activity: GET PUT POST DELETE <receive url="/" outputVariable=""> HTTP
 * </receive>
 */
public class ReceiveActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		ReceiveActivity receive = new ReceiveActivity(name);
		String url = reader.getAttributeValue("", Constants.ATTR_URL);
		String outputVariable = reader.getAttributeValue("", 
				Constants.ATTR_OUTPUT_VARIABLE);
		if (outputVariable == null)
			outputVariable = Utils.getDefaultVariableName(name);

		// Skips the first 7 characters; for receivePOST this yields POST, and a local name shorter
		// than 7 characters makes substring throw.
		String httpMethod = activityQN.getLocalPart().substring(
				"recieve".length());

		receive.setUrl(url);
		receive.setHttpMethod(httpMethod);
		receive.setOutputVariable(outputVariable);

		return receive;

	}

}
