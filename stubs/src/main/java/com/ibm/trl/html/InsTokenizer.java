package com.ibm.trl.html;

import java.io.IOException;
import java.io.Reader;

import org.cyberneko.html.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Stand-in for the HTML tokenizer of the filter library, which is not available: it hands the
 * parsing on to NekoHTML (lower-case names, balanced tags, html/head/body always present) and
 * delivers SAX events whose text and attribute values are escaped again as in the source, since
 * the filter chain writes them to its output unchanged. Script and style text stays raw.
 */
public class InsTokenizer {

	private InsTokenizer() {
	}

	/** Escapes a value for markup or for a comment: &amp; &lt; &gt; &quot; and "--". */
	public static String escape(String value) {
		return escape(value, true);
	}

	private static String escape(String value, boolean all) {
		if (value == null)
			return null;
		StringBuilder buf = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append(all ? "&quot;" : "\""); break;
			case '-': buf.append(all && i > 0 && value.charAt(i - 1) == '-' ? "&#45;" : "-"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/** Parses the HTML read from in and sends its events to handler and lexical. */
	public static void parse(Reader in, ContentHandler handler, LexicalHandler lexical) throws IOException, SAXException {
		SAXParser parser = new SAXParser();
		parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
		parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
		parser.setFeature("http://cyberneko.org/html/features/scanner/ignore-specified-charset", true);
		Escaper escaper = new Escaper(handler, lexical);
		parser.setContentHandler(escaper);
		parser.setProperty("http://xml.org/sax/properties/lexical-handler", escaper);
		parser.parse(new InputSource(in));
	}

	private static final class Escaper implements ContentHandler, LexicalHandler {
		private final ContentHandler handler;
		private final LexicalHandler lexical;
		private int rawText;

		Escaper(ContentHandler handler, LexicalHandler lexical) {
			this.handler = handler;
			this.lexical = lexical;
		}

		private static boolean isRawText(String name) {
			return "script".equalsIgnoreCase(name) || "style".equalsIgnoreCase(name);
		}

		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			AttributesImpl escaped = new AttributesImpl();
			for (int i = 0; i < atts.getLength(); i++)
				escaped.addAttribute(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), atts.getType(i),
						escape(atts.getValue(i), false));
			if (isRawText(localName))
				rawText++;
			handler.startElement(uri, localName, qName, escaped);
		}

		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (isRawText(localName) && rawText > 0)
				rawText--;
			handler.endElement(uri, localName, qName);
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (rawText > 0) {
				handler.characters(ch, start, length);
			} else {
				String text = escape(new String(ch, start, length), false);
				handler.characters(text.toCharArray(), 0, text.length());
			}
		}

		public void setDocumentLocator(Locator locator) { handler.setDocumentLocator(locator); }
		public void startDocument() throws SAXException { handler.startDocument(); }
		public void endDocument() throws SAXException { handler.endDocument(); }
		public void startPrefixMapping(String prefix, String uri) throws SAXException { handler.startPrefixMapping(prefix, uri); }
		public void endPrefixMapping(String prefix) throws SAXException { handler.endPrefixMapping(prefix); }
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { handler.ignorableWhitespace(ch, start, length); }
		public void processingInstruction(String target, String data) throws SAXException { handler.processingInstruction(target, data); }
		public void skippedEntity(String name) throws SAXException { handler.skippedEntity(name); }
		public void startDTD(String name, String publicId, String systemId) throws SAXException { lexical.startDTD(name, publicId, systemId); }
		public void endDTD() throws SAXException { lexical.endDTD(); }
		public void startEntity(String name) throws SAXException { lexical.startEntity(name); }
		public void endEntity(String name) throws SAXException { lexical.endEntity(name); }
		public void startCDATA() throws SAXException { lexical.startCDATA(); }
		public void endCDATA() throws SAXException { lexical.endCDATA(); }
		public void comment(char[] ch, int start, int length) throws SAXException { lexical.comment(ch, start, length); }
	}
}
