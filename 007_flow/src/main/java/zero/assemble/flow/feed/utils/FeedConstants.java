package zero.assemble.flow.feed.utils;

import javax.xml.namespace.QName;

/**
 * A collection of common constants related to the ATOM feed implementation
 */
public interface FeedConstants {


    /**
     * URI for Atom 1.0 namespace
     */
    public static final String ATOM10_NS = "http://www.w3.org/2005/Atom";

    /**
     * URI for Atom 0.3 namespace
     */
    public static final String ATOM03_NS = "http://purl.org/atom/ns#";

    /**
     * URI for RDF namespace
     */
    public static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    /**
     * URI for RSS 1.0 namespace
     */
    public static final String RSS_10_NS = "http://purl.org/rss/1.0/";

    /**
     * URI for XML namespace
     */
    public static final String XML_NS ="http://www.w3.org/XML/1998/namespace";

    /**
     * QName for rss element with no namespace
     */
    public static final QName RSS_QN = new QName("rss");

    /**
     * QName for RDF element
     */
    public static final QName RSS_10_QN = new QName(RDF_NS, "RDF");

    /**
     * QName for feed element in Atom 1.0 namespace
     */
    public static final QName ATOM10_FEED_QN = new QName(ATOM10_NS, "feed");

    /**
     * QName for subtitle element in Atom 1.0 namespace
     */
    public static final QName ATOM10_SUBTITLE_QN = new QName(ATOM10_NS, "subtitle");

    /**
     * QName for title element in Atom 1.0 namespace
     */
    public static final QName ATOM10_TITLE_QN = new QName(ATOM10_NS, "title");

    /**
     * QName for entry element in Atom 1.0 namespace
     */
    public static final QName ATOM10_ENTRY_QN = new QName(ATOM10_NS, "entry");

    /**
     * QName for link element in Atom 1.0 namespace
     */
    public static final QName ATOM10_LINK_QN = new QName(ATOM10_NS, "link");

    /**
     * QName for id element in Atom 1.0 namespace
     */
    public static final QName ATOM10_ID_QN = new QName(ATOM10_NS, "id");

    /**
     * QName for generator element in Atom 1.0 namespace
     */
    public static final QName ATOM10_GENERATOR_QN = new QName(ATOM10_NS, "generator");

    /**
     * QName for author element in Atom 1.0 namespace
     */
    public static final QName ATOM10_AUTHOR_QN = new QName(ATOM10_NS, "author");

    /**
     * QName for content element in Atom 1.0 namespace
     */
    public static final QName ATOM10_CONTENT_QN = new QName(ATOM10_NS, "content");

    /**
     * QName for summary element in Atom 1.0 namespace
     */
    public static final QName ATOM10_SUMMARY_QN = new QName(ATOM10_NS, "summary");

    /**
     * QName for category element in Atom 1.0 namespace
     */
    public static final QName ATOM10_CATEGORY_QN = new QName(ATOM10_NS, "category");

    /**
     * QName for published element in Atom 1.0 namespace
     */
    public static final QName ATOM10_PUBLISHED_QN = new QName(ATOM10_NS, "published");

    /**
     * QName for updated element in Atom 1.0 namespace
     */
    public static final QName ATOM10_UPDATED_QN = new QName(ATOM10_NS, "updated");

    /**
     * QName for rights element in Atom 1.0 namespace
     */
    public static final QName ATOM10_RIGHTS_QN = new QName(ATOM10_NS, "rights");

    /**
     * QName for uri element in Atom 1.0 namespace
     */
    public static final QName ATOM10_URI_QN = new QName(ATOM10_NS, "uri");

    /**
     * QName for feed element in Atom 0.3 namespace
     */
    public static final QName ATOM03_FEED_QN = new QName(ATOM03_NS, "feed");

    /**
     * QName for created element in Atom 0.3 namespace
     */
    public static final QName ATOM03_CREATED_QN = new QName(ATOM03_NS, "created");

    /**
     * QName for modified element in Atom 0.3 namespace
     */
    public static final QName ATOM03_MODIFIED_QN = new QName(ATOM03_NS, "modified");

    /**
     * QName for issued element in Atom 0.3 namespace
     */
    public static final QName ATOM03_ISSUED_QN = new QName(ATOM03_NS, "issued");

    /**
     * QName for copyright element in Atom 0.3 namespace
     */
    public static final QName ATOM03_COPYRIGHT_QN = new QName(ATOM03_NS, "copyright");

    /**
     * QName for tagline element in Atom 0.3 namespace
     */
    public static final QName ATOM03_TAGLINE_QN = new QName(ATOM03_NS, "tagline");

    /**
     * QName for url element in Atom 0.3 namespace
     */
    public static final QName ATOM03_URL_QN = new QName(ATOM03_NS, "url");

    /**
     * QName for href attribute of no namespace
     */
    public static final QName ATTR_HREF_QN = new QName("href");

    /**
     * QName for rel attribute of no namespace
     */
    public static final QName ATTR_REL_QN = new QName("rel");

    /**
     * QName for term attribute of no namespace
     */
    public static final QName ATTR_TERM_QN = new QName("term");

    /**
     * QName for scheme attribute of no namespace
     */
    public static final QName ATTR_SCHEME_QN = new QName("scheme");

    /**
     * QName for url attribute of no namespace
     */
    public static final QName ATTR_URL_QN = new QName("url");

    /**
     * QName for uri attribute of no namespace
     */
    public static final QName ATTR_URI_QN = new QName("uri");

    /**
     * QName for version attribute of no namespace
     */
    public static final QName ATTR_VERSION_QN = new QName("version");

    /**
     * QName for original version attribute of no namespace
     */
    public static final QName ATTR_ORIGINAL_VERSION_QN = new QName("original_version");

    /**
     * QName for type attribute of no namespace
     */
    public static final QName ATTR_TYPE_QN = new QName("type");

    /**
     * QName for length attribute of no namespace
     */
    public static final QName ATTR_LENGTH_QN = new QName("length");

    /**
     * QName for domain attribute of no namespace
     */
    public static final QName ATTR_DOMAIN_QN = new QName("domain");

    /**
     * Attribute value for optional entry type in entry creation
     */
    public static final String ATTR_CREATE_ENTRY_TYPE = "type";

    /**
     * Attribute value for setting the array at the end of the path in entry update
     */
    public static final String ATTR_UPDATE_ENTRY_SET = "set";

    /**
     * Attribute value for appending the array at the end of the path in entry update
     */
    public static final String ATTR_UPDATE_ENTRY_APPEND = "append";

    /**
     * Default atom 1.0 content-type 
     */
    public static final String ATOM_CONTENT_TYPE = "application/atom+xml";
}
