/*
 * Reorders the nodes that the 'select' expression matches in the single input, using sort keys
 * built from the 'orderBy' entries. Each matched node gets a SortItem holding its original
 * position and one key per order item, and the SortItems are sorted with a SortItemComparator
 * built from the same order items. The sorted positions are then applied to the nodes of a clone,
 * with placeholders in between. The result goes to '/event/result'.
 */
package zero.assemble.flow.xml.operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.OrderItem;
import zero.assemble.flow.util.SortItem;
import zero.assemble.flow.util.SortItemComparator;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

/**
 * The Sort activity provides the data sorting feature over an XML document.
 * <p>
 * 
 */
public class Sort {
	private static final String CLASS_NAME = Sort.class.getCanonicalName();
	private static final transient Logger logger = Logger.getLogger(CLASS_NAME, Sort.class.getPackage().getName()
	        + ".messages");

	/**
	 * Handles the 'sort' activity: the nodes selected by the 'select' attribute
	 * are reordered in a copy of the input, according to the ';'-separated
	 * 'orderBy' attribute.
	 * <p>
	 * Exactly one input is accepted.
	 */
	public void onSortActivity() throws Exception {
		Node inputNode = null;

		List<?> inputs = (List<?>) GlobalContext.zget("/event/inputs");

		if (inputs.size() != 1) {
			throw new RuntimeException("The 'sort' activity allows only one input!");
		}

		try {
			inputNode = DOMUtils.instance.getNode(inputs.get(0));
		} catch (Exception ex) {
			throw new RuntimeException("The 'sort' activity expects the 'Node' type input", ex);
		}

		Map<String, Object> attributes = (Map<String, Object>) GlobalContext.zget("/event/attributes");

		javax.xml.xpath.XPath xpath = XPathUtils.createXPath();

		String select = (String) attributes.get("select");

		List<OrderItem> orders = new ArrayList<OrderItem>();

		String orderBy = (String) attributes.get("orderBy");

		String[] orderItem = orderBy.split(";");

		// If one entry fails to parse, the loop stops, a warning is logged, and only the entries
		// before it are used as keys.
		try {
			for (String key : orderItem) {
				OrderItem item = new OrderItem(key);
				orders.add(item);
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "ORDERING_ERROR", ex);
		}

		NodeList nodeList = (NodeList) xpath.evaluate(select, inputNode, XPathConstants.NODESET);

		int index = 0;
		int n = orders.size();

		List<SortItem> data = new ArrayList<SortItem>();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			List<Comparable> objects = new ArrayList<Comparable>();
			for (int j = 0; j < n; j++) {
				String path = orders.get(j).getSelect();
				// Each key is read as a string and converted by its OrderItem, so the comparator
				// sees comparable values rather than raw text.
				String value = (String) xpath.evaluate(path, node, XPathConstants.STRING);
				objects.add(orders.get(j).getValue(value));
			}
			// The index is the node's position in document order, which lets the sorted list say
			// which original node belongs at each position.
			SortItem item = new SortItem(index++, objects);
			data.add(item);
		}

		Node outputNode = null;

		// With zero or one matched node there is nothing to reorder, so the input itself is
		// returned without cloning.
		if (data.size() > 1) {
			SortItemComparator comparator = new SortItemComparator(orders);
			Collections.sort(data, comparator);

			outputNode = DOMUtils.instance.cloneNode(inputNode);
			// Selecting again on the clone means nodes are moved in the copy only.
			NodeList outputNodeList = (NodeList) xpath.evaluate(select, outputNode, XPathConstants.NODESET);

			List<Node> nodes = new ArrayList<Node>(outputNodeList.getLength());
			List<Node> tempNodes = new ArrayList<Node>(outputNodeList.getLength());

			// replace each moved node by a placeholder first
			for (int i = 0; i < outputNodeList.getLength(); i++) {
				SortItem item = data.get(i);

				// Unmoved positions get null entries so both lists stay aligned with positions.
				// For sorted indices [2,0,1], all three nodes are swapped out, then position 0
				// receives node 2, position 1 node 0 and position 2 node 1.
				if (item.getIndex() != i) {
					Node tempNode = outputNode.getOwnerDocument().createElement("temp");
					Node node = outputNodeList.item(i);
					nodes.add(node.getParentNode().replaceChild(tempNode, node));
					tempNodes.add(tempNode);
				} else {
					nodes.add(null);
					tempNodes.add(null);
				}
			}

			// then put the nodes into their sorted positions
			for (int i = 0; i < outputNodeList.getLength(); i++) {
				SortItem item = data.get(i);

				// Moved nodes fill placeholders rather than being inserted directly, so no node is
				// taken from a spot another move still needs.
				if (item.getIndex() != i) {
					Node newChild = nodes.get(item.getIndex());
					Node oldChild = tempNodes.get(i);
					oldChild.getParentNode().replaceChild(newChild, oldChild);
				}
			}
		} else {
			outputNode = inputNode;
		}

		GlobalContext.zput("/event/result", outputNode);
	}
}
