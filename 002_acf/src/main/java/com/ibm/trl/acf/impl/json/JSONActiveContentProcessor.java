package com.ibm.trl.acf.impl.json;

import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JSONActiveContentProcessor class is an implementation class of ActiveContentProcessor interface
 * for JSON format.
 * This class provides a functionality of removing a content which has a possibility to contain an 
 * active content from untrusted origin by validating text which supposed to be in JSON format.
 * 
 * @see com.ibm.trl.acf.api.ActiveContentProcessor
 */
public class JSONActiveContentProcessor implements ActiveContentProcessor {

	private static final String CLS = JSONActiveContentProcessor.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");

    private final String httpUserAgent;

    /**Constructor
     * @param httpUserAgent User-Agent
     * 
     */
    public JSONActiveContentProcessor(String httpUserAgent) {
     	if(logger.isLoggable(Level.FINER)) {logger.entering(CLS, "Constructor", new Object[] { httpUserAgent });}
    	
        this.httpUserAgent = httpUserAgent;
       	if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "Constructor");}
    }

    /**Constructor
     * @param httpUserAgent User-Agent
     * @param configKey Key of configuration
     * @param configFile Configuration file
     */
    public JSONActiveContentProcessor(String httpUserAgent, String configKey, InputStream configFile) {
      	if(logger.isLoggable(Level.FINER)) {logger.entering(CLS, "Constructor", new Object[] { httpUserAgent, configKey, configFile });}
    	
        this.httpUserAgent = httpUserAgent;
        
       	if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "Constructor");}
    }

    /**This method processes to jsonin the source input onto the sink output expect removing a content which has a possibility to 
    * contain an active content from untrusted origin.
    * @param source        The source input.
    * @param sink          The sink output.
    * @param encoding      Character encoding.
    * @return              Whether or not any active content has been removed.
    * @throws IOException in case of an I/O error.
    * @throws ActiveContentProcessorException when errors happen
    */
    public final boolean process(Reader source, Writer sink, String encoding) throws ActiveContentProcessorException, IOException {
       	if(logger.isLoggable(Level.FINER)) {logger.entering(CLS, "process", new Object[] { source, sink, encoding });}

       	// A new filter per call, because its removed-content field and scan buffers are instance
       	// state that filter never resets.
       	JSONFilter filter = new JSONFilter(JSONFilter.MODE_REMOVE_CONTENT, encoding);
        StringWriter wr = new StringWriter();
        char[] buf = new char[256];

        // The whole input is buffered in memory first, because the filter works on one complete
        // string and rescans its own output. read returns -1 at end of input, which ends the loop.
        for (int len = source.read(buf); len >= 0; len = source.read(buf)) {
            wr.write(buf, 0, len);
        }

        String value=new String(wr.toString());
        // The same text serves as both the original and the decoded value. Canonicalizing happens
        // inside the filter, and input that matches nothing is written back exactly as read.
        String filtered = filter.filter(value, value);
        sink.write(filtered);
        // The flush lets a BufferedWriter wrapper from the stream overloads reach its stream.
        // Neither source nor sink is closed here; the caller keeps them.
        sink.flush();

        // True whenever the filter recorded any removal. That covers a script tag, a javascript:
        // scheme, or the empty marker set when the "text/html" processor changed the input. REMOVE
        // mode never throws for detected content, so this flag is the only signal.
        boolean ret = (filter.getRemovedContent() != null);
        if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "process", ret);}
        return ret;
    }

    /**
     * This method processes to jsonin the source input onto the sink output expect removing a content which has a possibility to 
     * contain an active content from untrusted origin.
     * @param source        The source input.
     * @param sink          The sink output.
     * @param encoding      Character encoding.
     * @return              Whether or not any active content has been removed.
     * @throws IOException in case of an I/O error.
     * @throws ActiveContentProcessorException when any HTML parse errors happen.
     */
    public final boolean process(InputStream source, OutputStream sink, String encoding) throws ActiveContentProcessorException, IOException {
        // An unsupported encoding name fails here with UnsupportedEncodingException, an
        // IOException, before any input is read. The same encoding is used for reading, writing
        // and canonicalizing.
        Reader r = new BufferedReader(new InputStreamReader(source, encoding));
        Writer w = new BufferedWriter(new OutputStreamWriter(sink, encoding));
        return process(r, w, encoding);
    }

    /**
     * This method processes to jsonin the source input onto the sink output expect removing a content which has a possibility to 
     * contain an active content from untrusted origin.
     * @param source        The source input.
     * @param sink          The sink output.
     * @param encoding      Character encoding.
     * @return              Whether or not any active content has been removed.
     * @throws IOException in case of an I/O error.
     * @throws ActiveContentProcessorException when any HTML parse error happen.
     */
    public final boolean process(InputStream source, Writer sink, String encoding) throws ActiveContentProcessorException, IOException {
        Reader r = new BufferedReader(new InputStreamReader(source, encoding));
        return process(r, sink, encoding);
    }

    /**
     * This method validates to content of the source input onto the sink output expect removing a content which has a possibility to 
     * contain an active content from untrusted origin.
	 * @param source  The source input.
	 * @param sink    The sink output.
     * @param encoding  Character encoding.
	 * @throws ActiveContentDetectedException in case active content was found on the source input.
	 * @throws IOException in case of an I/O error.
     * @throws ActiveContentProcessorException when any HTML parse error happen.
     */
    public final void validate(Reader source, Writer sink, String encoding) throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
        if(logger.isLoggable(Level.FINER)) {logger.entering(CLS, "validate", new Object[] { source, sink, encoding });}
        
    	JSONFilter filter = new JSONFilter(JSONFilter.MODE_THROW_EXCEPTION, encoding);
        StringWriter wr = new StringWriter();
        char[] buf = new char[256];

        for (int len = source.read(buf); len >= 0; len = source.read(buf)) {
            wr.write(buf, 0, len);
        }

        String value = new String(wr.toString());
        // In THROW mode the first script tag or javascript: scheme raises the detection exception
        // here, so nothing reaches the sink. Content removed only by the "text/html" processor
        // does not throw, and its cleaned form is written.
        String filtered = filter.filter(value, value);

        sink.write(filtered);
        sink.flush();
        if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "validate");}
    }

    /**
     * This method validates to content of the source input, the content which has a possibility to 
     * contain an active content from untrusted origin.
     * @param source The source input.
     * @param encoding  Character encoding.
     * @return         The removed content.
     * @throws IOException in case of an I/O error.
     * @throws ActiveContentProcessorException when any HTML parse error happen.
     */
    public final String validate(Reader source, String encoding) throws ActiveContentProcessorException, IOException {
        if(logger.isLoggable(Level.FINER)) {logger.entering(CLS, "validate", new Object[] { source, encoding });}
    	
    	// REMOVE mode, and the filtered text is discarded, so only what was removed is reported.
    	JSONFilter filter = new JSONFilter(JSONFilter.MODE_REMOVE_CONTENT, encoding);
        StringWriter wr = new StringWriter();
        char[] buf = new char[256];

        for (int len = source.read(buf); len >= 0; len = source.read(buf)) {
            wr.write(buf, 0, len);
        }

        String value = new String(wr.toString());
        filter.filter(value, value);
        // Null when nothing was removed, an empty string when only the "text/html" processor
        // changed the input, otherwise the last removed piece. Earlier pieces are not kept.
        String ret = filter.getRemovedContent();
        
        if(logger.isLoggable(Level.FINER)) {logger.exiting(CLS, "validate", ret);}
        return ret;
    }

    /**
     * This method validates to content of the source input onto the sink output expect removing a content which has a possibility to 
     * contain an active content from untrusted origin. 
     * @param source  The source input.
     * @param sink    The sink output.
     * @param encoding  Character encoding.
     * @throws ActiveContentDetectedException           in case active content was found on the source string.
     * @throws IOException in case of an I/O error.
     * @throws ActiveContentProcessorException when any HTML parse error happen.
     */
    public final void validate(InputStream source, OutputStream sink, String encoding) throws ActiveContentProcessorException, ActiveContentDetectedException, IOException {
        Reader r = new BufferedReader(new InputStreamReader(source, encoding));
        Writer w = new BufferedWriter(new OutputStreamWriter(sink, encoding));
        validate(r, w, encoding);
    }

    /**
     * This method validates to content of the source input, the content which has a possibility to 
     * contain an active content from untrusted origin.
     * @param source The source input.
     * @param encoding Character encoding.
     * @return The removed content.
     * @throws IOException in case of an I/O error.
     * @throws ActiveContentProcessorException when any HTML parse error happen.
     */
    public String validate(InputStream source, String encoding) throws ActiveContentProcessorException, IOException {
        Reader r = new BufferedReader(new InputStreamReader(source, encoding));
        return validate(r, encoding);
    }

	static Class jsonActiveContentProcessorClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
