/*
 * Builds an activity for an element described by metadata looked up by its QName. When the
 * metadata declares an event, the result is an EventHandlerActivity; otherwise it is an
 * ExtensionActivity. Each attribute becomes an attribute expression keyed by its local name,
 * except name and outputVariable.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.ActivitySupport;
import zero.assemble.flow.splice.EventHandlerActivity;
import zero.assemble.flow.splice.ExtensionActivity;
import zero.assemble.flow.splice.SpliceFlow;

public class ExtensionActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		Metadata metadata = null;

		metadata = MetadataHelper.getMetadata(activityQN);
		ActivitySupport activity = null;
		// Null metadata is accepted; the activity becomes an ExtensionActivity and setMetadata
		// receives null.
		if (metadata != null && metadata.getEvent() != null) {
			activity = new EventHandlerActivity(activityQN, name,
					metadata.getEvent());
		} else {
			activity = new ExtensionActivity(activityQN, name);
		}
		activity.setMetadata(metadata);
		int count = reader.getAttributeCount();
		for (int i = 0; i < count; i++) {
			String attrName = reader.getAttributeLocalName(i);
			String attrValue = reader.getAttributeValue(i);
			// These two attributes are handled separately, as the activity name and the output
			// variable.
			if (attrName.equals(Constants.ATTR_NAME)
					|| attrName.equals(Constants.ATTR_OUTPUT_VARIABLE))
				continue;

			Expression expr = ExpressionParserFactory.instance.getParser(flow).
					createAttributeExpression(attrValue);
			activity.addAttribute(attrName, expr);

		}
		String outputVariable = reader.getAttributeValue("",
				Constants.ATTR_OUTPUT_VARIABLE);
		// Only a missing attribute gets the default; an empty string is kept as given.
		if (outputVariable == null)
			outputVariable = Utils.getDefaultVariableName(name);

		activity.setOutputVariable(outputVariable);

		return activity;
	}

}
