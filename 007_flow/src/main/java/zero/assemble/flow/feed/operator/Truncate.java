/*
 * Shortens a feed for an activity by removing every Atom entry after the first N. The work is done
 * on a copy of the single input feed, and that copy is stored as the result.
 */
package zero.assemble.flow.feed.operator;

import java.util.List;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

public class Truncate
{
	private static final String CLASS_NAME = Truncate.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, Truncate.class.getPackage().getName() + ".messages");
    /**
    * Keeps only the first 'number' entries of a copy of the single input feed.
	* @throws Exception
	*/
	@SuppressWarnings("unchecked")
	public void onTruncateActivity() throws Exception
	{
		Node input = null;
		List<?> ins = (List<?>)GlobalContext.zget("/event/inputs");
		// Zero inputs or more than one input end in the exception below.
		if(ins != null && ins.size() == 1)
		{
			try
			{
				input = DOMUtils.instance.getNode(ins.get(0));
			}
			catch(Exception e)
			{
				throw new RuntimeException("The 'truncate' activity expects the 'Node' type input", e);
			}
			String select = ".//atom:entry";
			// The number defaults to "0", so no entries are kept. A non-numeric value throws a
			// NumberFormatException.
			int number = Integer.valueOf((String)GlobalContext.zget("/event/attributes#number", "0"));

			XPath xpath = XPathUtils.createXPath();
			// The input is cloned, so the node held in the context inputs is left unchanged.
			Node output = DOMUtils.instance.cloneNode(input);
			NodeList nl = (NodeList)xpath.evaluate(select, output, XPathConstants.NODESET);

			// For example, with number 3 and five entries, indexes 3 and 4 are removed. The first
			// three entries stay, in document order.
			for(int i = number; i < nl.getLength(); i ++)
			{
				Node node = nl.item(i);
				node.getParentNode().removeChild(node);
			}
			GlobalContext.zput("/event/result", output);
			GlobalContext.zput("/event/resultContentType", "application/atom+xml");
		}
		else
		{
			throw new RuntimeException("The 'truncate' activity allows only one input!");
		}
	}
}
