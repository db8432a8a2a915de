/*
 * Decides, for a filtering reader, which events to keep, dropping every entry that acceptEntry
 * rejects. An Entry event stands for the entry's start tag. Its verdict is stored in accepted, and
 * level counts open elements from there, so every event up to and including the entry's closing
 * tag gets the same verdict. Events outside any entry are always kept.
 */
package zero.assemble.flow.feed.utils;

import javax.xml.stream.EventFilter;
import javax.xml.stream.events.XMLEvent;

import zero.assemble.flow.feed.events.Entry;

public abstract class EntryFilter implements EventFilter {

    private XMLEvent lastEvent = null;
    private boolean lastResult = false;
    private boolean accepted = false;
    private int level = 0;

    public abstract boolean acceptEntry(Entry entry);

    public boolean accept(XMLEvent event) {
        boolean result = true;

        // Same event can be asked many times,
        // we use previously evaluated results:
        if (event != lastEvent) {
            if (event instanceof Entry) {
                result = acceptEntry((Entry) event);
                accepted = result;
                // The Entry event opens level 1, so the entry's end tag brings level back to 0.
                // For Entry, <title>, text, </title>, </entry> the levels go 1, 2, 2, 1, 0.
                level++;
            } else {
                if (level > 0) {
                    // Read before level changes, so the entry's closing end tag still gets the
                    // entry's verdict.
                    result = accepted;
                    if (event.isStartElement()) {
                        level++;
                    } else if (event.isEndElement()) {
                        level--;
                    }
                } else {
                    result = true;
                }
            }
            // Compared by identity, so asking again about the same event object, e.g. after a
            // peek, returns the cached answer without moving level.
            lastEvent = event;
            lastResult = result;
        } else {
            result = lastResult;
        }
        return result;
    }
}
