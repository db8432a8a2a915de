/*
 * Base for readers that produce events in batches. A subclass's read() pushes zero or more events
 * onto a FIFO queue, and nextEvent, peek and hasNext drain it. read() is called only when the
 * queue is empty, and a call that pushes nothing marks the end of the stream. currentEvent holds
 * the last event returned by nextEvent, which getElementText depends on. The static nextTag lets
 * other readers skip to a tag through their own nextEvent.
 */
package zero.assemble.flow.feed.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.XMLEvent;

public abstract class CachedEventReader implements XMLEventReader {

    /**
     * Set by peek once a read leaves the queue empty; hasNext reports its inverse.
     */
    private boolean eof = false;
    private Queue<XMLEvent> nextEvents = new LinkedList<XMLEvent>();
    private XMLEvent currentEvent;

    public Object next() {
        try {
            return nextEvent();
        } catch (XMLStreamException ex) {
            // Wrapped unchecked because Iterator.next cannot throw checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    public XMLEvent nextEvent() throws XMLStreamException {
        if (nextEvents.isEmpty()) {
            read();
        }
        // Still empty after read means the subclass had nothing more to push.
        if (nextEvents.isEmpty()) {
            throw new NoSuchElementException();
        }
        currentEvent = nextEvents.poll();
        return currentEvent;
    }

    public boolean hasNext() {
        try {
            if (nextEvents.isEmpty()) {
                // peek triggers a read and sets eof if nothing arrives; with events already
                // queued, eof is not rechecked.
                peek();
            }
            return !eof;
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null at the end instead of throwing, and leaves the event queued for nextEvent.
     */
    public XMLEvent peek() throws XMLStreamException {
        if (nextEvents.isEmpty()) {
            read();
        }
        XMLEvent result = nextEvents.peek();
        if (result == null) {
            eof = true;
        }
        return result;
    }

    public String getElementText() throws XMLStreamException {
        // currentEvent is set only by nextEvent, so the start tag must be the last event taken
        // through nextEvent.
        if (!currentEvent.isStartElement()) {
            throw new XMLStreamException("Invalid operation in getElementText(): the current event is not START_ELEMENT!");
        }

        // Collects text up to the element's end tag. A nested start element or any unlisted event
        // ends with an exception, so only text-only elements are accepted.
        StringBuilder builder = new StringBuilder();
        while (true) {
            XMLEvent event = nextEvent();

            int eventType = event.getEventType();

            if (eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA || eventType == XMLStreamConstants.SPACE) {
                builder.append(event.asCharacters().getData());
            } else if (eventType == XMLStreamConstants.ENTITY_REFERENCE) {
                // An entity reference adds its declared replacement text; without a declaration or
                // replacement text it adds nothing.
                EntityDeclaration declaration = ((EntityReference) event).getDeclaration();

                if (declaration != null) {
                    String replacementText = declaration.getReplacementText();
                    if (replacementText != null) {
                        // !! assuming nothing else needs to be expanded
                        // in replacementText
                        builder.append(replacementText);
                    }
                }
            } else if (eventType == XMLStreamConstants.COMMENT || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION) {
                continue;
            } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                return builder.toString();
            } else {
                throw new XMLStreamException("Unsupported event in getElementText()!");
            }
        }
    }

    public XMLEvent nextTag() throws XMLStreamException {
        return nextTag(this);
    }

    /**
     * nextTag for any reader, read through its nextEvent so that queued or peeked events come first.
     */
    static XMLEvent nextTag(XMLEventReader reader) throws XMLStreamException {
        // Returns the next start or end tag, skipping comments, processing instructions, ignorable
        // space and whitespace-only text. For example, "\n  " before a tag is skipped, while "abc"
        // throws.
        while (true) {
            XMLEvent event = reader.nextEvent();
            if (event.isStartElement() || event.isEndElement()) {
                return event;
            }
            int eventType = event.getEventType();
            if (eventType == XMLStreamConstants.COMMENT || eventType == XMLStreamConstants.SPACE || eventType == XMLStreamConstants.PROCESSING_INSTRUCTION
                    || ((eventType == XMLStreamConstants.CHARACTERS || eventType == XMLStreamConstants.CDATA) && event.asCharacters().isWhiteSpace())) {
                continue;
            } else {
                throw new XMLStreamException("Unsupported event in nextTag()!");
            }
        }
    }

    /**
     * Subclasses push the next events here; pushing nothing signals the end.
     */
    protected abstract void read() throws XMLStreamException;

    protected void push(XMLEvent event) {
        nextEvents.add(event);
    }

    /**
     * Appended in list order after anything already queued.
     */
    protected void push(List<XMLEvent> events) {
        nextEvents.addAll(events);
    }
}
