/*
 * Builds a WebUIActivity from its element. Metadata for the element's qualified name is attached
 * when found, and the assignTo, title and view attributes each become attribute expressions from
 * the flow's expression parser. The output variable defaults to the activity's own name.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.SpliceFlow;
import zero.assemble.flow.webui.WebUIActivity;

/**
 * @see zero.assemble.flow.webui.WebUIActivity
 */
public class WebUIActivityParser extends ActivityParser {
	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
		final WebUIActivity activity = new WebUIActivity(name);
		Metadata metadata = MetadataHelper.getMetadata(activityQN);
		if(metadata != null){
			activity.setMetadata(metadata);
		}
		String assignToValue = reader.getAttributeValue("", "assignTo");
		String viewValue = reader.getAttributeValue("", "view");
		String titleValue = reader.getAttributeValue("", "title");
        String outputVariable = reader.getAttributeValue("", "outputVariable");
        // Without outputVariable the result is stored under the activity name, so an activity
        // named review writes to review.
        if(outputVariable == null){
        	outputVariable = Utils.getDefaultVariableName(name);
        }
        // Each of the three attributes is turned into an expression whether or not it was present
        // on the element.
        Expression assignTo = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(assignToValue);
        activity.addAttribute("assignTo", assignTo);
        Expression title = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(titleValue);
        activity.addAttribute("title", title);
        Expression view = ExpressionParserFactory.instance.getParser(flow).createAttributeExpression(viewValue);
        activity.addAttribute("view", view);
        activity.setOutputVariable(outputVariable);
		return activity;
	}

	
}
