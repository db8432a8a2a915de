/*
 * Sends an HTTP response over an inbound service context, with the status and headers supplied by
 * a `ZeroHttpRequestHandler`; `init` must run first. `setAllHeaders` applies the status and the
 * handler's headers once, either on the first `write` or in `completeRequest`. `write` sends body
 * chunks or finishes the message. `completeRequest` closes the streams, finishes an empty response
 * if nothing was written through `bos`, and then appends the outbound headers to the handler's
 * request log file. `bos` and `writer` come from their setters, and `completeRequest` needs `bos`
 * to be non-null.
 */
package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * <p>
 * Encapsulates all the information necessary to send a response to the browser
 * upon a successful request.
 * </p>
 */
public class ZeroHttpResponseImpl {

	private static final String CLASS_NAME = ZeroHttpResponseImpl.class
			.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.cfadapter.messages");

	protected HttpResponseMessage response;
	protected HttpInboundServiceContext isc;
	/**
	 * Package-local stream; `completeRequest` reads its `numWritten` count to decide whether a
	 * body was already sent.
	 */
	protected ByteArrayOutputStream bos;

	protected Writer writer;

	protected ZeroHttpRequestHandler handler;

	/**
	 * Once true, later writes reuse the status and headers already sent.
	 */
	protected boolean headersSet = false;
	/**
	 * Holds 500 until `setAllHeaders` copies the handler's status.
	 */
	protected int status = 500;

	public void init(HttpInboundServiceContext serviceContext,
			ZeroHttpRequestHandler requestHandler) {

		if (logger.isLoggable(Level.FINER)) {
			logger.logp(Level.FINER, CLASS_NAME, "init",
					"entering init(ZeroLink, HttpInboundServiceContext)");
		}

		isc = serviceContext;
		response = isc.getResponse();
		handler = requestHandler;
	}

	public void setWriter(Writer w) {
		writer = w;
	}

	public void setOutputStream(ByteArrayOutputStream bos) {
		this.bos = bos;
	}

	public ByteArrayOutputStream getOutputStream() {
		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "getOutputStream",
					"getting output stream for response");
		}
		return bos;
	}

	public Writer getWriter() {
		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "getOutputStream",
					"getting output stream for response");
		}
		return writer;
	}

	protected void setAllHeaders(boolean hasResponseEntity) {
		if (headersSet)
			return;
		// The handler is told headers are going out before its status is read and its headers are
		// added, and the flag is set only after all of that.
		handler.headersSent();
		status = handler.getResponseStatus();
		response.setStatusCode(status);
		handler.addHeaders(this, hasResponseEntity);
		headersSet = true;
	}

	public void completeRequest(InputStream in, OutputStream os, Writer w) {
		try {
			// Closes input, then writer, then output stream, then `bos`; an `IOException` skips
			// the remaining closes, but the empty-response check below still runs.
			if (in != null)
				in.close();
			if (w != null) {
				w.flush();
				w.close();
			}
			if (os != null) {
				os.flush();
				os.close();
			}

			bos.flush();
			bos.close();
		} catch (IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "completeRequest",
					"ERROR_COMPLETING_REQUEST", e.getMessage(), e);
		}

		// Nothing went out through `bos`, so the message is finished with no body and the handler
		// is told there is no entity.
		if (bos.numWritten < 1) {
			try {
				setAllHeaders(false);
				isc.finishResponseMessage(null);
			} catch (IOException e) {
				// I/O failures here log at FINE, while `MessageSentException` logs at SEVERE.
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "completeRequest",
						"ERROR_COMPLETING_REQUEST", e.getMessage(), e);
			} catch (MessageSentException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"completeRequest", "ERROR_COMPLETING_REQUEST",
						e.getMessage(), e);
			}
		}
		logResponseHeaders();
	}
	
	protected void logResponseHeaders() {
		try {
			RandomAccessFile raf = handler.openRequestLogFile();
			if(raf != null){
				// Seeks to the end so the header block is appended after any existing content.
				raf.seek(raf.length());
				raf.write("\r\n=========================HEADERS OUTBOUND=========================\r\n".getBytes());
				@SuppressWarnings("unchecked")
				Vector<String> v = response.getAllHeaders();
				Iterator<String> i = v.iterator();
				while(i.hasNext()){
					String headerKey = i.next();
					String headerValue = response.getHeaderAsString(headerKey);
					StringBuilder sb = new StringBuilder();
					sb.append(headerKey).append(": ").append(headerValue).append("\r\n");
					raf.write(sb.toString().getBytes());	
				}
				
				raf.close();
			}
					
		} catch (IOException e) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME,
					"logResponseHeaders", "ERROR_LOGGING_REQUEST", e.getMessage(), e);
		}	
	}

	/**
	 * Set a header on the response.
	 * 
	 * @param name
	 *            name of the header
	 * @param value
	 *            value of the header
	 */
	public void setHeader(String name, String value) {
		boolean namecheck = true;

		// A null name is logged and the header is skipped; a null value is passed through
		// unchecked.
		if (null == name) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setHeader",
					"HEADER_NAME_NULL");
			namecheck = false;
		}

		if (!namecheck) {
			return;
		}

		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "setHeader",
					"setting header for response: name = " + name + " value = " + value);
		}

		response.appendHeader(name, value);
	}

	/**
	 * write the status, headers and body to the wire
	 */
	public void write(ZeroByteBuffer[] buffer, boolean complete) {
		if (logger.isLoggable(Level.FINER)) {
			LogHelper
					.log(logger,
							Level.FINER,
							CLASS_NAME,
							"write",
							"entering write(), will first check the status and then write the body or send error");
		}

		// The headers go out with the first chunk, telling the handler that a body follows.
		setAllHeaders(true);

		try {
			// `complete` ends the message with these buffers; otherwise the chunk is sent and the
			// message stays open for later writes.
			if (complete) {
				isc.finishResponseMessage(buffer);
			} else {

				isc.sendResponseBody(buffer);
			}
		} catch (IOException e) {

			LogHelper.log(logger, Level.FINE, CLASS_NAME, "write",
					"ERROR_SENDING_RESPONSE", e.getMessage(), e);
		} catch (MessageSentException e) {

			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "write",
					"ERROR_SENDING_RESPONSE", e.getMessage(), e);
		}
	}
}
