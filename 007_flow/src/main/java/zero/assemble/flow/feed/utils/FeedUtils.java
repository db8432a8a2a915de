package zero.assemble.flow.feed.utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMSource;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.parser.stax.FOMBuilder;
import org.apache.abdera.parser.stax.FOMFactory;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.stream.utils.XMLStreamEventReader;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.context.GlobalContext;

/**
 * Utility class supporting Atom 1.0 feeds and operations on feeds
 */
public class FeedUtils {

    private static final String CLASS_NAME = FeedUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, FeedUtils.class.getPackage().getName()+ ".messages");

    /**
     * Creates an XMLEventReader from the following types:<br>
     * <ul>
     *   <li/>Node - creates a reader over the DOM source<br/>
     *   <li/>XMLEventReader - use the provided reader for output<br/>
     *   <li/>String - resolves the path's absolute URL and returns an XMLEventReader
     *       using the FeedFetcher
     * </ul>
     * @param feedContent A Node, XMLEventReader or String object
     * @return XMLEventReader object that can be used in standard StAX operations, or null on error
     */
    public static XMLEventReader getFeedReader(Object feedContent) {
        XMLEventReader reader = null;
        if(feedContent != null) {
            try {
                if(feedContent instanceof String) {
                    // Strings are treated as paths or URLs and made absolute before fetching.
                    String realURL = URIUtils.generateAbsolutePath((String)feedContent);
                    reader = FeedFetcher.instance.getFeedReader(realURL);
                } else {
                    reader = createXMLEventReader(feedContent);
                }
            } catch(Exception ex) {
                logger.log(Level.INFO, "EXCEPTION_IN_GETTING_FEED_READER", ex);
            }
        }
        return reader;
    }


    /**
     * Nested collections are flattened one level deep. Null items and inputs that fail to open are
     * silently skipped, so the result may aggregate fewer sources than were given, or none.
     */
    public static XMLEventReader getAggregateReader(Collection<?> feedNodes, String title, String description, String link, String id) throws Exception {
        List<XMLEventReader> readerSet = new ArrayList<XMLEventReader>();
        for (Object feedContent : feedNodes) {
            if (feedContent != null) {
                if (feedContent instanceof Collection<?>) {
                    Collection<?> feed = (Collection<?>) feedContent;
                    for (Object input : feed) {
                        XMLEventReader reader = getFeedReader(input);
                        if(reader != null) {
                          readerSet.add(reader);
                        }
                    }
                } else {
                    XMLEventReader reader = getFeedReader(feedContent);
                    if(reader != null) {
                        readerSet.add(reader);
                    }
                }
            }
        }
        return new FeedAggregateReader(readerSet, title, description, link, id);
    }

    public static Node aggregateFeeds(Collection<?> feedNodes, String title, String description, String link, String id) throws Exception {
        XMLEventReader reader = null;
        try {
            // Closing the aggregate in the finally block closes every source reader it still
            // holds.
            reader = getAggregateReader(feedNodes, title, description, link, id);
            Node result = DOMUtils.instance.getNode(reader);
            return result;
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }
    /**
     * Utility method to return valid (but empty) feed that contains the explanation for the
     * lack of content
     * @param explanation The text to place in the feed subtitle
     * @return A valid Node that describes the problem
     */ 
    public static Node createEmptyFeed(String explanation)  {
        // Escape markup so the explanation is kept as text
        String escaped = String.valueOf(explanation).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String emptyFeed = "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Empty Feed</title><subtitle>" + 
                escaped + 
                "</subtitle></feed>";
        Node result = null;
        try {
            // Returns the feed element, not the document; null if parsing fails.
            result = DOMUtils.instance.getDocumentBuilder().parse(new InputSource(new StringReader(emptyFeed))).getDocumentElement();
        } catch(Exception e) {
            logger.log(Level.INFO, "EXCEPTION_IN_CREATE_FEED", e);
        }
        return result;
    }
    
    /**
     * Only XMLEventReader and DOM Node inputs are accepted; anything else, including null, raises
     * IllegalArgumentException.
     */
    public static XMLEventReader createXMLEventReader(Object input) throws XMLStreamException {
        if(input instanceof XMLEventReader) {
            return (XMLEventReader)input;
        } else if(input instanceof Node) {
           DOMSource source = new DOMSource((Node)input);
           return StAXUtils.instance.getInputFactory().createXMLEventReader(source);
        } else {
            throw new IllegalArgumentException("Cannot create XMLEventReader from " + input);
        }
    }
    
    public static XMLEventReader createFilteredReader(Object input, EventFilter filter) throws XMLStreamException {
        XMLEventReader reader = createXMLEventReader(input);
        // Wrapping happens only when the reader is not already an EntryXMLEventReader, so repeated
        // filtering does not stack wrappers.
        if(!(reader instanceof EntryXMLEventReader)) {
            reader = new EntryXMLEventReader(reader);
        }
        return StAXUtils.instance.getInputFactory().createFilteredReader(reader, filter);
    }
    /**
     * Build a document from the resource representation serialized as an XMLEventReader
     * @param feedReader - a sequenced resource representation in XML
     * @return the Document built from the reader
     */
    public static <T extends Element> Document<T> getDocument(XMLEventReader feedReader) {
        // Abdera's builder needs a stream reader, so the event reader is adapted first.
        XMLStreamReader streamReader = new XMLStreamEventReader(feedReader);
        FOMFactory fomFactory = new FOMFactory();
        FOMBuilder builder = new FOMBuilder(fomFactory, streamReader, null);
        Document<T> document = builder.getFomDocument();
        return document;
    }

    /**
     * Validates the DOM node as ATOM 1.0 feed
     * @param feed The Node containing the ATOM feed
     * @return True if Node valid, otherwise false
     */
    public static boolean isATOM10Feed(Node feed) {
        Node node = feed;
        // A Document is unwrapped to its root element before the check.
        if(feed instanceof org.w3c.dom.Document) {
            node = ((org.w3c.dom.Document) feed).getDocumentElement();
        }
        // Compares the qualified node name, so a prefixed root such as "atom:feed" fails this
        // check even in the Atom namespace.
        return FeedConstants.ATOM10_NS.equals(node.getNamespaceURI()) && node.getNodeName().equals("feed");
    }

    /**
     * Generates an ID for feeds from the path of the current flow request
     * @return The absolute URI used as feed ID
     */
    public static String generateFeedID() {
        StringBuilder builder = new StringBuilder();
        String flowUri = (String)GlobalContext.zget("/request/flow/path");
        // With no flow path in the context, an empty path is made absolute instead.
        if(flowUri != null) {
            builder.append(flowUri);
        }
        return zero.core.utils.URIUtils.getAbsoluteUri(builder.toString(), false);
    }
}
