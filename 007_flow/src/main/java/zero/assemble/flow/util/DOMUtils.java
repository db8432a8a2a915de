/*
 * Builds and copies DOM trees. One shared instance configures a namespace-aware, non-validating
 * parser factory once, and each call gets a fresh builder from it. cloneNode uses that builder to
 * copy a node into a new document. getNode uses it to turn a node, a StAX event stream or an XML
 * string into a DOM node.
 */
package zero.assemble.flow.util;

import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import zero.assemble.flow.stream.utils.StAXUtils;

public class DOMUtils {

	private static final String CLASS_NAME = DOMUtils.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	public static final DOMUtils instance = new DOMUtils();

	private DocumentBuilderFactory documentBuilderFactory = null;

	protected DOMUtils() {
		DocumentBuilderFactory dbf;
		dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setValidating(false);
		// keep parsed strings from pulling in external entities or DTDs
		try {
			// A parser that lacks one of these features throws; the warning is logged and the
			// factory is still used with the features it accepted.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException ex) {
			logger.log(Level.WARNING, ex.getMessage(), ex);
		}
		dbf.setXIncludeAware(false);
		documentBuilderFactory = dbf;
	}

	public DocumentBuilder getDocumentBuilder() {
		DocumentBuilder docBuilder;
		try {
			// A new builder per call, since a DocumentBuilder is not meant to be shared across
			// threads.
			docBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
		return docBuilder;
	}

	public Node cloneNode(Node node) {

		// A whole document is copied by its root element, and the deep copy becomes the root of a
		// new document, detached from the source tree.
		if (node instanceof Document) {
			node = ((Document) node).getDocumentElement();
		}

		Document newDoc = getDocumentBuilder().newDocument();
		Node result = newDoc.importNode(node, true);
		newDoc.appendChild(result);

		return result;
	}

	public Node getNode(Object object) {
		Node result = null;

		// Nodes are returned as given, not copied, so changes reach the caller's tree.
		if (object instanceof Node) {
			result = (Node) object;
		} else if (object instanceof XMLEventReader) {
			DOMResult domResult = XSLTUtils.instance.createDOMResult();

			try {
				XMLEventWriter ew = StAXUtils.instance.getOutputFactory().createXMLEventWriter(domResult);

				// Drains the reader's remaining events into the DOM result; flush pushes buffered
				// events into the tree before it is read.
				ew.add((XMLEventReader) object);

				ew.flush();
			} catch (XMLStreamException ex) {
				throw new RuntimeException(ex);
			}

			result = domResult.getNode();

			// Unwrapped to the root element, matching what the string branch returns.
			if (result instanceof Document) {
				result = ((Document) result).getDocumentElement();
			}
		} else if (object instanceof String) {
			InputSource source = new InputSource(new StringReader((String) object));

			try {
				result = getDocumentBuilder().parse(source).getDocumentElement();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		} else {
			throw new IllegalArgumentException("Does not support to create node from " + object);
		}

		return result;
	}

}
