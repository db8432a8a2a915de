/*
 * Merges several Atom feed event streams into one feed by handing events to the inherited cache
 * through push. The constructor first reads each input only up to its root start element,
 * collecting namespace declarations, and then queues a synthetic feed header: start document, a
 * feed element carrying the merged namespaces, title, subtitle, self link, optional id, updated
 * time and generator. After that, read() refills the cache one entry or category subtree at a
 * time, taking turns across the inputs. The list of readers and the iterator over it are shared
 * state: inputs are removed and closed through that iterator when they fail or run out. Once none
 * remain, the closing feed and document events are queued.
 */
package zero.assemble.flow.feed.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import zero.assemble.flow.feed.events.DateTime;
import zero.assemble.flow.stream.utils.StAXUtils;

/**
 * Provides a cached event reader which aggregates a number of {@link javax.xml.stream.XMLEventReader XMLEventReaders}
 * containing valid ATOM feeds.
 */
public class FeedAggregateReader extends CachedEventReader {

    private final static String CLASS_NAME = FeedAggregateReader.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, FeedAggregateReader.class.getPackage().getName()+ ".messages");

    /**
     * Single factory used for every event this class builds, both the shared header events below
     * and the per-instance ones.
     */
    private static XMLEventFactory eventFactory = StAXUtils.instance.getEventFactory();

    /**
     * Holds only the uri and version attributes of the generator element; its iterator is read
     * once in the static block.
     */
    private static List<Attribute> generatorAttrs = new ArrayList<Attribute>();

    private static StartDocument startDocument;

    private static StartElement tiltleStartElement;

    private static EndElement tiltleEndElement;

    private static StartElement subtitleStartElement;

    private static EndElement subtitleEndElement;

    private static StartElement updatedStartElement;

    private static EndElement updatedEndElement;

    private static StartElement publishedStartElement;

    private static EndElement publishedEndElement;

    private static StartElement generatorStartElement;

    private static EndElement generatorEndElement;

    private static EndElement idEndElement;

    private static StartElement idStartElement;

    private static EndElement endFeed;

    private static EndDocument endDocument;

    private static EndElement linkEndElement;

    static {
        // The static header events are built once per class load and pushed by every instance
        // instead of being rebuilt for each one.
        generatorAttrs.add(eventFactory.createAttribute("uri", "http://www.projectzero.org/"));
        generatorAttrs.add(eventFactory.createAttribute("version", "1.0"));

        startDocument = eventFactory.createStartDocument("utf-8");
        tiltleStartElement = eventFactory.createStartElement(FeedConstants.ATOM10_TITLE_QN, null, null);
        tiltleEndElement = eventFactory.createEndElement(FeedConstants.ATOM10_TITLE_QN, null);
        subtitleStartElement = eventFactory.createStartElement(FeedConstants.ATOM10_SUBTITLE_QN, null, null);
        subtitleEndElement = eventFactory.createEndElement(FeedConstants.ATOM10_SUBTITLE_QN, null);
        updatedStartElement = eventFactory.createStartElement(FeedConstants.ATOM10_UPDATED_QN, null, null);
        updatedEndElement = eventFactory.createEndElement(FeedConstants.ATOM10_UPDATED_QN, null);
        publishedStartElement = eventFactory.createStartElement(FeedConstants.ATOM10_PUBLISHED_QN, null, null);
        publishedEndElement = eventFactory.createEndElement(FeedConstants.ATOM10_PUBLISHED_QN, null);
        generatorStartElement = eventFactory.createStartElement(FeedConstants.ATOM10_GENERATOR_QN, generatorAttrs.iterator(), null);
        generatorEndElement = eventFactory.createEndElement(FeedConstants.ATOM10_GENERATOR_QN, null);
        idEndElement = eventFactory.createEndElement(FeedConstants.ATOM10_ID_QN, null);
        idStartElement = eventFactory.createStartElement(FeedConstants.ATOM10_ID_QN, null, null);
        endFeed = eventFactory.createEndElement(FeedConstants.ATOM10_FEED_QN, null);
        endDocument = eventFactory.createEndDocument();
        linkEndElement = eventFactory.createEndElement(FeedConstants.ATOM10_LINK_QN, null);
    }

    private List<XMLEventReader> readers;

    private Iterator<XMLEventReader> readerIterator;

    /**
     * Set once the closing feed and document events have been queued, so that read() stops
     * scanning and never queues them a second time.
     */
    private boolean completed = false;

    /**
     * Creates an aggregated feed reader from the provided list of {@link javax.xml.stream.XMLEventReader XMLEventReader}
     * inputs.
     * @param readers The list of event readers
     * @param title The feed title
     * @param description The feed description
     * @param link The feed self link
     * @param id The feed id (optional)
     * @throws XMLStreamException
     */
    public FeedAggregateReader(List<XMLEventReader> readers, String title, String description, String link, String id) throws XMLStreamException {
        super();
        initialize(readers, title, description, link, id);
    }

    private void initialize(List<XMLEventReader> readers, String title, String description, String link, String id) throws XMLStreamException {
        // Keeps the caller's list rather than a copy, so each later iterator removal also shrinks
        // the list that was passed in.
        this.readers = readers;
        push(startDocument);
        Map<String,String> namespaces = new HashMap<String,String>();
        readerIterator = readers.iterator();
        while(readerIterator.hasNext()) {
            XMLEventReader reader = readerIterator.next();
            try {
                while (reader.hasNext()) {
                    XMLEvent event = reader.nextEvent();
                    // Only the first start element of each input is examined, which is its root,
                    // because of the break below. The reader is left just past that root, so
                    // read() later sees only its children.
                    if (event.isStartElement()) {
                        Iterator<?> iterator = event.asStartElement().getNamespaces();
                        while (iterator.hasNext()) {
                            Namespace ns = (Namespace) iterator.next();
                            if (namespaces.containsKey(ns.getPrefix())) {
                                // A prefix that is already mapped to a different URI gets a fresh
                                // generated key instead. For example, if the first input declares
                                // prefix a for X and the second declares a for Y, ns0 is tried and
                                // is free, so ns0 maps to Y. Any later clash would then try ns0,
                                // find it taken, and use ns1.
                                if (!namespaces.get(ns.getPrefix()).equals(ns.getNamespaceURI())) {
                                    int i = 0;
                                    String prefix = "ns";
                                    String key = null;
                                    do {
                                        key = prefix + i++;
                                    } while (namespaces.containsKey(key));
                                    namespaces.put(key, ns.getNamespaceURI());
                                }
                            } else {
                                namespaces.put(ns.getPrefix(), ns.getNamespaceURI());
                            }
                        }
                        break;
                    }
                }
            } catch(XMLStreamException ex) {
                logger.log(Level.WARNING, "EXCEPTION_IN_AGGREGATE_READER", ex);
                // An input that fails during the namespace scan is dropped here, so read() never
                // visits it.
                readerIterator.remove();
                try {
                    reader.close();
                } catch (XMLStreamException e) {
                    logger.log(Level.INFO, "EXCEPTION_IN_EVENT_READER", e);
                }
            }
        }
        List<Namespace> nsList = new ArrayList<Namespace>();
        Iterator<Map.Entry<String,String>> initializer = namespaces.entrySet().iterator();
        while(initializer.hasNext()) {
            Map.Entry<String,String> entry = initializer.next();
            nsList.add(eventFactory.createNamespace(entry.getKey(), entry.getValue()));
        }
        // The root element has no attributes, only the merged namespace declarations, one for each
        // map entry.
        push(eventFactory.createStartElement(FeedConstants.ATOM10_FEED_QN, null, nsList.iterator()));

        push(tiltleStartElement);
        push(eventFactory.createCharacters(title));
        push(tiltleEndElement);

        push(subtitleStartElement);
        push(eventFactory.createCharacters(description));
        push(subtitleEndElement);

        List<Attribute> attrs = new ArrayList<Attribute>();
        attrs.add(eventFactory.createAttribute("rel", "self"));
        attrs.add(eventFactory.createAttribute("href", link));

        push(eventFactory.createStartElement(FeedConstants.ATOM10_LINK_QN, attrs.iterator(), null));
        push(linkEndElement);

        // The id element is written only when an id is supplied; the other header elements are
        // always present.
        if(id != null) {
            push(idStartElement);
            push(eventFactory.createCharacters(id));
            push(idEndElement);
        }

        // The updated value is the time this reader was built, not the time its events are
        // consumed.
        Date updated = new Date();

        push(updatedStartElement);
        push(new DateTime(updated));
        push(updatedEndElement);

        push(generatorStartElement);
        push(eventFactory.createCharacters("Assemble Flow"));
        push(generatorEndElement);

        // The scan above used up the iterator and may have removed readers, so a fresh iterator is
        // needed for read() to start again from the first remaining input.
        readerIterator = readers.iterator();
    }

    /**
    @inheritDoc
     */
    public void close() throws XMLStreamException {
        // Only readers still in the list are closed here; readers removed earlier were already
        // closed when they were dropped. Each failure is logged so the remaining readers still get
        // closed.
        Iterator<XMLEventReader> readeratpr = readers.iterator();
        while(readeratpr.hasNext()) {
            try {
                readeratpr.next().close();
            } catch (XMLStreamException ex) {
                logger.log(Level.INFO, "EXCEPTION_IN_EVENT_READER", ex);
            }
        }
    }

    /**
    @inheritDoc
     */
    protected void read() throws XMLStreamException  {
        while(!completed) {
            // The iterator survives between calls, so each call resumes with the reader after the
            // one that last produced a subtree. For example, with input A holding two entries and
            // B holding one, successive calls give A1, B1 and then A2. The next call drops B, and
            // the call after that drops A and ends the feed.
            while (readerIterator.hasNext()) {
                XMLEventReader reader = readerIterator.next();
                try {
                    while(reader.hasNext()) {
                        XMLEvent event = reader.nextEvent();
                        // Both entry and category subtrees are copied; all other children of each
                        // input's root are skipped.
                        if(event.isStartElement() && ((event.asStartElement().getName().equals(FeedConstants.ATOM10_CATEGORY_QN)) ||
                                (event.asStartElement().getName().equals(FeedConstants.ATOM10_ENTRY_QN)))) {
                            List<XMLEvent> entryEvents = new ArrayList<XMLEvent>();
                            entryEvents.add(event);
                            // Depth counter starting at 1 for the buffered start element; copying
                            // stops when the matching end element brings it back to 0, so nested
                            // children are copied whole.
                            for(int i=1; i!=0; ) {
                                event = reader.nextEvent();
                                entryEvents.add(event);
                                if (event.isStartElement()) {
                                    i++;
                                } else if (event.isEndElement()) {
                                    i--;
                                }
                            }
                            // The whole subtree is queued at once, and the method returns after a
                            // single subtree so the inputs take turns.
                            push(entryEvents);
                            return;
                        }
                    }
                } catch(XMLStreamException ex) {
                    // A parse error does not stop the aggregate; the failing input falls through
                    // to the removal below like an exhausted one.
                    logger.log(Level.INFO, "EXCEPTION_IN_AGGREGATE_READER", ex);
                }
                // Reached when an input has no more entries or categories, or has thrown; it is
                // removed through the iterator so the list and the loop stay consistent.
                readerIterator.remove();
                try {
                    reader.close();
                } catch(XMLStreamException ex) {
                    logger.log(Level.INFO, "EXCEPTION_IN_EVENT_READER", ex);
                }
            }
            // An empty list means every input has been dropped, so the closing events are queued
            // and the outer loop ends.
            if(readers.size() <= 0) {
                // No more readers, so we're complete
                push(endFeed);
                push(endDocument);
                completed = true;
                break;
            }
            // We didn't find any more entries or categories, but we have more readers
            readerIterator = readers.iterator();
        }
    }

    /**
    @inheritDoc
     */
    public Object getProperty(String s) throws IllegalArgumentException {
        // Every property name, whether known or unknown, yields null.
        return null;
    }
}
