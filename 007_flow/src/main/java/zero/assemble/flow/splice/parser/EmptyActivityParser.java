/*
 * Creates an EmptyActivity; it adds no body parsing, so control and input children are handled by
 * the base class and other children are passed over.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.core.activity.EmptyActivity;
import zero.assemble.flow.splice.SpliceFlow;

public class EmptyActivityParser extends ActivityParser {

	@Override
	public Activity newActivity(SpliceFlow flow, QName activityQN,
			String name, XMLStreamReader reader) {
		return new EmptyActivity(name);
	}

}
