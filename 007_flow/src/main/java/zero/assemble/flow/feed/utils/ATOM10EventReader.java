/*
 * Opens a feed from a byte stream and picks, by its root element, an event reader that presents it
 * as Atom 1.0. The stream is wrapped so it can be rewound: a probe reader finds the root element
 * name, then the stream is rewound and a second reader parses the same bytes. When the document
 * declares no encoding, a non-empty encoding given by the caller is used for both readers. RSS
 * roots go through RSS2ATOMEventReader, Atom 0.3 feeds through ATOM03To10EventReader and Atom 1.0
 * feeds through a plain event reader. Any other root is rejected, and the chosen reader becomes
 * this delegate's parent.
 */
package zero.assemble.flow.feed.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.EventReaderDelegate;
import javax.xml.stream.util.XMLEventAllocator;

import zero.assemble.flow.stream.utils.RewindableInputStream;
import zero.assemble.flow.stream.utils.SimpleXMLEventAllocator;
import zero.assemble.flow.stream.utils.StAXUtils;

public class ATOM10EventReader extends EventReaderDelegate implements FeedConstants {

    /**
     * Wraps a ready reader directly, with no root detection.
     */
    protected ATOM10EventReader(XMLEventReader reader) {
        super(reader);
    }

    public ATOM10EventReader(InputStream inputStream, String possibleEncoding) throws XMLStreamException {

    	XMLInputFactory factory = StAXUtils.instance.getInputFactory();

        QName rootName = null;
        XMLStreamReader feedReader = null;
        // Find out the root element of the feed
        try {
            RewindableInputStream rewindIS = new RewindableInputStream(inputStream);
            XMLStreamReader testReader = factory.createXMLStreamReader(rewindIS);
            String encoding = testReader.getCharacterEncodingScheme();
            // Without a declaration the root is also looked for in the caller's encoding.
            if (encoding == null && possibleEncoding != null && possibleEncoding.length() > 0) {
                rewindIS.rewind();
                // The probe now reads from a new wrapper over the rewound stream, and the rewind
                // below goes back on that wrapper.
                rewindIS = new RewindableInputStream(rewindIS);
                testReader = factory.createXMLStreamReader(rewindIS, possibleEncoding);
            }
            // Skips prolog events up to the root start tag.
            while (testReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
                testReader.next();
            }
            rootName = testReader.getName();
            testReader.close();

            rewindIS.rewind();
            // Same condition as above, so the real parse uses the encoding under which the probe
            // found the root.
            if (encoding == null && possibleEncoding != null && possibleEncoding.length() > 0) {
                feedReader = factory.createXMLStreamReader(rewindIS, possibleEncoding);
            } else {
                feedReader = factory.createXMLStreamReader(rewindIS);
            }

        } catch (IOException ex) {
            throw new XMLStreamException(ex);
        }

        XMLEventReader parent = null;
        XMLEventAllocator allocator = new SimpleXMLEventAllocator();

        // Any root whose local name is rss is accepted whatever its namespace, alongside the RSS
        // 1.0 root name.
        if (rootName.equals(RSS_10_QN) || rootName.getLocalPart().equals("rss")) {
            parent = new RSS2ATOMEventReader(feedReader,allocator);

        } else if (rootName.equals(ATOM03_FEED_QN)) {
            // Create ATOM03To10EventReader on top of the event reader.
            // So that the ATOM03-feed is normalized to ATOM1.0 document:
            XMLEventReader atom03Reader = factory.createXMLEventReader(feedReader);
            parent = new ATOM03To10EventReader(atom03Reader);

        } else if (rootName.equals(ATOM10_FEED_QN)) {
            parent = factory.createXMLEventReader(feedReader);

        }else {
            throw new XMLStreamException("Unsupported feed format");
        }
        // The parent is known only after detection, so it is set here instead of through the
        // delegate's constructor.
        super.setParent(parent);
    }

}
