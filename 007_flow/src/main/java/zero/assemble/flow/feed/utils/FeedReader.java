package zero.assemble.flow.feed.utils;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Result;
import javax.xml.xpath.XPathExpression;

import org.apache.abdera.model.Feed;
import org.w3c.dom.Node;

import zero.assemble.flow.feed.events.Entry;

/**
 * The FeedReader interface builds on the <code>javax.xml.stream.XMLEventReader</code> interface
 * and adds functionality for trivally detrmining the type of the resource represented as a feed
 * and aggregate multiple feeds into a single object.
 */
public interface FeedReader extends XMLEventReader {


    /**
     * Sets the filter for entries in the feed. The entries will return <b>true</b> if
     * they match the OGNL-style expression representated in the <code>filter</code> object.
     * @param expression The filter object
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating filter
     * @see zero.assemble.flow.feed.utils.EntryFilter
     */
    public FeedReader where(EntryFilter expression) throws XMLStreamException;


    /**
     * Sets the filter for entries in the feed. The entries will return <b>true</b> if
     * they match the OGNL-style expression provided by the <code>expression</code>
     * parameter and otherwise return <b>false</b>.
     * @param expression The expression to evaluate
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating filter
     */
    public FeedReader where(XPathExpression expression) throws XMLStreamException;

    /**
     * Sets the filter for entries in the feed. The entries will return <b>true</b> if
     * they match one or more of the OGNL-style expressions provided by the <code>expressions</code>
     * parameter and otherwise return <b>false</b>. Optionally, the string may start with "AND(" or "OR("
     * with the correct close parenthesis, and ',' seperators if more than one search criteria is
     * contained in the string. Default operator is "AND" so "OR(...)" is neccessary. These "search phrases"
     * may be nested by using this syntax for the internal phrases; internal phrase strings cannot
     * start with "SOLR:".
     * @param expressions The expressions to evaluate
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating filter
     * @see zero.assemble.flow.feed.utils.EntryFilter
     */
    public FeedReader where(String... expressions) throws XMLStreamException;

    /**
     * Sets the filter for entries in the feed. The entries will return <b>true</b> if
     * they match one or more of the OGNL-style expressions provided by the <code>expressions</code>
     * parameter and otherwise return <b>false</b>. Optionally, the OGNL expressions may 
     * contain the characters "SOLR:" followed by a SOLR-compatible query string if the
     * feed is built on a database backend. Expressions can also be EntryFilters and XPathExpressions.
     * @param expressions The list of expressions
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader where(List expressions) throws XMLStreamException;

    /**
     * Sets the limit on the number of entries to return.
     * @param numResults The max number of results to return
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader top(int numResults) throws XMLStreamException;

    /**
     * Determines if the the union of resources at the path selected by <tt>xpe</tt>
     * build sequentially on the lowest position of the same elements
     * in the resource collection.
     * @param xpe The expression selecting the element path
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader uniqueBy(XPathExpression xpe) throws XMLStreamException;

    /**
     * Determines if the the union of resources at the <tt>elementPath</tt>
     * build sequentially on the lowest position of the same elements
     * in the resource collection.
     * @param elementPath - A comma-separated list of <tt>Element</tt> names
     * e.g.: <tt>category.uri</tt>
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader uniqueBy(String elementPath) throws XMLStreamException;

    /**
     * Sorts the feed based on using the comparator to sort the list. ORDER_BY does not
     * impose ordering on elements themselves, but on properties of elements
     * as they appear in the collection of resources. 
     * @param comparator A comparator object to sort with
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader orderBy(Comparator<Entry> comparator) throws XMLStreamException;

    /**
     * Sorts the feed in ascending order on the resource properties associated with the
     * entry element expression in the <code>element</code> parameter. ORDER_BY does not
     * impose ordering on elements themselves, but on properties of elements
     * as they appear in the collection of resources.
     * @param element Entry element expression to sory by
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader orderBy(String element) throws XMLStreamException;

    /**
     * Sorts the feed on the resource properties associated with the
     * entry element expression in the <code>element</code> parameter. ORDER_BY does not
     * impose ordering on elements themselves, but on properties of elements
     * as they appear in the collection of resources.
     * @param element Entry element expression to sory by
     * @param ascend Whether to sort in ascending order
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader orderBy(String element, boolean ascend) throws XMLStreamException;

    /**
     * Sorts the feed in ascending order on the resource properties associated with the
     * entry element expression in the <code>expression</code> parameter as the type provided
     * in the <code>type</code> parameter.
     * @param expression Entry element expression to sort by
     * @param type Value type to sort by
     * @return This FeedReader instance
     * @throws javax.xml.stream.XMLStreamException In the event of error creating the filter
     */
    public FeedReader orderBy(XPathExpression expression, ValueType type) throws XMLStreamException;

    /**
     * Sorts the feed on the value picked by the expression, read as the given value type, in
     * ascending order when ascend is true.
     */
    public FeedReader orderBy(XPathExpression expression, ValueType type, boolean ascend) throws XMLStreamException;

    /**
     * Returns a Abdera Feed object represeting the feed.
     * @return The Abdera feed object
     */
    public Feed toFeed();

    /**
     * Builds a feed from the {@link XMLEventReader interface} object and returns
     * the object as a {@link Node} object.
     * @return DOM Node represeting the feed
     * @throws javax.xml.stream.XMLStreamException On XML error
     */
    public Node toNode() throws XMLStreamException;

    /**
     * Serializes a FeedReader object as a sequence of XMLEvents using the StAX API
     * @param eventWriter A valid handler that supports the {@link javax.xml.stream.XMLEventWriter} interface
     * @throws javax.xml.stream.XMLStreamException If there is an fatal error writing the XMLEvents
     */
    public void writeTo(XMLEventWriter eventWriter) throws XMLStreamException;

    /**
     * Serializes a FeedReader object to the OutputStream
     * @param stream The OutputStream to write feed to
     * @throws javax.xml.stream.XMLStreamException If there is an fatal error writing the OutputStream
     */
    public void writeTo(OutputStream stream) throws XMLStreamException;

    /**
     * Convenience method to serialize a FeedReader to a OutputStream and
     * declare the encoding using the XML format. To serialize string-based
     * to OutputStream or Writer, use the {@link #writeTo(javax.xml.transform.Result)}
     * method.
     * @param stream The OutputStream to write feed to
     * @param encoding The character encoding string
     * @throws javax.xml.stream.XMLStreamException If there is an fatal error writing the OutputStream
     */
    public void writeTo(OutputStream stream, String encoding) throws XMLStreamException;

    /**
     * Convenience method to serialize a FeedReader to a writer.
     * @param writer The Writer to write feed to
     * @throws javax.xml.stream.XMLStreamException If there is an fatal error writing the OutputStream
     */
    public void writeTo(Writer writer) throws XMLStreamException;

    /**
     * Serializes a FeedReader object to the Result handler. This method can be used to easily serialize
     * to a OutputStream, Writer and DOMResult.
     * @param result The Result handler. DOMResult is best used with the {@link #toNode()} method
     * @throws javax.xml.stream.XMLStreamException If there is an fatal error writing the Result handler
     */
    public void writeTo(Result result) throws XMLStreamException;

}
