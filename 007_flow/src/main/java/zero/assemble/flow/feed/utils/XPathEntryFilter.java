/*
 * Keeps an entry only when an XPath expression, evaluated as a boolean on the entry's node, is
 * true; any evaluation error is logged as a warning and rejects the entry.
 */
package zero.assemble.flow.feed.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import zero.assemble.flow.feed.events.Entry;

public class XPathEntryFilter extends EntryFilter {
	
	private XPathExpression expr;
	private static final String CLASS_NAME = XPathEntryFilter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, XPathEntryFilter.class.getPackage().getName() + ".messages");
	
	public XPathEntryFilter(XPathExpression expr) {
		this.expr = expr;
	}
	@Override
	public boolean acceptEntry(Entry entry) {
		try {
			// XPath boolean conversion applies here, so a non-empty node-set counts as true.
			return (Boolean)expr.evaluate(entry.getNode(), XPathConstants.BOOLEAN);
		} catch (Exception ex) {
            logger.log(Level.WARNING, "EXCEPTION_IN_FILTER",ex);
			return false;
		}
	
	}
}
