/*
 * Removes duplicate Atom entries from the single input feed. The key is the text of the node that
 * the by attribute's XPath selects inside each entry. Entries are visited in document order and
 * the first one with a given key is kept. The input node itself is changed in place and stored as
 * the result, so any other holder of that node sees the removals.
 */
package zero.assemble.flow.feed.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.context.GlobalContext;

public class Unique
{
	private static final String CLASS_NAME = Unique.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, Unique.class.getPackage().getName() + ".messages");

	/**
	* Removes entries of the single input feed whose 'by' value was already seen.
	* @throws Exception
	*/
	@SuppressWarnings("unchecked")
	public void onUniqueActivity() throws Exception	
	{
		Node input = null;
		List<?> ins = (List<?>)GlobalContext.zget("/event/inputs");
		if(ins != null && ins.size() == 1)
		{
			try
			{
				input = DOMUtils.instance.getNode(ins.get(0));
			}
			catch(Exception e)
			{
				throw new RuntimeException("The 'unique' activity expects the 'Node' type input", e);
			}
			XPath xpath = XPathUtils.createXPath();
			String select = ".//atom:entry";
			
			// The entries are found anywhere below the input node, including nested feeds.
			NodeList nl = (NodeList)xpath.evaluate(select, input, XPathConstants.NODESET);
			List<String> uniqueList = new ArrayList<String>() ;
			// The by attribute is an XPath relative to each entry, for example "atom:id".
			String condition = (String)GlobalContext.zget("/event/attributes#by");
			for(int i = 0; i < nl.getLength(); i ++)
			{
				Node theNode = nl.item(i);
				// The condition is evaluated once per entry, with that entry as the context node.
				NodeList childEle = (NodeList)xpath.evaluate(condition, theNode, XPathConstants.NODESET);
				
				// Only one matching node gives a key. With zero or several matches the entry is
				// kept and never compared.
				if(childEle.getLength() == 1)
				{
					// The check is a linear scan of the list. For example, keys a, b, a remove
					// only the third entry.
					if(uniqueList.contains(childEle.item(0).getTextContent()))
					{
						theNode.getParentNode().removeChild(theNode);
					}
					else
					{
						uniqueList.add(childEle.item(0).getTextContent());
					}
				}
				//a condition not matching exactly one node is logged, not reported as an exception
				else
				{
					logger.log(Level.INFO, "INVALID_CONDITION_IN_UNIQUE", condition);
				}
			}
			GlobalContext.zput("/event/result", input);
			GlobalContext.zput("/event/resultContentType", "application/atom+xml");
		}
		else
		{
			throw new RuntimeException("The 'unique' activity allows only one input!");
		}
	}
}
