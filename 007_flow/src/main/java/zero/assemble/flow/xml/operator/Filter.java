package zero.assemble.flow.xml.operator;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

/**
 * The Filter activity provides the filtering feature.
 * 
 */
public class Filter {

	private static final String CLASS_NAME = Filter.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, Filter.class.getPackage().getName()
	        + ".messages");

	/**
	 * Handles the 'filter' activity: of the nodes selected by the 'select'
	 * attribute, those not matching the 'condition' attribute are removed from a
	 * copy of the input. References like '$name' in the condition are replaced by
	 * the values of the other attributes.
	 * <p>
	 * Exactly one input is accepted.
	 */
	public void onFilterActivity() throws Exception {
		Node output = null;
		Node input = null;

		List<?> inputs = (List<?>) GlobalContext.zget("/event/inputs");

		// A null list is rejected here, before its size is read.
		if (inputs == null || inputs.size() != 1) {
			throw new RuntimeException("The 'filter' activity allows only one input!");
		}

		try {
			input = DOMUtils.instance.getNode(inputs.get(0));
		} catch (Exception ex) {
			throw new RuntimeException("The 'filter' activity expects the 'Node' type input", ex);
		}

		Map<String, Object> attributes = (Map<String, Object>) GlobalContext.zget("/event/attributes");

		String select = (String) attributes.get("select");
		String condition = (String) attributes.get("condition");

		// Removed so that only the remaining attributes act as '$name' parameters in the
		// condition.
		attributes.remove("select");
		attributes.remove("condition");

		condition = prepareConditon(attributes, condition);

		// Example: select "//item" and condition "@price > 10" select "//item[not(@price > 10)]",
		// the nodes to delete.
		String xpath = select + "[not(" + condition + ")]";
		javax.xml.xpath.XPath xpathObject = XPathUtils.createXPath();

		// Deleting from a clone keeps the input node unchanged.
		output = DOMUtils.instance.cloneNode(input);

		NodeList nodeList = (NodeList) xpathObject.evaluate(xpath, output, XPathConstants.NODESET);

		// A NODESET result is a static list, so removing nodes from the tree does not shift the
		// items left to visit.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node filteredNode = nodeList.item(i);
			filteredNode.getParentNode().removeChild(filteredNode);
		}

		GlobalContext.zput("/event/result", output);
	}

	private String prepareConditon(Map<String, Object> attributes, String condition) {
		for (String key : attributes.keySet()) {
			String paramvalue = (String) attributes.get(key);
			String target = "$" + key;
			// Plain text replacement in key order; a shorter name that prefixes a longer one, such
			// as $a and $ab, can replace part of the longer reference.
			if (condition.contains(target)) {
				condition = condition.replace(target, paramvalue);
			}
		}
		return condition;
	}
}
