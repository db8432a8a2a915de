/*
 * Builds an AssignActivity and turns each copy child into a copy rule: its to and from strings
 * plus an assignment expression from Utils.getAssignExpression.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.activity.AssignActivity;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;

public class AssignActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		return new AssignActivity(name);
	}

	@Override
	protected void parseBody(SpliceFlow flow, SpliceActivity parent, QName activityQN,
			Activity current, XMLStreamReader reader) throws Exception {
		super.parseBody(flow, parent, activityQN, current, reader);
		// Other child elements are not consumed here, so the base loop goes on reading into them.
		if (reader.getName().equals(Constants.QN_COPY)) {
			processCopy(flow, (AssignActivity) current, reader);
		}
	}

	/**
	 * <copy from="" to=""/>
	 */
	private static void processCopy(SpliceFlow flow, AssignActivity assign,
			XMLStreamReader reader) throws Exception {
		Utils.validateCopy(reader, assign);
		String from = reader.getAttributeValue("", Constants.ATTR_FROM);
		String to = reader.getAttributeValue("", Constants.ATTR_TO);
		// Both attributes are read first, because attribute access is only valid while the reader
		// is on the start tag.
		Utils.toEndElement(reader, Constants.QN_COPY);
		Expression copyExpr = Utils.getAssignExpression(flow, from, to);
		assign.addCopy(to, from, copyExpr);
	}
}
