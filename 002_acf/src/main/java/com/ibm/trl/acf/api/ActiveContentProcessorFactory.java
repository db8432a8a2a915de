package com.ibm.trl.acf.api;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/** ActiveContentProcessorFactory is a top level interface for active content control providers. 
 *  Each concrete implementation of a service provider must implement this interface. It must
 *  provide a means by which a client may retrieve an ActiveContentProcessor instance that can
 *  provide active content control services for the content type specified.
 * 
 */

 public interface ActiveContentProcessorFactory {

    /**
     * The ActiveContentProcessor with the default encoding for the platform is returned for
     * the specified content type.
     * @param contentType The Mime type and sub-type of the content to have active content controlled
     * @return An ActiveContentProcessor instance imlementor that provides active content control
     * on the specified content.
     * @exception ContentTypeNotSupportedException thrown if no ActiveContentProcessors are available
     * to handle the specified content
     */

    public ActiveContentProcessor getActiveContentProcessor( String contentType ) 
        throws ContentTypeNotSupportedException,
    ActiveContentProcessorException  ;

    /**
     * The ActiveContentProcessor with the specified encoding for the platform is returned for
     * the specified content type.
     * @param contentType The Mime type and sub-type of the content to have active content controlled
     * @param encoding an encoding, such as "UTF-8" or "ISO-2022-JP".
     * @return An ActiveContentProcessor that provides active content control
     * on the specified content.
     * @exception ActiveContentProcessorException thrown if no
     * ActiveContentProcessor  supporting the specified encoding is available.
     */

    public ActiveContentProcessor getActiveContentProcessor( String contentType, String encoding )
        throws ContentTypeNotSupportedException,
    ActiveContentProcessorException ;

    /**
     * The ActiveContentProcessor with the specified encoding, and name is returned for
     * the specified content type.
     * @param contentType the Mime content type encoding of the content being processed
     * @param encoding an encoding, such as "UTF-8" or "ISO-2022-JP".
     * @param name the user defined name for the active content processor instances. This is used to bind the configuration, if any, to an active 
     * content processor instance.
     * @param config is a filter configuration specified as a stream containing a filtering policy document
     * @return an instance of ActiveContentProcessor
     * that provides active content control on the specified content.
     * @exception IOException if the config stream causes it
     * @exception ParserConfigurationException if the XML SAX parser cannot be created
     * @exception SAXException if the config stream is not in a valid format for the ActiveContentProcessorRule format,
     * or if the rules in the configuration cannot be compiled,
     */

    public ActiveContentProcessor getActiveContentProcessor( String contentType, String encoding, String name, InputStream config )
        throws ContentTypeNotSupportedException,
    ActiveContentProcessorException, IOException,
    ParserConfigurationException, SAXException;

}
