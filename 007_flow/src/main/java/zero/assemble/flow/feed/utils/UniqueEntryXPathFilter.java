/*
 * Uses the string result of an XPath expression on the entry's node as the deduplication key for
 * the base filter.
 */
package zero.assemble.flow.feed.utils;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Node;

import zero.assemble.flow.feed.events.Entry;

public class UniqueEntryXPathFilter extends UniqueEntryBaseFilter {

	private XPathExpression expr;
	
	public UniqueEntryXPathFilter(XPathExpression expr) {
		this.expr = expr;
	}
	
	
	@Override
	public String getValue(Entry entry) throws Exception {
		Node node = entry.getNode();		
        return (String)expr.evaluate(node);
	}
	

}
