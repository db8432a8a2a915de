package zero.assemble.flow.xml.operator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.URIUtils;
import zero.assemble.flow.util.XSLTUtils;
import zero.core.context.GlobalContext;

/**
 * Transformation activity: the input document is transformed with the
 * stylesheet given by the 'url' attribute.
 * 
 */
public class XSLT {
	private static final String CLASS_NAME = XSLT.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, XSLT.class.getPackage().getName() + ".messages");

	/**
	 * Performs the XSL transform on the first input. The transformed result is stored as the event result.
	 * <p>
	 * Entries of the 'variables' map are passed to the transformer as parameters.
	 * 
	 */
	public void onXSLTActivity() throws Exception {
		String url = (String) GlobalContext.zget("/event/attributes#url");

		List<?> inputs = (List<?>) GlobalContext.zget("/event/inputs");
		Node input = null;

		try {
			// Only the first input is used; a null or empty input list makes get throw outside the
			// try, so no 'Node type' message is given.
			input = DOMUtils.instance.getNode(inputs.get(0));
		} catch (Exception ex) {
			throw new RuntimeException("The 'XSLT' activity expects the 'Node' type for 'source' input", ex);
		}

		Source source = new DOMSource(input);

		DOMResult transformedResult = XSLTUtils.instance.createDOMResult();

		// The 'url' attribute is turned into an absolute path before the stylesheet is loaded.
		String stylesheetURL = URIUtils.generateAbsolutePath(url);

		Transformer transformer = null;

		transformer = XSLTUtils.createTransformer(stylesheetURL);

		Map<String, Object> variables = (Map<String, Object>) GlobalContext.zget("/event/contentMap#variables");

		if (variables != null) {
			for (String variable : variables.keySet()) {
				Object value = variables.get(variable);
				if (value instanceof BigDecimal) {
					// BigDecimal is turned into double before being passed as a stylesheet
					// parameter. Example: 2.50 becomes 2.5, and precision beyond a double is lost.
					value = ((BigDecimal) value).doubleValue();
				}
				transformer.setParameter(variable, value);
			}
		}

		transformer.transform(source, transformedResult);

		Node node = transformedResult.getNode();

		// A whole-document result is reduced to its root element, so callers always get an element
		// node.
		if (node instanceof Document) {
			node = ((Document) node).getDocumentElement();
		}

		GlobalContext.zput("/event/result", node);
	}
}
