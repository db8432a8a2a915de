/*
 * Treats each child element of a composite activity as a nested activity by firing a parseActivity
 * event through SpliceParser.parserDispatcher. The nested parser shares the same reader and places
 * its activity under the composite's inner activity. Before the composite itself is added,
 * completeParsing processes data links on that inner activity.
 */
package zero.assemble.flow.splice.parser;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.activity.CompositeActivityDelegate;
import zero.assemble.flow.splice.SpliceActivity;
import zero.assemble.flow.splice.SpliceFlow;
import zero.core.events.EventEngine;

/**
 * Subclass to fire parsing event on CompositeActivity.
 */
public abstract class CompositeActivityParser extends ActivityParser {

	@Override
	protected void parseBody(SpliceFlow flow, SpliceActivity parent,
			QName activityQN, Activity current, XMLStreamReader reader)
			throws Exception {
		super.parseBody(flow, parent, activityQN, current, reader);
		//spawn a new event handler to fire the current composite activity's delegate, 
		// which should be added as a new parent
		Map<String,Object> map = new HashMap<>();
		map.put("flow", flow);
		// The cast requires the current activity to be a CompositeActivityDelegate; nested
		// activities attach to its inner activity, not to the delegate.
		map.put("parent", ((CompositeActivityDelegate)current).getInnerCompositeActivity());
		map.put("localName", reader.getLocalName());
		map.put("namespaceURI", reader.getNamespaceURI());
		map.put("reader", reader);
		// The map carries flow, parent, localName, namespaceURI and reader, the same names
		// onParseActivity reads under /event/.
		EventEngine.fire("parseActivity", map, SpliceParser.parserDispatcher);

	}

	@Override
	public void completeParsing(SpliceFlow flow, SpliceActivity parent,
			QName activityQN, Activity current, XMLStreamReader reader)
			throws ParserException {
		
		SpliceActivity spliceActivity = (SpliceActivity)((CompositeActivityDelegate)current).getInnerCompositeActivity();
		
		// Data links of the children are processed before super adds the composite to the flow.
		Utils.processDataLink(flow, spliceActivity);

		super.completeParsing(flow, parent, activityQN, current, reader);
	}

}
