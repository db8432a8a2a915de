/*
 * Gives CachedEventReader a fixed source reader: subclasses pull from getParent in read(), and
 * close and getProperty go straight to that source.
 */
package zero.assemble.flow.feed.utils;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

public abstract class CachedEventReaderDelegate extends CachedEventReader {

    private XMLEventReader parent;

    public CachedEventReaderDelegate(XMLEventReader parent) {
        this.parent = parent;
    }

    public XMLEventReader getParent() {
        return parent;
    }

    public void close() throws XMLStreamException {
        parent.close();
    }

    public Object getProperty(String s) throws IllegalArgumentException {
        return parent.getProperty(s);
    }
}
