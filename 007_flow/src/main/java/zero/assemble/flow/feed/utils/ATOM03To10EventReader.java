/*
 * Wraps an event reader over an Atom 0.3 feed and rewrites each event so the stream reads as Atom
 * 1.0. Events are converted one at a time as they are pulled. peek runs the next parent event
 * through convertEvent and keeps the result in nextEvent, and nextEvent hands it out and clears
 * the slot. Element names move to the Atom 1.0 namespace or to a renamed 1.0 element, attributes
 * and namespace declarations are rewritten with them, and the created element is dropped with all
 * its content. lastElementName lets the text directly inside updated or published come out as a
 * DateTime event, and the static tables and event factory are shared by all instances.
 */
package zero.assemble.flow.feed.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import zero.assemble.flow.feed.events.DateTime;
import zero.assemble.flow.stream.utils.StAXUtils;

public class ATOM03To10EventReader  extends EventReaderDelegate implements FeedConstants{
	/**
	 * Atom 1.0 text-construct elements whose type attribute gets the short values; filled in the
	 * static block.
	 */
	private static Set<QName> ATOM_ELEMENTS_WITH_TEXT_CONSTRUCT = new HashSet<QName>();
	/**
	 * Atom 0.3 element names that map to a differently named Atom 1.0 element, rather than only a
	 * namespace change.
	 */
	private static Map<QName,QName> substituteMap = new HashMap<QName, QName>();

	private static XMLEventFactory eventFactory ;

	public ATOM03To10EventReader(XMLEventReader reader) {
		super(reader);
	}

	/**
	 * The rename table is checked first, so modified becomes updated rather than a 1.0 modified.
	 * Other names in the 0.3 namespace keep their local part and prefix under the 1.0 URI, and
	 * anything else is returned unchanged.
	 */
	private QName convertNamespace(QName qn) {
		QName name = substituteMap.get(qn);
		if(name == null){
			if(qn.getNamespaceURI().equals("http://purl.org/atom/ns#")){
				name = new QName("http://www.w3.org/2005/Atom",qn.getLocalPart(),qn.getPrefix());
			}else{
				name = qn;
			}
		}
		return name;
	}

	/**
	 * elemQN is the already converted element name, so the checks below compare against Atom 1.0
	 * names. Each attribute takes at most one branch, unmatched attributes are copied unchanged,
	 * and a version attribute on the feed element is left out.
	 */
	private List<Attribute> convertAttributes(QName elemQN,Iterator<?> iterator){
		List<Attribute> list = new ArrayList<Attribute>();
		while(iterator.hasNext()){
			Attribute attr = (Attribute) iterator.next();
			QName qn = attr.getName();
			String localPart = qn.getLocalPart();
			if (qn.getNamespaceURI().equals("http://purl.org/atom/ns#")) {
				// Create a new attribute:
				QName newQN = new QName("http://www.w3.org/2005/Atom", localPart, qn.getPrefix());
				attr = eventFactory.createAttribute(newQN, attr.getValue());
			} else if (qn.equals(ATTR_URL_QN)  && elemQN.getNamespaceURI().equals("http://www.w3.org/2005/Atom") ){
				// Change url attribute -> uri attribute:
					attr = eventFactory.createAttribute(ATTR_URI_QN, attr.getValue());
			} else if (qn.equals(ATTR_VERSION_QN) && elemQN.equals(ATOM10_FEED_QN)) {
				// Skip attribute version on feed element:
				continue;
			} else if (qn.equals(ATTR_TYPE_QN) && ATOM_ELEMENTS_WITH_TEXT_CONSTRUCT.contains(elemQN)) {
				// Check value of type attribute:
				String value = attr.getValue();
				// MIME-style values are shortened, e.g. type="text/plain" on title becomes
				// type="text". Any other value is kept, but the attribute is still recreated.
				if (value.equals("text/html")) {
					value = "html";
				} else if (value.equals("text/plain")) {
					value = "text";
				} else if (value.equals("application/xhtml+xml")) {
					value = "xhtml";
				}
				attr = eventFactory.createAttribute(ATTR_TYPE_QN, value);
			}
			list.add(attr);
		}
		return list;
	}


	/**
	 * Non-element events outside updated/published pass through untouched.
	 */
	private XMLEvent convertEvent(XMLEvent event) throws XMLStreamException {
		if(event.isStartElement()){
			StartElement start = (StartElement)event;
			QName qn = start.getName();
			if( qn.equals(ATOM03_CREATED_QN)){
				// Skips the rest of the created element, then returns whatever follows it. The
				// recursion through nextEvent and peek also converts that following event.
				toEndOfElement(getParent());
				return nextEvent();
			}else{
				QName newName = convertNamespace(qn);
				Iterator<?> attrs = start.getAttributes();
				// The converted list replaces the original iterator only when there are
				// attributes; otherwise the original iterator is passed on.
				if (attrs != null && attrs.hasNext()) {
					List<Attribute> attrList = convertAttributes(newName,attrs);
					attrs = attrList.iterator();
				}
				Iterator<?> namespaces = start.getNamespaces();
				if (namespaces != null && namespaces.hasNext()){
					namespaces = new NamespaceIterator(namespaces);
				}
				// Remembered so the following characters event can be recognized as this element's
				// text.
				lastElementName = newName;
				return eventFactory.createStartElement(newName,(Iterator) attrs ,(Iterator) namespaces);
			}
		}else if(event.isEndElement()){
			EndElement end = (EndElement)event;
			QName qn = end.getName();
			QName newName = convertNamespace(qn);
			// Cleared on every end tag, so text that follows a nested child's end tag is not
			// converted.
			lastElementName = null;
			return eventFactory.createEndElement(newName, null);
		}else if(event.isCharacters() && lastElementName != null) {
			// lastElementName holds the converted name, so 0.3 modified and issued also match here
			// through substituteMap.
			if(lastElementName.equals(ATOM10_UPDATED_QN) || lastElementName.equals(ATOM10_PUBLISHED_QN)){
				// The text content of ATOM 1.0 updated/published becomes a DateTime event
				DateTime dateTime = new DateTime(event.asCharacters());
				return dateTime;
			}
		}
		return event;
	}

	/**
	 * Consumes events up to and including the end tag that closes an element whose start was
	 * already read. Each nested start recurses to take its own end tag first: for
	 * <created><x/></created> the inner call takes </x> and the outer call returns at </created>.
	 */
	private void toEndOfElement(XMLEventReader reader) throws XMLStreamException {
		while(true){
			XMLEvent event = reader.nextEvent();
			if(event.isStartElement()){
				toEndOfElement(reader);
			}else if(event.isEndElement()){
				return;
			}
		}
	}

	static{
		substituteMap.put(ATOM03_MODIFIED_QN, ATOM10_UPDATED_QN);
		substituteMap.put(ATOM03_ISSUED_QN, ATOM10_PUBLISHED_QN);
		substituteMap.put(ATOM03_COPYRIGHT_QN, ATOM10_RIGHTS_QN);
		substituteMap.put(ATOM03_TAGLINE_QN, ATOM10_SUBTITLE_QN);
		substituteMap.put(ATOM03_URL_QN, ATOM10_URI_QN);

		ATOM_ELEMENTS_WITH_TEXT_CONSTRUCT.add(ATOM10_RIGHTS_QN);
		ATOM_ELEMENTS_WITH_TEXT_CONSTRUCT.add(ATOM10_SUBTITLE_QN);
		ATOM_ELEMENTS_WITH_TEXT_CONSTRUCT.add(ATOM10_SUMMARY_QN);
		ATOM_ELEMENTS_WITH_TEXT_CONSTRUCT.add(ATOM10_TITLE_QN);
		ATOM_ELEMENTS_WITH_TEXT_CONSTRUCT.add(ATOM10_CONTENT_QN);

		// Obtained once when the class loads and shared by all instances and by NamespaceIterator.
		eventFactory =  StAXUtils.instance.getEventFactory();
	}


	private QName lastElementName = null;
	@Override
	public Object next(){
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			throw new NoSuchElementException();
		}
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		// Reads through the lookahead so a peeked, already converted event is returned first.
		return CachedEventReader.nextTag(this);
	}

	/**
	 * One-event lookahead holding an already converted event; null means nothing is buffered.
	 */
	private XMLEvent nextEvent;
	@Override
	public XMLEvent nextEvent() throws XMLStreamException{
		// Filling the slot through peek makes peek and nextEvent return the same converted object
		// for the same position.
		if(nextEvent == null){
			nextEvent = peek();
		}
		XMLEvent result = nextEvent;
		nextEvent = null;
		return result;
	}
	@Override
	public XMLEvent peek() throws XMLStreamException {
		if(nextEvent == null){
			// Reached only with an empty slot, so each parent event is converted at most once.
			nextEvent = convertEvent(getParent().nextEvent());
		}
		return nextEvent;
	}

	/**
	 * Passes namespace declarations through, but one bound to the Atom 0.3 URI is recreated with
	 * the same prefix bound to the Atom 1.0 URI.
	 */
	private static class NamespaceIterator implements Iterator<Namespace>{
		private Iterator<?> iterator = null;
		public NamespaceIterator(Iterator<?> iterator){
			this.iterator = iterator;
		}

		@Override
		public boolean hasNext(){
			return iterator.hasNext();
		}
		@Override
		public Namespace next(){
			Namespace ns = (Namespace) iterator.next();
			if(ns.getNamespaceURI().equals("http://purl.org/atom/ns#")){
				String prefix = ns.getPrefix();
				ns = eventFactory.createNamespace(prefix, "http://www.w3.org/2005/Atom");
			}
			return ns;
		}

		public void remove(){
			throw new UnsupportedOperationException();
		}
	}
}
