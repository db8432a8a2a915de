package zero.assemble.flow.xml.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

/**
 * Parser for a XPath script to get the list of matched Nodes on a XML input document.
 * 
 */
public class XPath {
	private static final String CLASS_NAME = XPath.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, XPath.class.getPackage().getName()
	        + ".messages");

	/**
	 * Handles the 'XPath' activity: the nodes of the input matched by the
	 * 'select' attribute are stored as the result. Without a 'select' attribute
	 * no result is set.
	 * <p>
	 * Exactly one input is accepted.
	 */
	public void onXPathActivity() throws Exception {
		Node input = null;

		List<?> inputs = (List<?>) GlobalContext.zget("/event/inputs");

		if (inputs == null || inputs.size() != 1) {
			throw new RuntimeException("The 'XPath' activity allows only one input!");
		}

		try {
			input = DOMUtils.instance.getNode(inputs.get(0));
		} catch (Exception e) {
			throw new RuntimeException("The 'XPath' activity expects the 'Node' type input", e);
		}

		// The '#select' form reads one entry of the attributes map.
		String xpath = (String) GlobalContext.zget("/event/attributes#select");

		if (xpath != null) {
			javax.xml.xpath.XPath xpathObj = XPathUtils.createXPath();

			NodeList nodeList = (NodeList) xpathObj.evaluate(xpath, input, XPathConstants.NODESET);

			List<Node> nodes = new ArrayList<Node>();

			for (int i = 0; i < nodeList.getLength(); i++) {
				nodes.add(nodeList.item(i));
			}

			// The result is a copied list of the matched nodes, which are still part of the input
			// document, not clones.
			GlobalContext.zput("/event/result", nodes);
		}
	}
}
