/*
 * Render handler that takes a flow's DOM feed result, RSS or Atom, and writes it to the response
 * output stream as RSS 2.0 in UTF-8.
 */
package zero.assemble.flow.handler;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.feed.utils.FeedUtils;
import zero.core.context.GlobalContext;

public class RSSRenderHandler {

	private static final String RESPONSE_CONTENTTYPE = "/request/headers/out/Content-Type";

	private static final String RSS_OUTPUT_URI = "/request/rss/output";

	/**
	 * render handler for rss/atom feed
	 * 
	 * @throws IllegalArgumentException
	 * @throws FeedException
	 */
	public void onRender() throws IllegalArgumentException, FeedException {
		SyndFeedInput input = new SyndFeedInput();
		// The flow output takes priority; /request/rss/output is read only when no flow output is
		// set.
		Object obj = GlobalContext.zget("/request/flow/output");
		if (obj == null) {
			obj = GlobalContext.zget(RSS_OUTPUT_URI);
		}
		if (obj instanceof Node) {
			try {
				// The feed is built from the node's whole owner document, or from the node itself when it is a document.
				SyndFeed feed = input
						.build(obj instanceof Document ? (Document) obj
								: ((Node) obj).getOwnerDocument());
				// The link parsed from the source is replaced with the value from
				// FeedUtils.generateFeedID().
				feed.setLink(FeedUtils.generateFeedID());
				// RSS 2.0 needs a channel description, which is optional in Atom.
				if (feed.getDescription() == null) {
					feed.setDescription(feed.getTitle());
				}
				SyndFeedOutput rssOutput = new SyndFeedOutput();
				// The output type is fixed to RSS 2.0, so an Atom source is converted when it is
				// written.
				feed.setFeedType("rss_2.0");
				GlobalContext.zput(RESPONSE_CONTENTTYPE,"application/rss+xml; charset=UTF-8");
				OutputStream outputStream = (OutputStream)GlobalContext.zget("/request/outputStream");
				Writer writer = new OutputStreamWriter(outputStream, "utf-8");
				rssOutput.output(feed, writer);
			} catch (IOException e) {
				// Write errors and feed errors are both rethrown unchecked.
				throw new RuntimeException(e);
			} catch (FeedException e) {
				throw new RuntimeException(e);
			}
		} else {
			// Values that are not nodes are rejected, including null when neither key is set.
			throw new FlowException(
					"Unsupported input for RSS view: it must be the DOM node of RSS/ATOM feed return from GET or feed operators");
		}
	}
}
