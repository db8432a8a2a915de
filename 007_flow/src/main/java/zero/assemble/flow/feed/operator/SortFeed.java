/*
 * Adapts the generic Sort activity to Atom feeds. The selection is fixed to every entry, and the
 * orderBy attribute is rewritten in the context before the base sort runs.
 */
package zero.assemble.flow.feed.operator;

import java.util.logging.Logger;

import zero.assemble.flow.util.OrderItem;
import zero.assemble.flow.xml.operator.Sort;
import zero.core.context.GlobalContext;

public class SortFeed extends Sort
{
	private static final String CLASS_NAME = SortFeed.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, SortFeed.class.getPackage().getName()+ ".messages");
	
	/**
	* Sorts the feed entries by the 'orderBy' attribute.
	* @throws Exception
	* @see #onSortActivity()
	*/
	public void onSortFeedActivity() throws Exception
	{
		// This replaces any caller-supplied select, so only atom:entry elements are sorted.
		GlobalContext.zput("/event/attributes#select", ".//atom:entry");
		//check orderBy, if no namespace, add 'atom'
		String orderby = (String)GlobalContext.zget("/event/attributes#orderBy", "");
		String []split = orderby.split(";");
		StringBuilder newOrderby = new StringBuilder();
		
		for(String item:split)
		{
			OrderItem orderItem = new OrderItem(item);
			String select = orderItem.getSelect();
			// Prefixed names such as "dc:date" are left as they are.
			if(select.indexOf(":") < 0)
			{
				select = "atom:" + select;
				orderItem.setSelect(select);
			}
			// For example "title;updated" becomes atom:title and atom:updated, with the updated
			// item typed dateTime. Each item gets a trailing ';'.
			if(select.equals("atom:published") || select.equals("atom:updated"))
			{
				orderItem.setType("dateTime");
			}
			newOrderby.append(orderItem.toString());
			newOrderby.append(';');
		}
		GlobalContext.zput("/event/attributes#orderBy", newOrderby.toString());
		
		// The base sort reads the rewritten attributes from GlobalContext, so they must be stored
		// first.
		super.onSortActivity();
		GlobalContext.zput("/event/resultContentType", "application/atom+xml");
	}
}
