package zero.assemble.flow.feed.utils;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLEventReader;

import org.w3c.dom.Node;

import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.MIME;
import zero.assemble.flow.util.RESTUtils;
import zero.core.connection.Connection;

/**
 * Utility class that fetches feeds from a HTTP server and returns them as
 * {@link javax.xml.stream.XMLEventReader} or <code>org.w3c.dom.Node</code> objects.
 * Feeds are parsed using the internal, streaming ATOM 1.0 reader.
 * @see zero.assemble.flow.feed.utils.FeedUtils
 */

public class FeedFetcher {

    /**
     * FeedFetcher Singleton
     */
    public final static FeedFetcher instance = new FeedFetcher();

    private final static String CLASS_NAME = FeedFetcher.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, FeedFetcher.class.getPackage().getName()+ ".messages");

    /**
     * Singleton constructor
     */
    protected FeedFetcher() {
    }

    /**
     * Fetches feed from URI and returns the feed as {@link javax.xml.stream.XMLEventReader}
     * @param uri The URI to fetch
     * @return XMLEventReader representation
     * @throws Exception if there was an error reading feed
     */
    public XMLEventReader getFeedReader(URI uri) throws Exception {
        return getFeedReader(uri.toString());
    }

    /**
     * Fetches feed from absolute URL and returns the feed as {@link javax.xml.stream.XMLEventReader}
     * @param url The URL to fetch
     * @return XMLEventReader representation
     * @throws Exception if there was an error reading feed
     */
    public XMLEventReader getFeedReader(String url) throws Exception {
        return getXMLEventReader(url);
    }

    /**
     * Assumes UTF-8 unless the first Content-Type header carries a charset. A non-XML content type
     * is only logged as a warning and parsing still goes ahead.
     */
    private XMLEventReader getXMLEventReader(String url) throws Exception {
        String encoding = "UTF-8";
        Connection.Response response = RESTUtils.invoke(Connection.Operation.GET, url, null, null);
        List<Object> contentType = response.getResponseHeader("Content-Type");
        if(contentType != null && contentType.size() > 0) {
            String ct = contentType.get(0).toString();
            MIME mime = new MIME(ct);
            if(mime.isXML()) {
                logger.info("Fetching feed \"" + url + "\" with Content-Type: " + ct);
            } else {
                logger.warning("Unsupported feed content-Type \"" + ct + "\" for \"" + url + "\"");
            }
            if(mime.getCharset() != null) {
                encoding = mime.getCharset();
            }
        }
        // The body stream is closed only if building the reader fails; on success it stays open
        // and belongs to the returned reader.
        InputStream inputStream = null;
        try {
            inputStream = response.getResponseBodyInputStream();
            return new ATOM10EventReader(inputStream, encoding);
        } catch(Exception ex) {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch(Throwable e) {
                    logger.log(Level.WARNING, "internal error", e);
                }
            }
            // The original exception is rethrown after cleanup, so a close failure never hides it.
            throw ex;
        }
    }

    /**
     * Fetch a feed from the given <code>uri</code> and return the content as
     * a <code>Node</code> object.
     * @param uri The URI to fetch
     * @return A <code>Node</code> object of the resource content
     * @throws Exception If an error is encountered in getting resource
     */
    public Node fetch(URI uri) throws Exception {
        return fetch(uri.toString());
    }

    /**
     * Fetch a feed from the given <code>url</code> and return the content as
     * a <code>Node</code> object.
     * @param url The URL to fetch
     * @return A <code>Node</code> object of the resource content
     * @throws Exception If an error is encountered in getting resource
     */
    public Node fetch(String url) throws Exception {
        // The reader is closed in every case, after the DOM node has been fully built from it.
        XMLEventReader reader = null;
        try {
            reader = getXMLEventReader(url);
            return DOMUtils.instance.getNode(reader);
        } finally {
            if(reader != null) {
                reader.close();
            }
        }
    }
}
