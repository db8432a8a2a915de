/*
 * Rejects an activity element the runtime cannot run: creating it always throws ParserException
 * naming the element, for example "foo activity currently not supported in the runtime".
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.splice.SpliceFlow;

/**
 * Parser for activities that are not supported in the runtime.
 */
public class UnsupportedActivityParser extends ActivityParser {

    @Override
    public Activity newActivity(SpliceFlow flow, QName activityQN, String name, XMLStreamReader reader) {
        throw new ParserException(activityQN.getLocalPart() + " activity currently not supported in the runtime");
    }
}
