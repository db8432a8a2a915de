/*
 * Wraps a StAX event stream over a feed and adds a chaining query API. Each where, top, uniqueBy
 * and orderBy call builds a new FeedReaderImpl over this reader's parent stream, so a chain of
 * calls becomes a stack of readers over one source. writeTo, toString and toNode drain the stream
 * and close it, and toFeed also reads the rest of it. A reader therefore gives its content once,
 * and a reader that has been chained from should not be read as well.
 */
package zero.assemble.flow.feed.utils.impl;

import groovy.lang.Closure;
import groovy.lang.ClosureException;
import groovy.xml.dom.DOMCategory;

import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.util.EventReaderDelegate;
import javax.xml.transform.Result;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.abdera.model.Document;
import org.apache.abdera.model.Feed;
import org.codehaus.groovy.runtime.GroovyCategorySupport;
import org.w3c.dom.Node;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.operator.FilterFeed;
import zero.assemble.flow.feed.utils.EntryFilter;
import zero.assemble.flow.feed.utils.FeedReader;
import zero.assemble.flow.feed.utils.FeedUtils;
import zero.assemble.flow.feed.utils.TruncateEntryFilter;
import zero.assemble.flow.feed.utils.UniqueEntryATOMElementFilter;
import zero.assemble.flow.feed.utils.UniqueEntryXPathFilter;
import zero.assemble.flow.feed.utils.ValueType;
import zero.assemble.flow.feed.utils.XPathEntryFilter;
import zero.assemble.flow.stream.utils.StAXUtils;
import zero.assemble.flow.util.DOMUtils;
import zero.assemble.flow.util.XPathUtils;
import zero.core.groovysupport.PropertyClosure;

public class FeedReaderImpl extends EventReaderDelegate implements FeedReader {

	public FeedReaderImpl(XMLEventReader eventReader) {
		super(eventReader);
	}

	/**
	 * The filter is applied to getParent(), not to this wrapper, so the new reader and this one
	 * share the underlying stream; EntryFilter has to be usable as a StAX event filter for
	 * createFilteredReader.
	 */
	public FeedReader where(EntryFilter filter) throws XMLStreamException {
		XMLEventReader eventReader = StAXUtils.instance.getInputFactory()
				.createFilteredReader(getParent(), filter);
		return new FeedReaderImpl(eventReader);
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#where(javax.xml.xpath.XPathExpression)
	 */
	public FeedReader where(XPathExpression expr) throws XMLStreamException {
		EntryFilter xpathFilter = new XPathEntryFilter(expr);
		return where(xpathFilter);
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#where(java.lang.String[])
	 */
	public FeedReader where(String... keywords) throws XMLStreamException {
		// The keywords are turned into one XPath by FilterFeed; if that XPath does not compile,
		// the checked exception is rethrown unchecked.
		String xpath = FilterFeed.generateXPathFromKeywords(keywords);
		try {
			XPathExpression expr = XPathUtils.createXPathExpression(xpath);
			return where(expr);
		} catch (XPathExpressionException xee) {
			throw new RuntimeException(xee);
		}
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#where(java.util.List)
	 */
	public FeedReader where(List keywords) throws XMLStreamException {
		// A null list adds no filter and returns this reader. Non-String items are dropped, so
		// ["a", 3] filters on "a" alone.
		if (keywords == null) {
			return this;
		}
		List<String> newArray = new ArrayList<String>();
		for (Object value : keywords) {
			if (value instanceof String) {
				newArray.add((String) value);
			}
		}
		return where(newArray.toArray(new String[0]));
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#where(groovy.lang.Closure)
	 */
	public FeedReader where(final Closure closure) throws XMLStreamException {
		// The argument count is checked once, when the filter is built, not for each entry.
		if (closure.getParameterTypes().length != 1) {
			throw new ClosureException(closure, new IllegalArgumentException(
					"Only 1 argument is allowed in filter method."));
		}
		return where(new EntryFilter() {
			@Override
			public boolean acceptEntry(Entry entry) {
				try {
					// Runs the closure with DOMCategory active, passing it the owner of a
					// PropertyClosure built over the entry's DOM node. The result is cast to
					// Boolean, so a closure that returns null or a non-Boolean fails here.
					return (Boolean) GroovyCategorySupport.use(
							DOMCategory.class, new PropertyClosure(entry
									.getNode()) {
								protected Object doCall() {
									return closure.call(getOwner());
								}
							});
				} catch (XMLStreamException e) {
					// acceptEntry cannot throw checked exceptions, so the stream error is wrapped.
					throw new RuntimeException(e);
				}
			}
		});
	}

	public Feed toFeed() {
		// Reads all remaining events into an Abdera document and returns its root feed.
		Document<Feed> doc = FeedUtils.getDocument(getParent());
		return doc.getRoot();
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#toNode()
	 */
	public Node toNode() {
		Node node;
		try {
			node = DOMUtils.instance.getNode(getParent());
		} catch (Throwable e) {
			try {
				getParent().close();
			} catch (XMLStreamException ex) {
				throw new RuntimeException(ex);
			}
			throw e;
		}
		try {
			// On success the parent is closed as well, so after toNode the reader cannot be read
			// again.
			getParent().close();
			return node;
		} catch (XMLStreamException ex) {
			throw new RuntimeException(ex);
		}
	}

	public FeedReader top(int count) throws XMLStreamException {
		// The TruncateEntryFilter built from count decides which entries pass.
		EntryFilter truncateEntryFilter = new TruncateEntryFilter(count);
		return where(truncateEntryFilter);
	}

	public FeedReader uniqueBy(XPathExpression expr) throws XMLStreamException {
		EntryFilter uniqueFilter = new UniqueEntryXPathFilter(expr);
		return where(uniqueFilter);
	}

	public FeedReader uniqueBy(String element) throws XMLStreamException {
		EntryFilter uniqueFilter = new UniqueEntryATOMElementFilter(element);
		return where(uniqueFilter);
	}

	public FeedReader orderBy(Comparator<Entry> comparator)
			throws XMLStreamException {
		// Sorting needs every entry before it can emit the first one, so SortedFeedReaderImpl
		// holds all entries in memory. Wrapping it in a FeedReaderImpl keeps further chaining
		// possible.
		return new FeedReaderImpl(new SortedFeedReaderImpl(getParent(),
				comparator));
	}

	public FeedReader orderBy(String element) throws XMLStreamException {
		// Sorts ascending by default.
		return orderBy(element, true);
	}

	public FeedReader orderBy(String element, boolean ascend)
			throws XMLStreamException {
		// The element name sets the value type: "published" and "updated" compare as date-times,
		// other names as strings.
		Comparator<Entry> comparator = new ATOMElementComparator(element,
				ascend);
		return orderBy(comparator);
	}

	public FeedReader orderBy(XPathExpression expr, ValueType type,
			boolean ascend) throws XMLStreamException {
		Comparator<Entry> comparator = new XPathComparator(expr, type, ascend);
		return orderBy(comparator);
	}

	public FeedReader orderBy(XPathExpression expr, ValueType type)
			throws XMLStreamException {
		return orderBy(expr, type, true);
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#writeTo(java.io.OutputStream)
	 */
	public void writeTo(OutputStream outputstream) throws XMLStreamException {
		// With no encoding given, output is written as UTF-8.
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory()
				.createXMLEventWriter(outputstream, "utf-8");
		writeTo(eventWriter);
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#writeTo(java.io.OutputStream, java.lang.String)
	 */
	public void writeTo(OutputStream outputstream, String encoding)
			throws XMLStreamException {
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory()
				.createXMLEventWriter(outputstream, encoding);
		writeTo(eventWriter);
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#writeTo(java.io.Writer)
	 */
	public void writeTo(Writer writer) throws XMLStreamException {
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory()
				.createXMLEventWriter(writer);
		writeTo(eventWriter);
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#writeTo(javax.xml.transform.Result)
	 */
	public void writeTo(Result result) throws XMLStreamException {
		XMLEventWriter eventWriter = StAXUtils.instance.getOutputFactory()
				.createXMLEventWriter(result);
		writeTo(eventWriter);
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#writeTo(javax.xml.stream.XMLEventWriter)
	 */
	public void writeTo(XMLEventWriter eventWriter) throws XMLStreamException {
		// Adding this reader drains every remaining event through the filter and sort chain into
		// the writer. The writer is then flushed but not closed, so the caller still owns the
		// target. Closing this reader closes the parent chain, so a second write has nothing to
		// read.
		eventWriter.add(this);
		eventWriter.flush();
		this.close();
	}

	/*
	 * (non-java-doc)
	 * @see zero.assemble.flow.feed.utils.FeedReader#toString()
	 */
	public String toString() {
		// Serialises the feed by draining and closing it. Any logging or debugger call to toString
		// therefore uses up the reader.
		StringWriter writer = new StringWriter();
		try {
			writeTo(writer);
			return writer.toString();
		} catch (XMLStreamException e) {
			throw new RuntimeException(e);
		}
	}
}
