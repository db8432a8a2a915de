/*
 * Converts an RSS 0.9x, 1.0 or 2.0 stream into Atom 1.0 events as it is read, acting as an
 * XMLEventReader over a raw XMLStreamReader. When nextEvent or peek finds the queue empty, it
 * calls parse, which advances the raw reader until one RSS construct is recognised and queues the
 * Atom events for it; callers then drain that queue in order. The first start element fixes
 * version and feedNS, which every later mapping depends on. The item flag decides how pubDate and
 * description are mapped. Foreign elements are copied through unchanged, and unmapped RSS elements
 * are skipped.
 */
package zero.assemble.flow.feed.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.XMLEventAllocator;

import zero.assemble.flow.feed.events.DateTime;
import zero.assemble.flow.stream.utils.StAXUtils;

public class RSS2ATOMEventReader implements XMLEventReader, FeedConstants {

	private static String RSS_USERLAND_NS2 = "http://backend.userland.com/rss2";
	private static String RSS_USERLAND_NS21 = "http://backend.userland.com/rss2.1";
	private static String RSS_USERLAND_NS = "http://backend.userland.com/rss";
	private static String RSS_USERLAND_NSBLOG = "http://blogs.law.harvard.edu/tech/rss";
	
	
	/**
	 * Elements of the content module named encoded become Atom content, with their markup copied
	 * as events.
	 */
	private static QName QN_CONTENT_ENCODED = new QName("http://purl.org/rss/1.0/modules/content/", "encoded");
	
	/**
	 * Known RSS 2.0 namespaces; they matter only when a namespaced rss root carries no version
	 * attribute.
	 */
	private static Set<String> RSS_20_NS_SET = new HashSet<String>();
	
	/**
	 * FIFO buffer between parse, which fills it, and nextEvent and peek, which drain it.
	 */
	private Queue<XMLEvent> eventList = new LinkedList<XMLEvent>();

	private XMLEventFactory eventFactory = StAXUtils.instance.getEventFactory();
	
	protected XMLStreamReader reader;
	/**
	 * Turns the raw reader's current position into an event; copyEvents uses it for verbatim
	 * copying.
	 */
	protected XMLEventAllocator allocator;

	public RSS2ATOMEventReader(XMLStreamReader reader, XMLEventAllocator eventAllocator) {
		this.reader = reader;
		this.allocator = eventAllocator;
				
		// The StartDocument is queued before anything is read, so the first nextEvent returns it
		// without touching the raw reader.
		StartDocument start = eventFactory.createStartDocument(reader.getEncoding(), reader.getVersion());
		eventList.add(start);
		
	}

	/**
	 * Reports true while events are queued or the raw reader has more input; a stream error is
	 * reported as no more events rather than thrown.
	 */
	public boolean hasNext() {
		boolean result = false;
		
		try {
			if (!eventList.isEmpty() || reader.hasNext()) {
				result = true;
			}				
		} catch(XMLStreamException ex) {
			result = false;
		}
		
		return result;		
	}

	public XMLEvent nextEvent() throws XMLStreamException {
		
		// Parsing is lazy. If the raw input is exhausted and parse queued nothing, remove throws
		// NoSuchElementException.
		if (eventList.isEmpty()) {
			parse();
		}
		
		XMLEvent event = eventList.remove();
				
		return event;
	}

	public XMLEvent peek() throws XMLStreamException {
		
		if (eventList.isEmpty()) {
			parse();
		}
		
		// Unlike nextEvent, this returns null instead of throwing when parse queued nothing.
		return eventList.peek();
	}

	/**
	 * Stays true until the root element has been handled by parseFeedElement.
	 */
	private boolean isStarted = true;
	
	/**
	 * Both are set by parseFeedElement before any other element is mapped, or an exception ends
	 * the read, so later equals calls on them do not see null.
	 */
	private String version = null;
	private String feedNS = null;

	
	private String getCurrentNamespaceURI() throws XMLStreamException {
		String ns = reader.getNamespaceURI();
		// Unqualified elements report null, but feedNS is the empty string for unqualified RSS, so
		// null is mapped to empty for the comparisons to match.
		if (ns == null) {
			ns = "";
		}
		return ns;
	}
	
	private void copyEvents(boolean withElement) throws XMLStreamException {
		// Level starts at 1 when the reader is already inside the element, so the enclosing end
		// tag stops the copy without being queued; with 0 the current start tag is counted and its
		// matching end tag is queued. For <x><y/></x> with withElement true, levels go 1, 2, 1, 0
		// and all four events are queued. The reader is left on that end tag, so parse's next call
		// to next moves past it.
		int level = withElement ? 0 : 1;
		do {
			XMLEvent event = allocator.allocate(reader);
			if (event.isStartElement()) {
				level++;
			} else if (event.isEndElement()) {
				if (--level == 0) {
					if (withElement) { 
						eventList.add(event);
					}
					break;
				}
			}
			eventList.add(event);
			reader.next();
		} while(true);		
		
	}

	static {
		// Filled once at class load and consulted only in parseFeedElement.
		RSS_20_NS_SET.add(RSS_USERLAND_NS2);
		RSS_20_NS_SET.add(RSS_USERLAND_NS21);
		RSS_20_NS_SET.add(RSS_USERLAND_NS);
		RSS_20_NS_SET.add(RSS_USERLAND_NSBLOG);		
		
	}

	
	/**
	 * True between an item's start and end tags; inside an item, pubDate yields both published and
	 * updated, and description yields summary instead of subtitle.
	 */
	private boolean parsingItem = false;
	
	/**
	 * Reads raw events until one RSS construct has produced Atom events, then returns so the
	 * caller can drain them.
	 */
	private void parse() throws XMLStreamException {
		while (reader.hasNext()) {
			int type = reader.next();
			switch (type) {
			case XMLStreamReader.START_ELEMENT:
				// The first start element is the root; it becomes the Atom feed start, and the
				// reader is moved to the channel.
				if (isStarted) {
					parseFeedElement();
					isStarted = false;
				} else {
					String namespaceURI = getCurrentNamespaceURI();
					String localName = reader.getLocalName();			
					
					if (namespaceURI.equals(feedNS)) {
						// A false result sends the loop on to the next raw event; events already
						// queued, such as a logo from image, stay queued.
						if (!parseRSSElement(localName)) {
							continue;
						}
					} else if (namespaceURI.equals(QN_CONTENT_ENCODED.getNamespaceURI()) && localName.equals(QN_CONTENT_ENCODED.getLocalPart())) {
						addContent();
					} else {
						// Elements from any other namespace pass through unchanged, with all their
						// descendants.
						copyEvents(true);
					}					
				}
				return;
			case XMLStreamReader.END_ELEMENT:
				String ns = getCurrentNamespaceURI();
				// Only the item end tag produces output; every other end tag is passed over,
				// including the ones that handlers leave the reader on.
				if (ns.equals(feedNS)) {
					String name = reader.getLocalName();
					if (name.equals("item")) {
						eventList.add(eventFactory.createEndElement(ATOM10_ENTRY_QN, null));						
						parsingItem = false;
						return;
					} 
				}
				break;
			case XMLStreamReader.END_DOCUMENT:
				// End of input closes the Atom feed before ending the document.
				addEndDocument();
				return;
			}
		}
	}

	private void addEndDocument() {
		eventList.add(eventFactory.createEndElement(ATOM10_FEED_QN, null));
		eventList.add(eventFactory.createEndDocument());
	}
	
	
	/**
	 * Empty or whitespace-only links queue nothing and return false; every queued link is typed
	 * text/html.
	 */
	private boolean addLink(String rel, String link) throws XMLStreamException {		
		boolean result = false;
		if (link != null) {
			link = link.trim();
			if (link.length() > 0) {
				List<Attribute> attrs = new ArrayList<Attribute>();  
				attrs.add(eventFactory.createAttribute(ATTR_REL_QN, rel));
				attrs.add(eventFactory.createAttribute(ATTR_TYPE_QN, "text/html"));
				attrs.add(eventFactory.createAttribute(ATTR_HREF_QN, link));
				eventList.add(eventFactory.createStartElement(ATOM10_LINK_QN, attrs.iterator(), null));
				eventList.add(eventFactory.createEndElement(ATOM10_LINK_QN, null));
				result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * getElementText consumes the element up to its end tag.
	 */
	private boolean addLink(String rel) throws XMLStreamException {
		String link = reader.getElementText();
		return addLink(rel,link);
	}	
	
	
	private boolean addSimpleElementWithValue(String name, String value) throws XMLStreamException {
		
		eventList.add(eventFactory.createStartElement("", "http://www.w3.org/2005/Atom", name));
		if (value != null) {
			eventList.add(eventFactory.createCharacters(value));
		}
		eventList.add(eventFactory.createEndElement("", "http://www.w3.org/2005/Atom", name));
		
		return true;		
	}
	
	/**
	 * A null value queues nothing but still counts as handled; the DateTime event is built from
	 * the raw text.
	 */
	private boolean addDate(String name, String value) throws XMLStreamException {
		
		if (value != null) {
			DateTime dt = new DateTime(value);
			eventList.add(eventFactory.createStartElement("", "http://www.w3.org/2005/Atom", name));
			eventList.add(dt);
			eventList.add(eventFactory.createEndElement("", "http://www.w3.org/2005/Atom", name));
		}
		
		return true;
	}
	
	private boolean addDate(String name) throws XMLStreamException {
		String value = reader.getElementText();
		return addDate(name, value);
		
	}

	private boolean addSimpleElement(String name) throws XMLStreamException {
		
		eventList.add(eventFactory.createStartElement("","http://www.w3.org/2005/Atom", name));
		// getInnerText concatenates text at any depth and leaves the reader on this element's end
		// tag.
		String value = getInnerText();
		if (value != null) {
			eventList.add(eventFactory.createCharacters(value));
		}
		eventList.add(eventFactory.createEndElement("","http://www.w3.org/2005/Atom", name));
		
		return true;		
	}
	
	private boolean addPerson(String personType) throws XMLStreamException {
		boolean result = false;
		
		String person = reader.getElementText();
		
		if (person != null) {
			person = person.trim();
			if (person.length() > 0) {
				eventList.add(eventFactory.createStartElement("", "http://www.w3.org/2005/Atom", personType));			
				
				// Text of the form "a (b)" is split at the first parenthesis, and the last
				// character is dropped as the closing one; whichever half has an @ after its first
				// character becomes the email. "Ann (x@y)" gives name "Ann " with its trailing
				// space and email "x@y"; "x@y (Ann)" gives name "Ann" and email "x@y ". A
				// parenthesis at position 0 causes no split.
				int index = person.indexOf("(");
				if (index > 0) {
					String authorname = person.substring(0,index);
					String authoremail = person.substring(index+1,person.length() -1);
					
					if (authoremail.indexOf("@") > 0) {
						addSimpleElementWithValue("name", authorname);
						addSimpleElementWithValue("email", authoremail);				
					} else {
						addSimpleElementWithValue("name", authoremail);
						addSimpleElementWithValue("email", authorname);				
					}
					
				} else {
					// Without a split, the whole text is an email if it has an @ past its first
					// character, and a name otherwise.
					if (person.indexOf("@") > 0) {
						addSimpleElementWithValue("email", person);
					} else {
						addSimpleElementWithValue("name", person);
					}
				}
				
				eventList.add(eventFactory.createEndElement("", "http://www.w3.org/2005/Atom", personType));			
				result = true;
			}
		}
		
		return result;
	}
	

	private boolean addGenerator() throws XMLStreamException {
		boolean result = false;
		String value = reader.getElementText();
		if (value != null) {
			eventList.add(eventFactory.createStartElement(ATOM10_GENERATOR_QN, null, null));
			eventList.add(eventFactory.createCharacters(value));
			eventList.add(eventFactory.createEndElement(ATOM10_GENERATOR_QN, null));
			result = true;
		}
		
		return result;
	}	
	
	private boolean addItem() throws XMLStreamException {
		
		eventList.add(eventFactory.createStartElement(ATOM10_ENTRY_QN, null, null));

		// For RSS 1.0, the item's rdf:about becomes a via link inside the entry.
		processRDFAbout();
		
		return true;
	}
	
	

	private boolean addTextContent(QName qname) throws XMLStreamException {
		// The html type marks the copied children as markup for Atom consumers.
		Attribute uri = eventFactory.createAttribute(ATTR_TYPE_QN, "html");
		List<Attribute> attrs = new ArrayList<Attribute>();
		attrs.add(uri);

		// Prefixed declarations from the source element are carried over so that copied
		// descendants can still resolve their prefixes; the default declaration is left out.
		List<Namespace> nsList = processNamespaces();
		
		eventList.add(eventFactory.createStartElement(qname, attrs.iterator(), nsList.iterator()));
		// Stepping into the element makes copyEvents start at its first child and stop at its end
		// tag without copying it; an empty element copies nothing.
		reader.next();		
		copyEvents(false);
		
		eventList.add(eventFactory.createEndElement(qname, null));

		return true;
		
	}

	private boolean addSummary() throws XMLStreamException {
		return addTextContent(ATOM10_SUMMARY_QN);
	}
	
	private boolean addContent() throws XMLStreamException {
		return addTextContent(ATOM10_CONTENT_QN);
	}
		
	
	/**
	 * Reads only attributes and leaves the reader on the start tag; rel is always enclosure, and
	 * href, type and length are added only when present.
	 */
	private boolean addEnclosure() {
		List<Attribute> attrs = new ArrayList<Attribute>();
		String url = reader.getAttributeValue("", "url");
		String type = reader.getAttributeValue("", "type");
		String length = reader.getAttributeValue("", "length");

		attrs.add(eventFactory.createAttribute(ATTR_REL_QN, "enclosure"));
		if (url != null) {
			attrs.add(eventFactory.createAttribute(ATTR_HREF_QN,url));
		}
		if (type != null) {
			attrs.add(eventFactory.createAttribute(ATTR_TYPE_QN, type));
		}
		if (length != null) {
			attrs.add(eventFactory.createAttribute(ATTR_LENGTH_QN, length));
		}
		
		eventList.add(eventFactory.createStartElement(ATOM10_LINK_QN, attrs.iterator(), null));
		eventList.add(eventFactory.createEndElement(ATOM10_LINK_QN, null));
		
		return true;
	}

	
	private boolean addCategory() throws XMLStreamException {
		// The attribute is read before getElementText, which moves the reader to the end tag,
		// where attributes are no longer available.
		String domain = reader.getAttributeValue("", "domain");
		String category = reader.getElementText();
		
		List<Attribute> attrs = new ArrayList<Attribute>();
		
		if (category != null) {
			attrs.add(eventFactory.createAttribute(ATTR_TERM_QN,category));
		}
		if (domain != null) {
			attrs.add(eventFactory.createAttribute(ATTR_SCHEME_QN, domain));
		}
		
		eventList.add(eventFactory.createStartElement(ATOM10_CATEGORY_QN, attrs.iterator(), null));
		eventList.add(eventFactory.createEndElement(ATOM10_CATEGORY_QN, null));

		return true;
	}
	
	private boolean addIcon() throws XMLStreamException {
		boolean result = false;

		// Searches the image element for its url child in the feed namespace; that child's text
		// becomes an Atom logo.
		QName urlQN = new QName(feedNS,"url");
		
		if (toElement(urlQN)) {
			result = addSimpleElement("logo");
			// addSimpleElement left the reader on the url end tag; stepping once and counting from
			// level 1 skips the rest of image up to its end tag.
			reader.next();
			toEndOfElement(1);
		}
				
		return result;
	}
	
	private String getRDFAttributeValue(String attr) throws XMLStreamException {
		// The unqualified attribute is tried first and then the RDF namespace, so both about and
		// rdf:about forms are accepted.
		String value = reader.getAttributeValue("", attr);
		if (value == null) {
			value = reader.getAttributeValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", attr);
		}
		return value;
	}
	
	/**
	 * Maps one RSS element in feedNS to Atom and returns true when parse should return; every path
	 * leaves the reader on or before this element's end tag, which parse then passes over.
	 */
	private boolean parseRSSElement(String name) throws XMLStreamException {
		
		if (name.equals("title")) {
			return addSimpleElement(name);
		} 
		
		if (name.equals("link")) {
			return addLink("alternate");
		}
			
		if (name.equals("copyright")) {
			return addSimpleElement("rights");
		}		

		if (name.equals("managingEditor")) {
			return addPerson("author");
		}
				
		if (name.equals("author")) {
			return addPerson("author");
		}		
		
		if (name.equals("generator")) {
			return addGenerator();
		} 
		
		if (name.equals("image")) {
			// RSS 1.0 images name their target in rdf:resource, while other versions hold it in a
			// url child. Both branches fall through to return false, so parse keeps reading.
			if (version.equals("1.0")) {
				String value = getRDFAttributeValue("resource");
				if (value != null) {
					addSimpleElementWithValue("logo", value);
				}
				toEndOfElement(0);
			} else {
				addIcon();
			}
		} else if (name.equals("item")) {
			parsingItem = true;			
			return addItem();
		} else if (name.equals("enclosure")) {
			return addEnclosure();
		} else if (name.equals("comments")) {
			return addLink("comments");
		} else if (name.equals("pubDate")) {
			if (parsingItem) {
				// The text is read once because getElementText consumes it, and the same value
				// feeds both dates.
				String value = reader.getElementText();
				addDate("published",value);
				addDate("updated",value);
				return true;
			}
			// A channel-level pubDate is skipped.
			toEndOfElement(0);
		} else if (name.equals("lastBuildDate")) {
			return addDate("updated");
		} else if (name.equals("guid")) {
			return addSimpleElement("id");
		} else if (name.equals("source")) {
			// The url attribute has to be read before skipping to the end tag.
			String url = reader.getAttributeValue("", "url");
			toEndOfElement(0);
			return addLink("via", url);
		} else if (name.equals("category")) {
			return addCategory();
		} else if (name.equals("description")) {
			if (parsingItem) {
				return addSummary();
			} else {
				return addSimpleElement("subtitle");
			}
		} else {	
			// Unknown RSS elements are skipped whole.
			toEndOfElement(0);
		}
		
		return false;
	}

	/**
	 * Takes only the namespace declarations on the current start tag and drops those without a
	 * prefix.
	 */
	private List<Namespace> processNamespaces( ) {
		int namespaceCount = reader.getNamespaceCount();		
		List<Namespace> nsList = new ArrayList<Namespace>(namespaceCount);
		
		for (int i=0;i < namespaceCount;i++) {
			String prefix = reader.getNamespacePrefix(i);
			String namespace = reader.getNamespaceURI(i);
			if (prefix != null && prefix.length() > 0) {
				nsList.add(eventFactory.createNamespace(prefix,namespace));
			}
		}
		return nsList;
	}
	
	
	private void processRDFAbout() throws XMLStreamException {
		if (version.equals("1.0")) {
			String value = getRDFAttributeValue("about");
			if (value != null) {
				addLink("via", value);
			}
		}		
	}
	
	private boolean parseFeedElement()  throws XMLStreamException {
		QName rssName = reader.getName();		
		// RSS 1.0 fixes its own namespace. The RSS_QN root uses its version attribute, or 0.9 when
		// it has none, and unqualified elements. Any other root must be named rss and takes its
		// own namespace; without a version attribute, that namespace must be in RSS_20_NS_SET to
		// count as 2.0, or an exception ends the read.
		if (rssName.equals(RSS_10_QN)) {
			version = "1.0";
			feedNS = "http://purl.org/rss/1.0/";
		} else if (rssName.equals(RSS_QN)) {
			version = reader.getAttributeValue("","version");
			if (version == null) {
				version = "0.9";
			}
			feedNS = "";
		} else {
			if (!rssName.getLocalPart().equals("rss")) {
				throw new XMLStreamException("Unsupported RSS feed format");
			}
			
			version = reader.getAttributeValue("","version");
			feedNS = rssName.getNamespaceURI();
			if (version == null) {
				if (RSS_20_NS_SET.contains(feedNS)) {
					version = "2.0";
				} else {
					throw new XMLStreamException("Unknown RSS feed version");
				}
			}			
		}
		
		List<Namespace> nsList = processNamespaces();		
		// The Atom namespace is declared as the default on the feed, after the root's prefixed
		// declarations.
		nsList.add(eventFactory.createNamespace("http://www.w3.org/2005/Atom"));
		eventList.add(eventFactory.createStartElement(ATOM10_FEED_QN, null, nsList.iterator()));
				
		QName channelQN = new QName(feedNS, "channel");		
		// Moves the reader onto the channel start tag, searching at any depth; if none is found
		// before the root closes, the feed is closed at once.
		if (toElement(channelQN)) {			
			processRDFAbout();
		} else {
			addEndDocument();
		}
		
		return true;
	}

	
	/**
	 * Counts from the current event. Called with 0 on a start tag, it returns on the matching end
	 * tag; called with 1 from inside an element, it returns on that element's end tag. The reader
	 * is left on that end tag.
	 */
	private void toEndOfElement(int level) throws XMLStreamException {	
		int eventType = reader.getEventType();
		while (true) {
			if (eventType == XMLStreamReader.START_ELEMENT) {
				level++;
			} else if (eventType == XMLStreamReader.END_ELEMENT) {
				if (--level <= 0) {
					break;
				}
			}
			eventType = reader.next();
		}
	}	
	
	/**
	 * Searches the descendants of the current start tag at any depth and stops on the first match,
	 * leaving the reader on it; it returns false when the current element or the document ends
	 * first.
	 */
	private boolean toElement(QName elemQN) throws XMLStreamException {	
		assert reader.getEventType() == XMLStreamReader.START_ELEMENT;
		boolean result = false;
		
		int level = 1;
		while (reader.hasNext()) {
			int type = reader.next();
			if (type == XMLStreamReader.START_ELEMENT) {
				QName qn = reader.getName();
				if (!qn.equals(elemQN)) {
					level++;
				} else {
					result = true;
					break;
				}
			} else if (type == XMLStreamReader.END_ELEMENT) {
				if (--level <= 0) {
					break;
				}				
			}
		}
		return result;
	}

	/**
	 * Starts after the current start tag. Nested tags only change the depth, and the first end tag
	 * that takes the depth below zero is this element's own.
	 */
	private String getInnerText() throws XMLStreamException {
		StringBuilder buffer = new StringBuilder();
		int level = 0;
		while (true) {
			switch (reader.next()) {
			case XMLStreamReader.START_ELEMENT:
				level++;
				break;
			case XMLStreamReader.END_ELEMENT:
				if (--level < 0) {
					return buffer.toString();
				}
				break;
			case XMLStreamReader.CDATA:
			case XMLStreamReader.CHARACTERS:
			case XMLStreamReader.ENTITY_REFERENCE:
				buffer.append(reader.getText());
				break;
			}			
		}		
	}
	
	
	public void close() throws XMLStreamException {
		reader.close();
	}

	
	public String getElementText() throws XMLStreamException {
		// Delegates to the raw reader, so queued events are not consulted.
		return reader.getElementText();
	}

	public Object getProperty(String name) throws IllegalArgumentException {
		return null;
	}

	/**
	 * Reads through the queue, so events already queued or peeked come first and are consumed.
	 */
	public XMLEvent nextTag() throws XMLStreamException {
		return CachedEventReader.nextTag(this);
	}
	
	public Object next() {
		try {
			return nextEvent();
		} catch(XMLStreamException ex) {
			// Iterator's next declares no checked exception, so stream errors surface as
			// NoSuchElementException.
			throw new NoSuchElementException();
		}		
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

}
