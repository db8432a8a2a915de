/*
 * Passes every SAX and lexical event unchanged to the next filter in a chain, except that it drops
 * the end tag of an element that received no content. The only per-instance state is a flag:
 * startElement sets it, and characters, ignorableWhitespace and endElement clear it. endElement
 * reads the flag to decide whether the element was empty. It forwards the end tag only when the
 * flag is clear or the lower-cased name is in the static set of tags that must stay closed. The
 * other callbacks forward their arguments and add FINER entry and exit logging.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.AbstractFilter;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

class StreamingFormatter implements AbstractFilter{

	// constants ==========================================================================================================
	
	private static final String CLS  = StreamingFormatter.class.getCanonicalName();
	/**
	 * The logger takes a named resource bundle for its messages; every trace call below is guarded
	 * by isLoggable(FINER), so the argument arrays and String copies are built only when tracing
	 * is on.
	 */
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf"); 

	/**
	 * Element names, all lower case, whose end tag is kept even when the element is empty.
	 * endElement looks names up after lower-casing, so an entry holding upper-case letters would
	 * never match. Names absent from the set, such as br or p, lose their end tag when empty:
	 * startElement p followed directly by endElement p forwards only the start tag.
	 */
	private static final Set s_needsEndTag = new HashSet();
	static{
		s_needsEndTag.add("a");
		s_needsEndTag.add("abbr");
		s_needsEndTag.add("acronym");
		s_needsEndTag.add("address");
		s_needsEndTag.add("applet");
		s_needsEndTag.add("b");
		s_needsEndTag.add("bdo");
		s_needsEndTag.add("big");
		s_needsEndTag.add("blockquote");
		s_needsEndTag.add("caption");
		s_needsEndTag.add("center");
		s_needsEndTag.add("cite");
		s_needsEndTag.add("code");
		s_needsEndTag.add("del");
		s_needsEndTag.add("dfn");
		s_needsEndTag.add("dir");
		s_needsEndTag.add("div");
		s_needsEndTag.add("dl");
		s_needsEndTag.add("em");
		s_needsEndTag.add("fieldset");
		s_needsEndTag.add("font");
		s_needsEndTag.add("form");
		s_needsEndTag.add("frameset");
		s_needsEndTag.add("h1");
		s_needsEndTag.add("h2");
		s_needsEndTag.add("h3");
		s_needsEndTag.add("h4");
		s_needsEndTag.add("h5");
		s_needsEndTag.add("h6");
		s_needsEndTag.add("i");
		s_needsEndTag.add("iframe");
		s_needsEndTag.add("ins");
		s_needsEndTag.add("kbd");
		s_needsEndTag.add("label");
		s_needsEndTag.add("legend");
		s_needsEndTag.add("map");
		s_needsEndTag.add("menu");
		s_needsEndTag.add("noscript");
		s_needsEndTag.add("object");
		s_needsEndTag.add("ol");
		s_needsEndTag.add("optgroup");
		s_needsEndTag.add("pre");
		s_needsEndTag.add("q");
		s_needsEndTag.add("s");
		s_needsEndTag.add("samp");
		s_needsEndTag.add("script");
		s_needsEndTag.add("select");
		s_needsEndTag.add("small");
		s_needsEndTag.add("span");
		s_needsEndTag.add("strike");
		s_needsEndTag.add("strong");
		s_needsEndTag.add("sub");
		s_needsEndTag.add("sup");
		s_needsEndTag.add("textarea");
		s_needsEndTag.add("title");
		s_needsEndTag.add("tt");
		s_needsEndTag.add("u");
		s_needsEndTag.add("ul");
		s_needsEndTag.add("var");
		
		// The document-structure elements are kept closed too, so an empty html, head or body
		// still gets its end tag.
		s_needsEndTag.add("html");
		s_needsEndTag.add("head");
		s_needsEndTag.add("body");
	}

	// instance fields ====================================================================================================
	
	private boolean justAfterStartElement = false;
	
	/**
	 * Downstream filter that receives every event. It must be non-null, because each handler calls
	 * it without a check.
	 */
	private AbstractFilter next;
	
	// constructor(s) =====================================================================================================
	
	public StreamingFormatter(AbstractFilter next){
		this.next = next;
	}
	
	// methods ============================================================================================================
	
	public final void characters(char[] ch, int start, int length) throws SAXException{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS,"characters",new Object[] {new String(ch, start, length)});
		} 
		next.characters(ch, start, length);
		// Any text, even a zero-length chunk, marks the current element as non-empty, so its end
		// tag will be forwarded.
		justAfterStartElement = false;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "characters");
		}
	}

	/**
	 * Reports whether the range begins with the four characters of a comment opener. Ranges of
	 * three characters or fewer return false before any index is read, so the four reads stay
	 * inside the range. For example, <!--x with start 0 and length 5 gives true, and <!- with
	 * length 3 gives false.
	 */
	static final  boolean isComment(char[] ch, int start, int length){
		if(length <= 3)
			return false;
		
		return ch[start] == '<' && ch[start + 1] == '!' && ch[start + 2] == '-' && ch[start + 3] == '-';
	}
	
	public final void endDocument() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endDocument");
		}
		next.endDocument();
 
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endDocument");
		}
	}

	public final void endElement(String uri, String localName, String qName) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endElement", new Object[] {uri, localName, qName});
		}
		
		// an element left empty keeps its end tag only if it needs one
		String lowerLocalName = localName.toLowerCase();
		
		// Trace for a div holding an empty span: startElement div sets the flag, and startElement
		// span sets it again. endElement span finds it set, but span is in the set, so its end tag
		// goes on and the flag clears. endElement div then finds it clear and forwards too.
		// localName must be non-null, since it is lower-cased before this test.
		if(!justAfterStartElement || s_needsEndTag.contains(lowerLocalName)){
			next.endElement(uri, localName, qName);
		}
		// The flag is cleared whether or not the end tag was forwarded. The parent of a dropped
		// empty child therefore counts as non-empty and keeps its own end tag.
		justAfterStartElement = false;
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endElement");
		}

	}

	public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "ignorableWhitespace", new Object[] {new String(ch, start, length)});
		}

		next.ignorableWhitespace(ch, start, length);
		// Ignorable whitespace also counts as content and clears the flag.
		justAfterStartElement = false;
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "ignorableWhitespace");
		}
	}

	public final void processingInstruction(String target, String data) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "processingInstruction", new Object[] {target, data});
		}
		// Processing instructions, comments, CDATA, DTD and entity events leave the flag alone, so
		// an element whose only content is a comment still counts as empty in endElement.
		next.processingInstruction(target, data);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "processingInstruction");
		}
	}

	public final void setDocumentLocator(Locator locator) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "setDocumentLocator", new Object[] {locator});
		}
		next.setDocumentLocator(locator);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "setDocumentLocator");
		}
	}

	public final void startDocument() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startDocument");
		}
		next.startDocument();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startDocument");
		}
	}
	
	public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startElement", new Object[] {uri, localName, qName, attrs});
		}

		// The start tag is always forwarded at once and the end tag is decided later, so a dropped
		// element still reaches the next filter as a start tag with no matching end.
		next.startElement(uri, localName, qName, attrs);				
		// Marks that nothing has yet arrived inside the element just opened; a nested startElement
		// sets it again for the child.
		justAfterStartElement = true;
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startElement");
		}
	}

	public final void endPrefixMapping(String prefix) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endPrefixMapping", new Object[] {prefix});
		}
		next.endPrefixMapping(prefix);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endPrefixMapping");
		}
	}

	public final void skippedEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "skippedEntity", new Object[] {name});
		}
		next.skippedEntity(name);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "skippedEntity");
		}
	}

	public final void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startPrefixMapping", new Object[] {prefix, uri});
		}
		next.startPrefixMapping(prefix, uri);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startPrefixMapping");
		}
	}

	public final void comment(char[] ch, int start, int length) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "comment", new Object[] {new String(ch, start, length)});
		}
		next.comment(ch, start, length);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "comment");
		}
	}

	public final void endCDATA() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endCDATA");
		}	
		next.endCDATA();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endCDATA");
		}
	}

	public final void endDTD() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endDTD");
		}		
		next.endDTD();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endDTD");
		}
	}

	public final void endEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endEntity", new Object[] {name});
		}
		next.endEntity(name);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endEntity");
		}
	}

	public final void startCDATA() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startCDATA");
		}
		next.startCDATA();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS,  "startCDATA");
		}
	}

	public final void startDTD(String name, String publicId, String systemId) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startDTD", new Object[] {name, publicId, systemId});
		}
		next.startDTD(name, publicId, systemId);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startDTD");
		}
	}

	public final void startEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startEntity", new Object[] {name});
		}
		next.startEntity(name);
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startEntity");
		}
	}
}
