/*
 * Turns SAX and lexical events into markup text written to a Writer, and forwards nothing to any
 * other filter. It writes start tags, end tags, character data, comments, processing instructions
 * and a DOCTYPE line. CDATA markers, entity boundaries, prefix mappings, ignorable whitespace,
 * skipped entities and the locator produce no output. When the sink is null, each handler only
 * logs, so events are consumed without output. An IOException from the writer is wrapped in a
 * SAXException, and endDocument flushes the writer without closing it.
 */
package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.html.AbstractFilter;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StreamingSerializer implements AbstractFilter{

	// constants ==========================================================================================================
	
	private static final String CLS  = StreamingSerializer.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf"); 

	// instance fields ====================================================================================================
	private final Writer sink;
	/**
	 * Computed once from the final sink, so each handler tests a boolean instead of comparing the
	 * writer with null.
	 */
	private final boolean sinkNotNull;

	// constructor(s) =====================================================================================================
	
	public StreamingSerializer(Writer sink){
		this.sink = sink;
		sinkNotNull = (this.sink != null);
	}

	// methods ============================================================================================================
	
	public final void characters(char[] ch, int start, int length) throws SAXException{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS,"characters",new Object[] {new String(ch, start, length)});
		} 
		if(sinkNotNull){
			try{
				// Characters are written exactly as received, with no escaping of markup
				// characters. CDATA content also arrives here, so it appears without CDATA
				// markers.
				sink.write(ch, start, length);
			}catch(IOException e){
				throw new SAXException(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "characters");
		}
	}

	public final void endDocument() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endDocument");
		}
		if(sinkNotNull){
			try{
				sink.flush();
			}catch(IOException e){
				throw new SAXException(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endDocument");
		}
	}

	public final void endElement(String uri, String localName, String qName) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endElement", new Object[] {uri, localName, qName});
		}
		
		if(sinkNotNull){
			try{
				// Uses localName, as startElement does, so both tags of an element carry the same
				// name.
				sink.write("</");
				sink.write(localName);
				sink.write(">");
			}catch(IOException e){
				throw new SAXException(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endElement");
		}

	}

	public final void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startElement", new Object[] {uri, localName, qName, attrs});
		}

		if(sinkNotNull){
			try{
				sink.write(formatStartTag(localName, attrs));
			}catch(IOException e){
				throw new SAXException(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startElement");
		}
	}
	
	/**
	 * Builds a start tag from a name and an attribute list: each attribute adds a space, its local
	 * name, and its value in double quotes. For example, name a with one attribute href whose
	 * value is x"y gives <a href="x&quot;y">, and a null attribute list gives just <a>. It is
	 * static and touches no sink, so it can build tag text without an instance.
	 */
	public static String formatStartTag(String name, Attributes attrs){
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "formatStartTag", new Object[] {name, attrs});
		}

		StringBuffer buf = new StringBuffer("<");
		buf.append(name);
		
		if(attrs != null){
			for(int i=0;i<attrs.getLength();i++){
				buf.append(" ");
				buf.append(attrs.getLocalName(i));
				buf.append("=\"");
				String value = attrs.getValue(i);
				appendAttributeValue(buf, value);
				buf.append("\"");
			}
		}
		buf.append(">");
		
		String ret = buf.toString();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "formatStartTag", ret);
		}
		return ret;
	}

	/**
	 * Only the double quote is replaced, which keeps a value from ending the double-quoted
	 * attribute early; other characters, including & and <, are copied unchanged. A null value
	 * appends nothing, giving an empty value such as name="".
	 */
	private static void appendAttributeValue(StringBuffer buf, String value){
		if(value == null){
			return;
		}
		for(int j = 0; j < value.length(); j++){
			char c = value.charAt(j);
			if(c == '"'){
				buf.append("&quot;");
			}else{
				buf.append(c);
			}
		}
	}

	/**
	 * Copies the comment body and writes a space after any hyphen that is followed by another
	 * hyphen or ends the body. The written body therefore holds no two adjacent hyphens, and the
	 * closing --> cannot join a trailing one. The i + 1 == end test comes first, so ch[end] is
	 * never read. Trace for a--b-: a; then - followed by -, giving - and a space; then -; then b;
	 * then the final - and a space. The result is a- -b- .
	 */
	private void writeCommentText(char[] ch, int start, int length) throws IOException{
		int end = start + length;
		for(int i = start; i < end; i++){
			sink.write(ch[i]);
			if(ch[i] == '-' && (i + 1 == end || ch[i + 1] == '-')){
				sink.write(' ');
			}
		}
	}

	public final void comment(char[] ch, int start, int length) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "comment", new Object[] {new String(ch, start, length)});
		}
		
		if(sinkNotNull){
			try{
				sink.write("<!--");
				writeCommentText(ch, start, length);
				sink.write("-->");
			}catch(IOException e){
				throw new SAXException(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "comment");
		}
	}

	/**
	 * CDATA boundaries write nothing; the content itself is written by characters.
	 */
	public final void endCDATA() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endCDATA");
		}	
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endCDATA");
		}
	}

	public final void endDTD() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endDTD");
		}		

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endDTD");
		}
	}

	public final void endEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endEntity");
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endEntity");
		}
	}

	public final void startCDATA() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startCDATA");
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS,  "startCDATA");
		}
	}

	/**
	 * Writes the DOCTYPE on a new line. A public id adds PUBLIC and the quoted id; a system id
	 * alone adds SYSTEM; a system id is then quoted after either. For example, name html with
	 * public id P and system id S gives <!DOCTYPE html PUBLIC "P" "S">, and with neither id just
	 * <!DOCTYPE html>. Unlike the other handlers, this method is not final.
	 */
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startDTD", new Object[] {name, publicId, systemId});
		}
		
		if(sinkNotNull){
			try{
				sink.write("\n<!DOCTYPE ");
				sink.write(name);
				if(publicId != null){
					sink.write(" PUBLIC \"");
					sink.write(publicId);
					sink.write("\"");
				}else if(systemId != null){
					sink.write(" SYSTEM");
				}
				if(systemId != null){
					sink.write(" \"");
					sink.write(systemId);
					sink.write("\"");
				}
				sink.write(">");
			}catch(IOException e){
				throw new SAXException(e);
			}
		}
	
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startDTD");
		}
	}

	public final void startEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startEntity", new Object[] {name});
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startEntity");
		}
	}

	public final void endPrefixMapping(String prefix) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "endPrefixMapping", new Object[] {prefix});
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "endPrefixMapping");
		}
	}

	/**
	 * Ignorable whitespace is dropped here, so it never reaches the writer.
	 */
	public final void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "ignorableWhitespace", new Object[] {new String(ch, start, length)});
		}
	
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "ignorableWhitespace");
		}
	}

	public final void processingInstruction(String target, String data) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "processingInstruction", new Object[] {target, data});
		}
		if(sinkNotNull){
			try{
				// Written as <?target data?>, with one space between target and data even when
				// data is empty.
				sink.write("<?");
				sink.write(target);
				sink.write(" ");
				sink.write(data);
				sink.write("?>");
			}catch(IOException e){
				throw new SAXException(e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "processingInstruction");
		}
	}

	public final void setDocumentLocator(Locator locator) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "setDocumentLocator", new Object[] {locator});
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "setDocumentLocator");
		}
	}

	public final void skippedEntity(String name) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "skippedEntity", new Object[] {name});
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "skippedEntity");
		}
	}

	public final void startDocument() throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startDocument");
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startDocument");
		}
	}

	public final void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "startPrefixMapping", new Object[] {prefix, uri});
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "startPrefixMapping");
		}
	}

	
}
