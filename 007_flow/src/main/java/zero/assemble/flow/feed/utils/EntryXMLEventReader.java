/*
 * Turns each Atom 1.0 entry start tag from the parent into an Entry event built from the whole
 * entry, followed by the entry's own events. Each read() takes one event from the parent. On an
 * entry start it reads ahead to the matching end tag, so the whole entry is in memory before any
 * of its events are returned. Other events pass through one at a time, and an exhausted parent
 * leaves nothing pushed, which ends the stream.
 */
package zero.assemble.flow.feed.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import zero.assemble.flow.feed.events.Entry;

/**
 * EntryXMLEventReader for Streaming
 *
 */
public class EntryXMLEventReader extends CachedEventReaderDelegate {

    public EntryXMLEventReader(XMLEventReader parent) {
        super(parent);
    }

    @Override
    public void read() throws XMLStreamException {
        if (getParent().hasNext()) {
            XMLEvent event = getParent().nextEvent();
            // An event that already is an Entry is passed through, so it is not wrapped again.
            if (event.isStartElement() && !(event instanceof Entry) && FeedConstants.ATOM10_ENTRY_QN.equals(event.asStartElement().getName())) {
                List<XMLEvent> eventList = readEventList(event);
                push(new Entry(eventList));
                // The Entry event replaces the start element,
                // so the nested events start at index 1:
                for (int i = 1; i < eventList.size(); i++) {
                    push(eventList.get(i));
                }
            } else {
                push(event);
            }
        }
    }

    /**
     * Returns the start tag followed by everything up to and including its matching end tag,
     * tracked by depth. For example, <entry><title>t</title></entry> runs depth 1, 2, 2, 1, 0 and
     * stops at </entry>. If the parent ends first, the list holds what was read. Nested entry
     * start tags are kept as plain events, not wrapped.
     */
    private List<XMLEvent> readEventList(XMLEvent event) throws XMLStreamException {
        List<XMLEvent> eventList = new ArrayList<XMLEvent>(32);
        eventList.add(event); // store start of entry!

        int level = 1;
        while (getParent().hasNext()) {
            XMLEvent e = getParent().nextEvent();
            eventList.add(e);
            if (e.isStartElement()) {
                level++;
            }
            if (e.isEndElement() && --level == 0) {
                break;
            }
        }
        return eventList;
    }
}
