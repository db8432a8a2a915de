/*
 * Render handler that writes the flow output stored in the global context to the response,
 * choosing the path by the value's type. A StAX event reader is streamed, a DOM node is serialized
 * as XML, and anything else goes through the JSON view or is written as text. When no Content-Type
 * is set yet, the two XML paths pick Atom or plain XML from the root element. On success the
 * status is set to 200.
 */
package zero.assemble.flow.handler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import zero.assemble.flow.feed.utils.FeedConstants;
import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.util.MIME;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;
import zero.xml.XMLSerializer;

/**
 * RenderHandler that renders the flow output to the response.
 */
public class RenderHandler {
	private static final String CLASS_NAME = RenderHandler.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			RenderHandler.class.getPackage().getName() + ".messages");

	private static final String RESPONSE_CONTENTTYPE = "/request/headers/out/Content-Type";
	public final String ATOM10_NS = "http://www.w3.org/2005/Atom";
	/**
	 * Used only by the DOM branch; the streaming branch compares against
	 * FeedConstants.ATOM10_FEED_QN.
	 */
	public final QName FEED_QN = new QName(ATOM10_NS, "feed");

	/**
	 * Handler that renders the flow document to the output stream
	 */
	public void onRender() {
		OutputStream outputStream = (OutputStream) GlobalContext
				.zget("/request/outputStream");
		Writer writer = (Writer) GlobalContext.zget("/request/writer");
		Object value = GlobalContext
				.zget("/request/flow/output");

		// Null means no Content-Type has been set, which lets the XML branches choose one.
		String contentType = (String) GlobalContext
				.zget(RESPONSE_CONTENTTYPE + "#0");
		try {
			if (value instanceof XMLEventReader) {
				// Stream the results
				XMLEventReader reader = (XMLEventReader) value;
				XMLEventWriter ew = StAXUtils.instance.getOutputFactory()
						.createXMLEventWriter(outputStream);
				if (contentType == null) {
					// Pull events up to the first start element to find out the root element
					List<XMLEvent> buffer = new ArrayList<XMLEvent>();
					XMLEvent event;
					// Events read here are consumed from the reader, so they are kept in the
					// buffer and replayed before the rest of the stream.
					do {
						event = reader.nextEvent();
						buffer.add(event);
					} while (!event.isStartElement());
					if (event.asStartElement().getName()
							.equals(FeedConstants.ATOM10_FEED_QN)) {
						GlobalContext.zput(
								RESPONSE_CONTENTTYPE,
								"application/atom+xml");
					} else {
						GlobalContext.zput(RESPONSE_CONTENTTYPE, "text/xml");
					}
					// Serialize all the events we pulled out
					for (XMLEvent e : buffer) {
						ew.add(e);
					}
				}
				// Copies the remaining events, after any buffered ones, to the output stream.
				ew.add(reader);
				ew.flush();
				reader.close();
			} else if (value instanceof Node) {

				Node node = null;
				if (value instanceof Document) {
					// A document is rendered from its root element.
					node = ((Document) value).getDocumentElement();
				} else {
					node = (Node) value;
				}

				/**
				 * if result node is atom feed, set the content type to feed as
				 * well
				 */
				if (contentType == null) {
					// getNodeName is compared, so only an unprefixed "feed" element in the Atom
					// namespace counts; "a:feed" gets text/xml.
					if (node.getNodeName().equals(FEED_QN.getLocalPart())
							&& (node.getNamespaceURI() != null && node
									.getNamespaceURI().equals(
											FEED_QN.getNamespaceURI()))) {
						GlobalContext.zput(RESPONSE_CONTENTTYPE,
								"application/atom+xml");
					} else {
						GlobalContext.zput(RESPONSE_CONTENTTYPE, "text/xml");
					}
				}

				Writer w = new OutputStreamWriter(outputStream, "utf-8");
				XMLSerializer.serialize(w, node);

			} else {
				MIME mime = new MIME(contentType);
				// JSON is used when the type says JSON or when it has no type.
				if (mime.isJSON() || mime.getType() == null) {
					// Default is JSON
					GlobalContext.zput(RESPONSE_CONTENTTYPE,
							"application/json");
					GlobalContext.zput("/request/json/output", value);
					GlobalContext.zput("/request/view", "JSON");
					ViewEngine.render();
				} else {
					// String concatenation writes a null value as "null".
					writer.write(value + "");
				}
			}
			// Reached only when no exception has left the branches above.
			GlobalContext.zput("/request/status", 200);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		} catch (XMLStreamException ex) {
			throw new RuntimeException(ex);
		}
	}
}
