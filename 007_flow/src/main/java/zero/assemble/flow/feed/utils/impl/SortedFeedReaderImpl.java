/*
 * Reorders a feed's entries. As events are pulled, each run of Entry events is collected and the
 * raw events after each Entry are skipped. When the feed's end element arrives, the collected
 * entries are sorted with the comparator, and their events are pushed onto the CachedEventReader
 * buffer ahead of that end tag. Other events pass through one per read() call. close and
 * getProperty go straight to the parent reader.
 */
package zero.assemble.flow.feed.utils.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.CachedEventReader;
import zero.assemble.flow.feed.utils.FeedConstants;

/*
 * (non-java-doc)
 * 
 * @see zero.assemble.flow.feed.utils.CachedEventReader
 */
public class SortedFeedReaderImpl extends CachedEventReader {

	private Comparator<Entry> comparator;
	private XMLEventReader parent;

	public SortedFeedReaderImpl(XMLEventReader eventReader,
			Comparator<Entry> comparator) {
		this.parent = eventReader;
		this.comparator = comparator;
	}

	protected XMLEventReader getParent() {
		return parent;
	}

	/**
	 * Accumulates entries across read() calls and is never cleared, so one instance sorts one
	 * feed.
	 */
	private List<Entry> entries = new ArrayList<Entry>();

	@Override
	protected void read() throws XMLStreamException {
		if (parent.hasNext()) {
			XMLEvent event = parent.nextEvent();
			while (event instanceof Entry) {
				entries.add((Entry) event);
				// skip the underlying events of the entry already collected
				int level = 1;
				while (getParent().hasNext()) {
					XMLEvent e = getParent().nextEvent();

					if (e.isStartElement()) {
						level++;
					}
					if (e.isEndElement()) {
						level--;
						if (level == 0) {
							break;
						}
					}

				}
				// If the next event is another Entry, the loop collects it too. This step expects
				// each entry to be followed by at least one more event, such as the feed end tag.
				event = parent.nextEvent();
			}
			// Only the feed's end element triggers sorting. If a non-entry event comes between
			// entries, it is pushed at once, and every entry collected so far is emitted later, in
			// sorted order, just before the end tag.
			if (event.isEndElement()
					&& event.asEndElement().getName()
							.equals(FeedConstants.ATOM10_FEED_QN)) {
				Collections.sort(entries, comparator);
				for (Entry entry : entries) {
					push(entry.getXMLEvents());
				}
			}
			// The triggering event, whether the end tag or a non-entry event, is pushed after any
			// sorted entries, so it keeps its place at the end.
			push(event);
		}
	}

	public void close() throws XMLStreamException {
		getParent().close();
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return getParent().getProperty(name);
	}
}
