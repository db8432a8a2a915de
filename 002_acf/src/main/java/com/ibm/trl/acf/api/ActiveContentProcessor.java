package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/** An ActiveContentProcessor detects and optionally removes or encodes
 *  active content in its input.
 *   
 */

public interface ActiveContentProcessor {
    
    
    /** This method processes input of type Reader to the given writer.
     * 
     * @param readIn
     * @param out
     * @param encoding
     * @return true if post-processing succeeded
     * @throws ActiveContentProcessorException
     * @throws IOException
     */
    boolean process(Reader readIn, Writer out, String encoding) throws ActiveContentProcessorException,
    IOException ;

    /** This method processes input of type InputStream to the given writer.
     * 
     * @param io
     * @param out
     * @param encoding
     * @return true if post-processing succeeded
     * @throws ActiveContentProcessorException
     * @throws IOException
     */
    boolean process(InputStream io, Writer out, String encoding) throws ActiveContentProcessorException,
    IOException;   
    
    /** This method validates its input and throws an exception if active content is found
     * or exits silently if no active content is found.
     * 
     * @param readIn
     * @param out
     * @param encoding
     * @throws ActiveContentProcessorException
     * @throws ActiveContentDetectedException
     * @throws IOException
     */
    void validate(Reader readIn, Writer out, String encoding) throws ActiveContentProcessorException,
    ActiveContentDetectedException, IOException ;
    
    /** This method validates its input.
     * 
     * @param input
     * @param encoding
     * @throws ActiveContentProcessorException
     * @throws IOException
     */
    String validate(Reader input, String encoding) throws ActiveContentProcessorException,
    IOException;
    
    /** This method processes input of type InputStream and writes the XML 
     *  preprocessed input to the output stream.
     * 
     * @param input
     * @param output 
     * @param encoding
     * @return true if post-processing succeeded
     * @throws ActiveContentProcessorException
     * @throws IOException
     */
    boolean process(InputStream input, OutputStream output, String encoding) throws ActiveContentProcessorException,
    IOException ;
    
    /** This method validates its input and throws an exception if active content is found
     * or exits silently if no active content is found.
     * 
     * @param input
     * @param output 
     * @param encoding
     * @throws ActiveContentProcessorException
     * @throws ActiveContentDetectedException
     * @throws IOException
     */
    void validate(InputStream input, OutputStream output, String encoding) throws ActiveContentProcessorException,
    ActiveContentDetectedException, IOException ;
    
    /** This method validates its input.
     * 
     * @param input
     * @param encoding
     * @throws ActiveContentProcessorException
     * @throws IOException
     */
    String validate(InputStream input, String encoding) throws ActiveContentProcessorException,
    IOException;

}
