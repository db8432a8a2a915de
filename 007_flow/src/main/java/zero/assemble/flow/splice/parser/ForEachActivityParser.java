/*
 * Creates a ForEachActivity whose nested children are parsed through CompositeActivityParser.
 * itemName is set only when the attribute is present and non-empty.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.ForEachActivity;
import zero.assemble.flow.splice.SpliceFlow;

public class ForEachActivityParser extends CompositeActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		ForEachActivity foreachActivity = new ForEachActivity(name);
		String itemName = reader.getAttributeValue("", Constants.ATTR_ITEMNAME);
		if (itemName != null && !itemName.equals("")) {
			foreachActivity.setItemName(itemName);
		}
		return foreachActivity;
	}

}
