/*
 * Merges every input feed into one new Atom feed, built by FeedUtils.aggregateFeeds from the
 * inputs and the feed-level attributes. The new feed is then stored as the activity result.
 */
package zero.assemble.flow.feed.operator;

import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import zero.assemble.flow.feed.utils.FeedUtils;
import zero.core.context.GlobalContext;

public class AggregateFeeds
{
	private static final String CLASS_NAME = AggregateFeeds.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, AggregateFeeds.class.getPackage().getName() + ".messages");
	
	/**
	* Aggregates the input feeds into one new feed.
	* @throws Exception
	*/
	@SuppressWarnings("unchecked")
	public void onAggregateFeedsActivity() throws Exception
	{
		List<?> ins = (List<?>) GlobalContext.zget("/event/inputs");
		// Null inputs skip the whole step, so no result or content type is written.
		if(ins != null)
		{
			String title = (String)GlobalContext.zget("/event/attributes#title");
			String description = (String)GlobalContext.zget("/event/attributes#description");
			String link = (String)GlobalContext.zget("/event/attributes#link");
			String id = (String)GlobalContext.zget("/event/attributes#id");
			// The link and id each fall back to their own call to FeedUtils.generateFeedID. The
			// title and description may stay null.
			link = link == null ? FeedUtils.generateFeedID() : link;
			id = id == null ? FeedUtils.generateFeedID() : id;
			Node node = FeedUtils.aggregateFeeds(ins, title, description, link, id);
			GlobalContext.zput("/event/result", node);
			GlobalContext.zput("/event/resultContentType", "application/atom+xml");
		}
	}
}
