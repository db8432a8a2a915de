/*
 * Wraps one ActiveContentProcessor and offers String, Reader and InputStream versions of its
 * validate and process calls. The String overloads wrap the text in a StringReader, and the
 * InputStream overloads decode bytes with an InputStreamReader; both then hand off to the Reader
 * overloads, which are the only methods that call the wrapped processor. Every Reader and
 * InputStream overload replaces a null or empty encoding with "utf-8" before using it. Checked
 * failures from the processor, or from an unknown charset name, are logged at SEVERE under the
 * "FAILED_ACF_PROCESS" key and rethrown as ACFException with the cause attached.
 */
package zero.acf;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Wrapper of ActiveContentProcessor that provides some convenience
 * methods for writing the document processing classes.
 */
public class ACFProcessor {

    private static final String CLASS_NAME = ACFProcessor.class.getCanonicalName();
    private static final Logger logger =
        Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");

    /**
     * Set once in the constructor. ACFFactory caches wrappers per content type and rule file name,
     * so the same instance, and this processor, may be returned to many callers.
     */
    private final ActiveContentProcessor _processor;

    /**
     * The constructor is package private.
     * ActiveContentProcessors are normally allocated
     * using ACFFactory.getActiveContentProcessor().
     */
    ACFProcessor(ActiveContentProcessor processor) {
        super();
        // There is no null check, so a null processor shows up only as a NullPointerException on
        // the first validate or process call.
        _processor = processor;
    }

    /**
     * Validates the string using the default encoding.
     */
    public String validate(String source) throws ACFException {
        // A null encoding is turned into "utf-8" further down, by the Reader overload this chain
        // reaches.
        return validate(source, null);
    }

    /**
     * Encapsulate the validation call
     */
    public String validate(String source, String encoding) throws ACFException {

        // A null source makes the StringReader constructor throw NullPointerException, which is
        // not wrapped in ACFException.
        return validate(new StringReader(source), encoding);
    }

    /**
     * Validates the reader's content using the default encoding.
     */
    public String validate(Reader source) throws ACFException {

        return validate(source, null);
    }

    /**
     * Encapsulate the validation call
     *
     * @throws ACFException 
     */
    public String validate(Reader source, String encoding) throws ACFException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "validate", new Object[] {source, encoding});
        }
        // For example, null or "" becomes "utf-8", while "ISO-8859-1" is passed to the processor
        // unchanged.
        if (encoding == null || encoding.length() == 0) {
            encoding = "utf-8";
        }
        String detected = null;
        try {
            // The processor's string is returned to the caller unchanged; this method does not
            // interpret it.
            detected = _processor.validate(source, encoding);
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        } catch (ActiveContentProcessorException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "validate", detected);
        }
        return detected;
    }

    /**
     * Encapsulate the validation call
     *
     * @throws ACFException 
     */
    public String validate(InputStream source, String encoding) throws ACFException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "validate", new Object[]{source, encoding});
        }
        // Setting the default before the reader is built means the bytes are decoded with the same
        // charset the processor is told about. The nested call then sees a non-empty value and
        // keeps it.
        if (encoding == null || encoding.length() == 0) {
            encoding = "utf-8";
        }
        String detected = null;
        try {
            // An unknown charset name throws UnsupportedEncodingException here, before any bytes
            // are read.
            Reader reader = new InputStreamReader(source, encoding);
            // An ACFException from the nested call is not caught here, since it was already logged
            // there. The nested call also writes its own FINER entry and exit records.
            detected = this.validate(reader, encoding);
        } catch (UnsupportedEncodingException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validate", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "validate", detected);
        }
        return detected;
    }

    /**
     * Encapsulate the process call.
     *
     * @return the processed content.
     */
    public String process(String source) throws ACFException {
        return process(source, null);
    }

    /**
     * Encapsulate the process call.
     *
     * @return the processed content.
     */
    public String process(String source, String encoding) throws ACFException {

        return process(new StringReader(source), encoding);
    }

    /**
     * Encapsulate the process call.
     *
     * @return the processed content.
     */
    public String process(Reader source) throws ACFException {
        return process(source, null);
    }

    /**
     * Encapsulate the process call.
     *
     * @return the processed content.
     * @throws ACFException 
     */
    public String process(Reader source, String encoding) throws ACFException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "process", new Object[] {source, encoding});
        }
        if (encoding == null || encoding.length() == 0) {
            encoding = "utf-8";
        }

        String processed = null;

        try {
            // Output is collected in memory and returned as one string. To write straight into a
            // caller's Writer, use the three-argument overload instead.
            StringWriter writer = new StringWriter();
            // The boolean the processor returns is dropped here; only the written text is
            // returned.
            _processor.process(source, writer, encoding);
            processed = writer.toString();
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        } catch (ActiveContentProcessorException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "process", processed);
        }
        return processed;
    }

    /**
     * Encapsulate the process call, writing the result to the sink.
     *
     * @return the result reported by the underlying processor.
     * @throws ACFException 
     */
    public boolean process(Reader source, Writer sink, String encoding) throws ACFException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "process", new Object[]{source, sink, encoding});
        }
        if (encoding == null || encoding.length() == 0) {
            encoding = "utf-8";
        }
        // The starting value of false is returned only after a successful call, so a failure never
        // yields this default.
        boolean processed = false;
        try {
            // Output goes directly to the caller's sink, and the processor's boolean result is
            // returned as it is.
            processed = _processor.process(source, sink, encoding);
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        } catch (ActiveContentProcessorException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "process", processed);
        }
        return processed;
    }

    /**
     * Encapsulate the process call
     *
     * @return the processed content.
     * @throws ACFException 
     */
    public String process(InputStream source, String encoding) throws ACFException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "process", new Object[]{source, encoding});
        }
        if (encoding == null || encoding.length() == 0) {
            encoding = "utf-8";
        }
        String processed = null;
        try {
            Reader reader = new InputStreamReader(source, encoding);
            // With two arguments this resolves to process(Reader, String), so the caller gets the
            // text collected by the StringWriter rather than the boolean variant.
            processed = this.process(reader, encoding);
        } catch (UnsupportedEncodingException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "process", "FAILED_ACF_PROCESS" , e);
            throw new ACFException("FAILED_ACF_PROCESS", e);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "process", processed);
        }
        return processed;
    }
}
