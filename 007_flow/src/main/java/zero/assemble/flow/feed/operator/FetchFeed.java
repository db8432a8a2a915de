/*
 * Fetches a remote feed for an activity. The url attribute is resolved to an absolute path and
 * then loaded through FeedFetcher. The result is always stored as Atom content, even when the
 * fetch fails.
 */
package zero.assemble.flow.feed.operator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import zero.assemble.flow.feed.utils.FeedFetcher;
import zero.assemble.flow.feed.utils.FeedUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class FetchFeed
{
	private static final String CLASS_NAME = FetchFeed.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, FetchFeed.class.getPackage().getName() + ".messages");
	
	/**
	* Fetches the feed at the 'url' attribute; on failure an empty feed is the result.
	* @see FeedFetcher#fetch(String)
	*/
	public void onFeedActivity()
	{
		String url = (String)GlobalContext.zget("/event/attributes#url");
		
		
		// With no url attribute nothing is written to the context.
		if(url != null)
		{
		    Node result = null; 
			try
			{
				logger.logp(Level.INFO, CLASS_NAME, "on_feed", "FETCH_FEED", url);
				String realURL = URIUtils.generateAbsolutePath(url);
				result = FeedFetcher.instance.fetch(realURL);
			} catch (Exception e)
			{
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "on_feed", "EXCEPTION_FETCH_FEED", url, e);
				result = FeedUtils.createEmptyFeed(e.toString());
			}
			GlobalContext.zput("/event/result", result);
			GlobalContext.zput("/event/resultContentType", "application/atom+xml");
		}
	}
}
