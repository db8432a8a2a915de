package zero.assemble.flow.feed.utils.impl;

import javax.xml.xpath.XPathExpression;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.ValueType;

/**
 * This comparator is used to compare two entries based on the value which is
 * extracted from the entry based on the Xpath expression
 * 
 */
public class XPathComparator extends EntryValueComparator {
	private XPathExpression expr;

	public XPathComparator(XPathExpression expr) {
		this(expr, ValueType.STRING, true);
	}

	public XPathComparator(XPathExpression expr, ValueType type,
			boolean ascend) {
		super(type, ascend);
		this.expr = expr;
	}

	/**
	 * Returns the XPath result as a string; a node that does not match gives an empty string
	 * rather than null.
	 */
	protected String getStringValue(Entry entry) throws Exception {
		return expr.evaluate(entry.getNode());
	}

}
