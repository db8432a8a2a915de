/*
 * Writes a MultipartBody as a MIME multipart stream. encode() emits a boundary line for each part,
 * then the part's headers, then a Content-Type header, then the body, and ends with the boundary
 * followed by "--". The two subclasses differ in target: one writes text to a Writer and
 * base64-encodes each leaf body, the other writes bytes to an OutputStream and copies bodies raw.
 * A nested multipart part is encoded recursively by a child encoder that shares the parent's
 * Writer or stream, so the child's output lands inline. The Writer or stream must be set before
 * encode() or before any nested encoder is created.
 */
package zero.core.connection.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.MultipartBody;
import zero.core.logging.LogHelper;

public abstract class MultipartMIMEEncoder
{
	private static final String CLASS_NAME = MultipartMIMEEncoder.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME);

    private MultipartBody multipartBody;
    private String boundary;
    
    protected String defaultContentType;
    protected String defaultCharset;
    
    public static class Base64MultipartMIMEEncoder extends MultipartMIMEEncoder
    {
    	/**
    	 * Null until setWriter is called; every write in this class goes through it.
    	 */
    	Writer writer;
    	
    	public Base64MultipartMIMEEncoder(MultipartBody multipartBody, String defaultContentType, String defaultCharset)
		{
			super(multipartBody, defaultContentType, defaultCharset);
		}
    	
        public void setWriter(Writer writer)
        {
        	if (_logger.isLoggable(Level.FINER)) {
    			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "setWriter","this:{0} writer:{1}",new Object[]{this,writer});
    		}
    		
        	this.writer = writer;
        }

		@Override
		protected MultipartMIMEEncoder createNestedEncoder(
				MultipartBody nestedBody) {
			Base64MultipartMIMEEncoder encoder = new Base64MultipartMIMEEncoder(nestedBody, defaultContentType, defaultCharset);
			// The child shares this writer, so its output is written at the parent's current
			// position rather than buffered separately.
			encoder.setWriter(writer);
			return encoder;
		}

		@Override
		protected void write(String string) throws IOException 
		{
	    
			writer.write(string);
		}

		@Override
		protected void writeHeader(String name, String value) throws IOException 
		{
	    
			writer.write(name);
    		writer.write(": ");
    		// Parameters are folded onto continuation lines; for example, "text/plain;
    		// charset=UTF-8" is written as "text/plain;\n   charset=UTF-8\n", because each segment
    		// keeps its own leading space.
    		String[] segments = value.split(";");
    		writer.write(segments[0]);
    		for(int s=1; s<segments.length; s++)
    		{
    			writer.write(";\n  ");
    			writer.write(segments[s]);
    		}
    		writer.write("\n");
		}
		
		@Override
		protected void writeBody(Object partBody, String contentType) throws IOException 
		{
			// The blank line written next ends the part headers, and the body is base64-encoded
			// using the charset taken from the part's Content-Type, falling back to
			// defaultCharset.
			writeHeader(MIMEUtilities.CONTENT_TRANSFER_ENCODING, MIMEUtilities.BASE64);
    		write("\n");
    		MIMEUtilities.base64EncodeToWriter(writer,partBody, contentType, defaultCharset);
		}    	
    }
    
    public static class RawMultipartMIMEEncoder extends MultipartMIMEEncoder
    {
    	OutputStream outStream;
    	
    	public RawMultipartMIMEEncoder(MultipartBody body, String defaultContentType, String defaultCharset)
		{
			super(body, defaultContentType, defaultCharset);
		}
    	
        public void setOutputStream(OutputStream outStream)
        {
        	if (_logger.isLoggable(Level.FINER)) {
    			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "setOutputStream","this:{0} outStream:{1}",new Object[]{this,outStream});
    		}
    		
        	this.outStream = outStream;
        }

		@Override
		protected MultipartMIMEEncoder createNestedEncoder(MultipartBody nestedBody) {
			RawMultipartMIMEEncoder encoder = new RawMultipartMIMEEncoder(nestedBody, defaultContentType, defaultCharset);
			encoder.setOutputStream(outStream);
			return encoder;
		}

		@Override
		protected void write(String string) throws IOException 
		{
	    
			// All text, header names and values included, is turned into bytes with
			// defaultCharset, not with the part's charset.
			outStream.write(string.getBytes(defaultCharset));
		}

        @Override
		protected void writeHeader(String name, String value) throws IOException 
		{
	    
    		write(name);
    		write(": ");
    		// Unlike the base64 variant, the value is written on one line without folding.
    		write(value);
    		write("\n");
		}
		
        @Override
		protected void writeBody(Object partBody, String contentType) throws IOException 
		{
    		write("\n");
    		// Only the body uses the part's declared charset, falling back to defaultCharset; the
    		// trailing newline separates the body from the next boundary line.
    		String charset = MIMEUtilities.getCharacterEncoding(contentType, defaultCharset);    		
    		DataUtilities.writeToOutputStream(outStream, partBody,charset);
    		write("\n");
		}    	
    }
    
    protected MultipartMIMEEncoder(MultipartBody multipartBody, String defaultContentType, String defaultCharset)
     {
    	if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "MultipartMIMEEncoder","multipartBody:{0} defaultContentType:{1} defaultCharset:{2}",
					new Object[]{multipartBody,defaultContentType,defaultCharset});
		}
		
    	this.multipartBody = multipartBody;
    	this.defaultCharset = defaultCharset;
    	this.defaultContentType = defaultContentType;
    	// Mixes the body's hash, this instance's identity hash and the current time, so a nested
    	// encoder normally gets a boundary that differs from its parent's.
    	this.boundary = "0_070831_"+multipartBody.hashCode()+"_"+hashCode()+"_"+System.currentTimeMillis();
     }

	protected abstract void write(String string) throws IOException;
	protected abstract void writeHeader(String name, String value) throws IOException;
    protected abstract void writeBody(Object partBody, String contentType) throws IOException;
    protected abstract MultipartMIMEEncoder createNestedEncoder(MultipartBody nestedBody);
	
    public void prepareHeaders(Map<String, List<Object>> headers)
    {
    	if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "prepareHeaders",
					"this:{0} headers:{1}",new Object[]{this,headers});
		}
    	
    	// Each header is removed case-insensitively before being added, so the map ends with
    	// exactly one value for it; Content-Transfer-Encoding is removed and not replaced.
    	CollectionUtilities.removeAllIgnoreCase(headers, MIMEUtilities.MIME_VERSION);
		CollectionUtilities.addToHeaders(headers, MIMEUtilities.MIME_VERSION, MIMEUtilities.MIME_VERSION_VAL);
    	CollectionUtilities.removeAllIgnoreCase(headers, MIMEUtilities.CONTENT_TYPE);
    	CollectionUtilities.addToHeaders(headers, MIMEUtilities.CONTENT_TYPE, getContentType());
    	CollectionUtilities.removeAllIgnoreCase(headers, MIMEUtilities.CONTENT_TRANSFER_ENCODING);
    	
    	if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "prepareHeaders","this:{0} result:{1}",new Object[]{this,headers});
		}
    }
    
    private String getContentType() 
    {
    	if (_logger.isLoggable(Level.FINER)) {
    		LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getContentType","this:{0}",new Object[]{this});
		}

    	// the charset is always given as ISO-8859-1
    	String contentType = MIMEUtilities.getContentType(multipartBody.getContentType());
    	// For a body type "multipart/mixed; x=1" this keeps only "multipart/mixed" and appends
    	// this encoder's boundary, giving "multipart/mixed; boundary=\"...\";
    	// charset=\"ISO-8859-1\"".
    	String result =  contentType + "; boundary=\"" + boundary +"\"; charset=\"ISO-8859-1\"";
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "getContentType",
					"this:{0} result:{1}",new Object[]{this,result});
		}
    	return result;
	}
    
    public void encode() throws IOException
    {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "encode","this:{0}",new Object[]{this});
		}
		
    	int numParts = multipartBody.size();
    	
    	String separator = "--"+boundary;
    	for(int p=0; p<numParts; p++)
    	{
    		write(separator);
    		write("\n");
    		
    		// handle the part
    		MultipartBody.Part part = multipartBody.get(p);
    		Object partBody = part.getBody();
    		String contentType = null;
    		MultipartMIMEEncoder nestedMultipartEncoder = null;
    		
    		// if there is a nested multipart encoder, we need to create it first, so
    		// we can handle the part headers correctly (i.e. overriding the default)
    		if (partBody instanceof MultipartBody) {
    			// The child is built before the part's headers are read so that its generated
    			// Content-Type, carrying its own boundary, can replace any Content-Type the part
    			// declares.
    			nestedMultipartEncoder = createNestedEncoder((MultipartBody)partBody);
    		}
    		
    		for(String key : part.getPropertyKeys())
    		{
    			String value = part.getProperty(key);
    			
    			// Content-Type is held back so it is written last; if several keys match
    			// case-insensitively, the last one read wins.
    			if (MIMEUtilities.CONTENT_TYPE.equalsIgnoreCase(key))
    			{
    				contentType = value;
    			}
    			else if (MIMEUtilities.CONTENT_TRANSFER_ENCODING.equalsIgnoreCase(key))
    			{
    				// skipped - the encoder decides the transfer encoding
    			}
    			else
    			{
    				writeHeader(key, value);
    			}
    		}
    		
    		if (nestedMultipartEncoder != null) {
    			contentType = nestedMultipartEncoder.getContentType(); 
    		}
    		
    		// A non-multipart part without its own Content-Type gets the encoder's default.
    		if (contentType == null) contentType=defaultContentType;
        	writeHeader(MIMEUtilities.CONTENT_TYPE, contentType);

        	if (nestedMultipartEncoder == null) {
        		writeBody(partBody, contentType);
        	}
        	else {
        		// The blank line ends this part's headers; the child then writes its own
        		// boundaries and closing delimiter.
        		write("\n");
        		nestedMultipartEncoder.encode();
        	}
    	}

		// The closing delimiter is written even when the body has no parts.
		write(separator);
		write("--\n");
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger,Level.FINER, CLASS_NAME, "writeToWriter",
					"this:{0} done",new Object[]{this});
		}
    }
}
