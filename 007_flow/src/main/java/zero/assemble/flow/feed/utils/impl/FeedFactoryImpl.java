/*
 * Builds FeedReader objects from an input stream, from a URL or by merging several feeds. Every
 * path ends in constructFeedReader, so callers always get a FeedReaderImpl stacked on an
 * EntryXMLEventReader. The aggregation overloads without a title and description read defaults
 * from GlobalContext. The varargs overloads turn their arguments into lists and reuse the
 * Collection form.
 */
package zero.assemble.flow.feed.utils.impl;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;

import zero.assemble.flow.feed.utils.ATOM10EventReader;
import zero.assemble.flow.feed.utils.EntryXMLEventReader;
import zero.assemble.flow.feed.utils.FeedFactory;
import zero.assemble.flow.feed.utils.FeedFetcher;
import zero.assemble.flow.feed.utils.FeedReader;
import zero.assemble.flow.feed.utils.FeedUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class FeedFactoryImpl implements FeedFactory {
	private static final String CLASS_NAME = FeedFactoryImpl.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.assemble.flow.feed.operator.messages");
	/**
	 * Base configuration key; "#title" and "#description" are appended to read the default title
	 * and description for aggregated feeds.
	 */
	private static final String GC_KEY_DEFAULT_AGGREGATE_VALUE = "/config/feed/operators/aggregate";

	public FeedReader fetchFeed(InputStream in, String encoding)
			throws Exception {
		ATOM10EventReader feedEventReader = new ATOM10EventReader(in, encoding);
		return constructFeedReader(feedEventReader);
	}

	public FeedReader fetchFeed(InputStream in) throws Exception {
		// Passes a null encoding, leaving ATOM10EventReader to work out the encoding.
		return fetchFeed(in, null);
	}

	public FeedReader aggregateFeeds(Collection<?> feeds) throws Exception {
		String defaultTitle = (String) GlobalContext
				.zget(GC_KEY_DEFAULT_AGGREGATE_VALUE + "#title");
		String defaultDescription = (String) GlobalContext
				.zget(GC_KEY_DEFAULT_AGGREGATE_VALUE + "#description");
		return aggregateFeeds(feeds, defaultTitle, defaultDescription);
	}

	public FeedReader aggregateFeeds(Collection<?> feeds, String title,
			String description) throws Exception {
		XMLEventReader xmlEventReader = FeedUtils.getAggregateReader(feeds,
				title, description, null, null);
		return constructFeedReader(xmlEventReader);
	}

	/**
	 * Goes through the Collection overload, so the configured default title and description are
	 * used; FeedUtils.getAggregateReader decides how each element is read.
	 */
	public FeedReader aggregateFeeds(FeedReader... reader) throws Exception {
		List<FeedReader> feedReaders = Arrays.asList(reader);
		return aggregateFeeds(feedReaders);
	}

	public FeedReader aggregateFeeds(String... urls) throws Exception {
		List<String> urlList = Arrays.asList(urls);
		return aggregateFeeds(urlList);
	}

	public FeedReader fetchFeed(String url) {
		logger.logp(Level.INFO, CLASS_NAME, "fetchFeed", "FETCH_FEED_STREAM",
				url);
		// The URL is made absolute before fetching, but the log messages and the exception text
		// keep the URL as the caller gave it.
		String absoluteUrl = URIUtils.generateAbsolutePath(url);
		try {
			XMLEventReader feedEventReader = FeedFetcher.instance
					.getFeedReader(absoluteUrl);
			return constructFeedReader(feedEventReader);
		} catch (Exception e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "fetchFeed",
					"EXCEPTION_FETCH_FEED", url, e);
			throw new RuntimeException("Failed to fetch feed from url:" + url,
					e);
		}
	}

	/**
	 * The EntryXMLEventReader becomes the parent that FeedReaderImpl's filters and sorting read
	 * from.
	 */
	private FeedReader constructFeedReader(XMLEventReader feedEventReader) {
		return new FeedReaderImpl(new EntryXMLEventReader(feedEventReader));
	}
}
