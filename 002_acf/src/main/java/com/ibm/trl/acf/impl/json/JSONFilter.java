package com.ibm.trl.acf.impl.json;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.api.ContentTypeNotSupportedException;
import com.ibm.trl.acf.impl.ACDetectedExceptionImpl;
import com.ibm.trl.acf.impl.ACPExceptionImpl;
import com.ibm.trl.acf.impl.util.Decoder;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This class parses text which regarded as JSON format and removes a content which has a possibility to 
 * contain an active content from untrusted origin by using the "text/html" ActiveContentProcessor.
 * 
 * @see com.ibm.trl.acf.api.ActiveContentProcessor
 */
public class JSONFilter {

	private static final String CLS = JSONFilter.class.getName();
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");

	
	/** Filter mode definition: throw exceptions
	 */
		public static final int MODE_THROW_EXCEPTION = 0;
	
	/*** Filter mode definition: remove active content
	 */
	public static final int MODE_REMOVE_CONTENT = 1;
	
	/**
	 * Filter mode
	 * 
	 */
	private final int filterMode;
	
	/** 
	 * Character encoding
	 */
	private final String encoding;
	 
	/**Input data
	 */
	private String input;

	/**Output buffer
	 */
	private StringBuffer output;

	/**Removed content 
	 */
	private String removedContent;

    /**
     * "&lt;script" keyword
     *
     */
    private static final String sScriptTag = "<script";

    /**
     * "&lt;/script" keyword
     *
     */
    private static final String eScriptTag = "</script";

    /** 
     * "javascript:" keyword
     */
    private static final String urlScript = "javascript:";    

    
	/** data schema rule
	 */
	private boolean dataSchema = true;
	
	/** url scheme rule
	 */
	private boolean url = true;
	
	/** entity reference rule
	 */
	private boolean entityReference = true;

	/** white space rule
	 */
	private boolean whitespace = true;

	/**Give the mode and character encoding.
	 * @exception ActiveContentProcessorException When Exception exists in the inside.
	 */
	public JSONFilter(int filterMode, String encoding) throws ActiveContentProcessorException {
		
		if(logger.isLoggable(Level.FINER)) {
			Object p1 = filterMode;
			logger.entering(CLS, "Constructor", new Object[] {p1 , encoding});
		}
		
		// Only the two mode constants are accepted, and anything else fails here, so pushData
		// never sees another value.
		switch (filterMode) {
			case MODE_THROW_EXCEPTION:
			case MODE_REMOVE_CONTENT:
				  this.filterMode = filterMode;
				break;
			default:
				throw new ACPExceptionImpl("Unexpected filterMode : " + filterMode);
		}
		this.encoding = encoding;
		
		if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "Constructor");}
		
	}		

	/**default constructor
	 * 
	 * <p>By default, <code>JSONFilter</code> is configured to throw exceptions
	 * 	when it encounters active content.
	 * Default encoding is UTF-8.
	 * @exception ActiveContentProcessorException When Exception exists in the inside.
	 */
	public JSONFilter() throws ActiveContentProcessorException {
		
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "Constructor");
		}		
		
		this.filterMode = JSONFilter.MODE_THROW_EXCEPTION;
		this.encoding = "UTF-8";
		
		if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "Constructor");}
		
	}		
	
	/**Filter the input text.
	 * 
	 * @param originalValue The original input
	 * @param decodedValue  The decoded input
	 * @return The filtered output.
	 * @throws ActiveContentProcessorException When Exception exists in the inside.
	 */
	public final String filter(String originalValue, String decodedValue) throws ActiveContentProcessorException {
		
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "filter", new Object[] {originalValue, decodedValue});
		}
		
		String c14nInput = null;
		try {
			c14nInput = Decoder.canonicalization(decodedValue, encoding, dataSchema, entityReference, url, whitespace);
		} catch (UnsupportedEncodingException e) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.SEVERE, CLS, "filter", e.getMessage(), e);
			}		
			// A failed encoding lookup during canonicalizing is rethrown as the processor
			// exception.
			throw new ACPExceptionImpl(e); 			
		}
		
		String ret=null; 
		
		// Text that looks like markup goes through the "text/html" processor first. If that
		// removed anything, its output is then checked for script tags and javascript: schemes.
		// Otherwise the canonical form is checked, and the original is what comes back when
		// nothing matches.
		if (isHTMLFragment(c14nInput)) {
			StringReader source = new StringReader(c14nInput);
			StringWriter sink  = new StringWriter();
			boolean filtered = filterHTMLFragment(source, sink);

			if (filtered) {
				// Marks that something was removed, since the HTML processor does not report what,
				// so getRemovedContent is then non-null. A later script or scheme match overwrites
				// it.
				removedContent=""; // For JSONFilter info.
				String nstr = sink.toString();
				ret=filterJSON(nstr, nstr);
			}else{
				ret=filterJSON(originalValue, c14nInput);
			}
			
		}else{
			ret=filterJSON(originalValue, c14nInput);
		}
		
		if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "filter", ret);}
		
		return ret;
	}
	
	/**Check HTML fragment or not.
	 * @param source Input data
	 * @return true:When the data is HTML fragment, false:When the data isnot HTML fragment.
	 */
	private final static boolean isHTMLFragment(String source){
		
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "isHTMLFragment", new Object[] {source});
		}
		
		int MODE_START=0;
		int MODE_TAG_START=1;
		int MODE_TAG_TRAIL=2;
		int state=MODE_START;
		boolean ret=false;
		int il=source.length();
		// Three states: outside a tag, just after '<' while skipping space, tab, CR and LF, and
		// inside a tag name. Once inside, any later '>' makes the result true, and the state never
		// goes back. "<b>" and "1<2 && 3>0" give true; "a < b", "<>" and "< >" give false.
		for(int i=0; i < il; i++) {
			char c=source.charAt(i);
			switch (state) {
				case 0:
					if (c=='<') {
						state=MODE_TAG_START;
					}
					break;
				case 1:
					switch (c) {
						case 0x20:
						case 0x09:
						case 0x0d:
						case 0x0a:
							break;
						case '>':
							state=MODE_START;
							break;
						default:
							state=MODE_TAG_TRAIL;
							break;
					}
					break;
				case 2:
					if (c == '>'){
						ret=true;
					}
					break;
			}
		}
		
		if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "isHTMLFragment", new Boolean(ret));}
		
		return ret;
	}
	
	/**Filter the HTML fragment input as HTML content.
	 * @param source The input
	 * @param sink The output
	 * @throws ActiveContentProcessorException When Exception exists in the inside.
	 */
	private final boolean filterHTMLFragment(StringReader source, StringWriter sink) throws ActiveContentProcessorException {
		boolean ret=false;
		
		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "filterHTMLFragment", new Object[] {source, sink});
		}
		
		try {
			ActiveContentProcessorFactory factory=ActiveContentProcessorFactoryHome.getActiveContentProcessorFacory(); 
			ActiveContentProcessor processor=factory.getActiveContentProcessor("text/html"); 
			// Returns whether the HTML processor removed anything; its output lands in sink.
			ret=processor.process(source, sink, encoding);
		}
		catch (ClassNotFoundException e) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.SEVERE, CLS, "filterHTMLFragment", e.getMessage(), e);
			}		
			throw new ACPExceptionImpl(e); 			
		}
		catch (ContentTypeNotSupportedException e) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.SEVERE, CLS, "filterHTMLFragment", e.getMessage(), e);
			}		
			throw new ACPExceptionImpl(e); 			
		}
		catch (IllegalAccessException e) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.SEVERE, CLS, "filterHTMLFragment", e.getMessage(), e);
			}		
			throw new ACPExceptionImpl(e); 			

		}
		catch (InstantiationException e) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.SEVERE, CLS, "filterHTMLFragment", e.getMessage(), e);
			}		
			throw new ACPExceptionImpl(e); 			
		}
		catch (IOException e) {
			if(logger.isLoggable(Level.FINER)) {
				logger.logp(Level.SEVERE, CLS, "filterHTMLFragment", e.getMessage(), e);
			}		
			throw new ACPExceptionImpl(e); 			
		}
		
		if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "filterHTMLFragment", new Boolean(ret));}
		
		return ret;
	}
	
	/**Filter the non-HTML fragment input as JavaScript content.
	 * @param  The original input
	 * @param  The decoded input
	 * @return The filtered output.
	 * @throws ActiveContentProcessorException When Exception exists in the inside.
	 */
	private final String filterJSON(String originalSource, String decodedSource) throws ActiveContentProcessorException {

		if(logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "filterJSON", new Object[] {originalSource, decodedSource});
		}
		
		boolean inputIsChanged = false;		
		output = new StringBuffer();	//result

		int sidx = 0;
		int eidx = 0;
		int idx 	= 0;
		// Matching runs on a lower-cased copy, so keywords are found in any case. Appended
		// characters come from decodedSource, so kept text keeps its case. The same index is used
		// in both strings, which relies on lower-casing keeping the length.
		char[] lowered = decodedSource.toCharArray();
		for (int i = 0; i < lowered.length; i++) {
			lowered[i] = Character.toLowerCase(lowered[i]);
		}
		input = new String(lowered);
		int length = input.length();

		while (idx < length) {
			switch (input.charAt(idx)) {
				case '<':
					sidx = idx;
					// At least one character must follow "<script" for this branch, and
					// checkString needs that bound to read up to the keyword's end. The tag runs
					// to the first '>' after it, whatever lies between, so "<scripts>" is removed
					// too.
					if (idx + sScriptTag.length() < length && checkString(idx,  sScriptTag)) {
						//start tag
						eidx = input.indexOf('>', idx);
						// Without a closing '>' only the '<' is emitted and the scan goes on at
						// the next character, so the rest of the keyword is copied through.
						if (eidx < 0) {
							//invalid tag
							output.append('<');
						}
						else {
							//found start-tag
							pushData(decodedSource, sidx, eidx);
							// The loop increment then steps past the '>'.
							idx = eidx;
							inputIsChanged=true;
						}
					}
					else if (idx + eScriptTag.length() < length && checkString(idx,  eScriptTag)) {
						//end tag
						eidx = input.indexOf('>', idx);
						if (eidx < 0) {
							//invalid tag
							output.append('<');
						}
						else {
							//found end-tag
							pushData(decodedSource, sidx, eidx);
							idx = eidx;
							inputIsChanged=true;
						}
					}
					else {
						//not found<script>or</script>
						output.append('<');
						sidx = 0;
					}
					break;
				case 'J' :
				case 'j' :
				    //<A [j]avascript:...>
					sidx = idx;
					// Only the 11-character scheme is removed; whatever follows it stays. The
					// scheme may end exactly at the end of input.
					if (idx + urlScript.length() <= length && checkString(idx, urlScript)) {
						pushData(urlScript);
						// Minus one because the loop increment adds one.
						idx += urlScript.length() - 1;
				    	inputIsChanged=true;
					}
				    else{
                                             output.append(decodedSource.charAt(idx));
				    }
					break;
			default:
			output.append(decodedSource.charAt(idx));
					break;
			}
			idx++;
		}
		
		String ret=null;		

		if (inputIsChanged) {
			String nstr = output.toString();
			// Removing a tag can join the text around it into a new one, so the output is scanned
			// again until a pass changes nothing. For example, "<scr<script>ipt>" becomes
			// "<script>" after one pass and "" after the second.
			ret=filterJSON(nstr, nstr);
		}else{
			// Nothing matched, so the caller's text is returned as given, not the canonical or
			// lower-cased form.
			ret=originalSource;
		}			

		if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "filterJSON", ret);}

		return ret;
	}

	/**
	 * 		checkString(int) function give a true, when matched with keyword, with starting a certain index.<br>
	 * 
	 * @param   int     idx		Start position of scan
	 * @param   String  keyword Scan string
	 * @return  Scan results
	 */
	private final boolean checkString(int idx, String keyword) {
			// Precondition: idx plus the keyword length is at most the input length, otherwise
			// charAt throws. Every caller checks this first.
			boolean includeKeyword = true;
			for (int i = 0; i < keyword.length(); i++) {
				if (input.charAt(idx + i) != keyword.charAt(i)) {
					includeKeyword = false;
					break;
				}
			}
			return includeKeyword;
	}

	/**
	 * pushData
	 * @param str Section string                 
	 */
	private void pushData(String str) throws ActiveContentProcessorException {

		// THROW mode stops at the first match. REMOVE mode keeps only the latest match,
		// overwriting earlier ones.
		switch (filterMode) {
			case MODE_THROW_EXCEPTION:
				throw new ACDetectedExceptionImpl("Unexpected data : " + str);
			case MODE_REMOVE_CONTENT:
				removedContent=str;
				break;
		}
	}

	
	/**pushData(String,int,int)
	 * @param str Section string                 
	 */
	private void pushData(String str, int sidx, int eidx) throws ActiveContentProcessorException {

		// eidx is inclusive, so the '>' is part of the reported text.
		pushData(str.substring(sidx,eidx+1));
	}
	
	/**Set the C14N rules.
	 * @param dataSchema Data scheme rule.
	 * @param url URL rule
	 * @param entityReference Entity reference rule
	 * @param whiteSpace WhiteSpace rule
	 */
	public void setC14NRules (boolean dataSchema, boolean url, boolean entityReference, boolean whiteSpace){		
		// Takes effect on the next filter call; all four rules default to true.
		this.dataSchema = dataSchema;
		this.url = url;
		this.entityReference = entityReference;
		this.whitespace = whiteSpace;
	}
	
	/**Return removed contents for MODE_REMOVE_CONTENT mode.
	 * @return The removed content
	 */
	public String getRemovedContent() {
		return removedContent;
	}
	
	static Class jsonFilterClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
