package zero.xml;

import java.io.File;
import java.io.Writer;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
 * Serializes a DOM to XML. 
 */
public class XMLSerializer {

	/**
	 * One factory is shared by all calls. Each call builds its own Transformer, so no transformer
	 * state carries over between calls.
	 */
	private static final TransformerFactory TRANSFORMER_FACTORY = 
		TransformerFactory.newInstance();


	/**
	 * Serializes an XML document to a Writer object using 
	 * the default serialization.
	 * @param	writer			the writer object to write to
	 * @param	node			the DOM node to serialize; this could be the top 
	 * 			node (the entire Document) or a sub tree.
	 */
	public static void serialize(Writer writer, Node node) {
		serialize(writer, node, null);
	}


	/**
	 * Serializes an XML document to a stream accoring to the given 
	 * XSLT template using javax.xml.transform.
	 * 
	 * @param writer
	 * The stream into which the serialized document is streamed. This 
	 * is typically an OutputStreamWriter with the appropriate encoding.
	 * 
	 * @param node
	 * The DOM node to serialize; this could be the top 
	 * node (the entire Document) or a sub tree. Make sure the XSLT template
	 * can handle the type of node this parameter represents.
	 * 
	 * @param stylesheet
	 * The XSLT template file or <code>null</code> for the default 
	 * serialization (one line output). 
	 * 
	 */
	public static void serialize(Writer writer, Node node, File stylesheet) {
		// A null stylesheet uses the identity transform, which copies the node unchanged. A
		// TransformerException, including a stylesheet that fails to compile, is rethrown as an
		// unchecked RuntimeException with the original as cause. The writer is not closed here;
		// the caller owns it.
		try {

			Transformer transformer = null; 

			if (stylesheet != null) {
				Source xslSource = new StreamSource(stylesheet);
				transformer = TRANSFORMER_FACTORY.newTransformer(xslSource);
			} else {
				transformer = TRANSFORMER_FACTORY.newTransformer();
			}
			
			DOMSource source = new DOMSource(node);
			StreamResult sResult = new StreamResult(writer);
			transformer.transform(source, sResult);
			
		} catch(TransformerException te) {
			throw new RuntimeException(te);
		}
	}

}
