package zero.assemble.flow.feed.utils;

import java.io.InputStream;
import java.util.Collection;

import zero.assemble.flow.feed.utils.impl.FeedFactoryImpl;

/**
* Singleton for creating feed readers from a variety of sources and aggregations
* of the various kinds.
 */
public interface FeedFactory {

    /**
     * Instance of the FeedFactory object
     */
    public static final FeedFactory instance = new FeedFactoryImpl();

    /**
     * Retrieves feed from URL and returns it as an object implementing the FeedReader
     * interface
     * @param url The URL for the feed
     * @return A FeedReader representing feed or NULL if failed
     */
    FeedReader fetchFeed(String url);

    /**
     * Creates feed from input stream formatted as ATOM 1.0. The encoding is specified
     * in the XML header.
     * @param inputStream The input stream containing the feed source
     * @return A FeedReader representing feed
     * @throws Exception If error encountered fetching feed
     */
    FeedReader fetchFeed(InputStream inputStream) throws Exception;

    /**
     * Creates feed from input stream formatted as ATOM 1.0 and the encoding
     * ofthe input is specified by the <tt>encoding</tt> parameter.
     * @param inputStream The input stream containing the feed source
     * @param encoding The character encoding type
     * @return A FeedReader representing feed
     * @throws Exception If an error is encountered fetching feed
     */
    FeedReader fetchFeed(InputStream inputStream, String encoding) throws Exception;

    /**
     * Aggregates FeedReader input parameters into a single FeedReader
     * @param feeds List of feeds to aggregate
     * @return A FeedReader
     * @throws Exception If an error is encountered fetching feed
     */
    FeedReader aggregateFeeds(FeedReader... feeds) throws Exception;

    /**
     * Aggregates String URL input parameters into a single FeedReader
     * @param urls List of ULRs to aggregate
     * @return A FeedReader
     * @throws Exception If an error is encountered fetching feed
     */
    FeedReader aggregateFeeds(String... urls) throws Exception;

    /**
     * Aggregates node input objects to a single FeedReader. Each object
     * in the collection can be one of the following types:
     * <p><ul>
     * <li> {@link FeedReader} to be used directly
     * <li> {@link org.w3c.dom.Node} containing the DOM node to avoid additional serialization
     * to check for feed content
     * <li>{@link String} containing a url to be fetched
     * </ul></p>
     * @param nodes The collection of objects to process
     * @return A single FeedReader
     * @throws Exception If an error is encountered fetching feed
     */
    FeedReader aggregateFeeds(Collection<?> nodes) throws Exception;

    /**
     * Creates an aggregate feed from the given input nodes into a single FeedReader
     * @param nodes nodes Each object
     * in the collection can be one of the following types:
     * <p><ul>
     * <li> {@link FeedReader} to be used directly
     * <li> {@link org.w3c.dom.Node} containing the DOM node to avoid additional serialization
     * to check for feed content
     * <li>{@link String} containing a url to be fetched
     * </ul></p>
     *
     * @param title The feed tite
     * @param description The feed description
     * @return A single FeedReader
     * @throws Exception If an error is encountered fetching feed
     */
    FeedReader aggregateFeeds(Collection<?> nodes, String title, String description) throws Exception;

}
