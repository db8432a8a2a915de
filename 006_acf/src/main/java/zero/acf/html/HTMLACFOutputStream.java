/*
 * Holds an entire HTML response body in memory and filters it only on close. Writes go to _baos
 * after a lazy initialization, which sizes the buffer from the outgoing Content-Length and creates
 * the processor for the content type. On close, a declared Content-Length leads to filtering into
 * a temporary buffer, resetting the header to the new size and writing to _os. Without one, the
 * processor writes straight into _sink. _os is closed on every path, and later calls to close
 * return at once.
 */
package zero.acf.html;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.acf.ACFException;
import zero.acf.ACFFactory;
import zero.acf.ACFProcessor;
import zero.acf.handler.ACFOutputStream;
import zero.acf.util.ACFByteArrayOutputStream;
import zero.acf.util.ACFUtil;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class HTMLACFOutputStream extends ACFOutputStream {

	private static final String CLASS_NAME = HTMLACFOutputStream.class
			.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.acf.resource.messages");

	private ACFProcessor _processor;

	private String _encoding;

	private ACFByteArrayOutputStream _baos;

	/**
	 * Set only after both the buffer and the processor exist, so a failed initialization is
	 * retried on the next write.
	 */
	private boolean _osInitialized;

	private boolean _osClosed;

	/**
	 * True when a Content-Length header existed at initialization. Close then has to rewrite that
	 * header to match the filtered size.
	 */
	private boolean _existContentLength;

	public HTMLACFOutputStream(final OutputStream os, final Writer sink,
			final String contentType,
			final ArrayList<String> contentTypesInConfig,
			final String configFile) {

		super(os, sink, contentType, contentTypesInConfig, configFile);
	}

	/**
	 * Nothing reaches _os here; bytes accumulate until close.
	 */
	public void write(final int b) throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "write", new Object[] { new Integer(b) });
		}

		if (!_osInitialized) {
			initializeOutputStream();
		}

		_baos.write(b);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}
	}

	public void write(final byte[] b) throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			int len = ( b == null ) ? 0 : b.length;
			logger.entering(CLASS_NAME, "write", new Object[] { b,
					new Integer(len) });
		}

		if (b == null) {
			throw new NullPointerException();
		}
		if (!_osInitialized) {
			initializeOutputStream();
		}
		_baos.write(b);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}
	}

	/**
	 * These bounds checks follow the OutputStream contract. (off + len) < 0 catches int overflow,
	 * for example off = 1 and len = Integer.MAX_VALUE. An empty write returns before
	 * initialization, so it creates neither the buffer nor the processor.
	 */
	public void write(final byte[] b, final int off, final int len) throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "write", new Object[] { b,
					new Integer(off), new Integer(len) });
		}

		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || off > b.length || len < 0
				|| (off + len) > b.length || (off + len) < 0) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			if (logger.isLoggable(Level.FINER)) {
				logger.exiting(CLASS_NAME, "write");
			}
			return;
		}
		if (!_osInitialized) {
			initializeOutputStream();
		}
		_baos.write(b, off, len);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "write");
		}
	}

	public void close() throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "close");
		}

		if (_osClosed) {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "close",
						"skipping close since outputstream has already closed");
				logger.exiting(CLASS_NAME, "close");
			}
			return;
		}

		// Nothing was written, so there is nothing to filter and the underlying stream is simply
		// closed.
		if (!_osInitialized) {
			if (logger.isLoggable(Level.FINER)) {
				LogHelper.log(logger, Level.FINER, CLASS_NAME, "close",
						"skipping close since outputstream has not be initialized");
				logger.exiting(CLASS_NAME, "close");
			}
			_os.close();
			_osClosed = true;
			return;
		}

		// The buffer can be larger than its content, so only the first _length bytes are decoded.
		byte[] b = _baos._buf;
		int byteslen = _baos._length;

		ByteArrayInputStream bais = new ByteArrayInputStream(b, 0, byteslen);
		Reader reader = new InputStreamReader(bais, _encoding);

		try {

			// Filtering into a temporary buffer lets the new length be known before any byte is
			// sent. For example, a declared 100 bytes filtered down to 80 sets the header to "80"
			// and writes 80 bytes. If process returns false, the original bytes and length are
			// used instead.
			if (_existContentLength) {

				ACFByteArrayOutputStream os = new ACFByteArrayOutputStream(
						byteslen);
				Writer sink = new OutputStreamWriter(os, _encoding);

				boolean ret = _processor.process(reader, sink, _encoding);

				byte[] res = b;
				int resLen = byteslen;

				if (ret) {
					res = os._buf;
					resLen = os._length;
				} else {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, "close",
							"NO_ACTIVE_CONTENT");
				}

				GlobalContext.zput("/request/headers/out/Content-Length#0",
						Integer.toString(resLen));
				_os.write(res, 0, resLen);

			} else {
				// With no declared length there is no header to correct, so the processor writes
				// into the captured writer directly.
				boolean ret = _processor.process(reader, _sink, _encoding);
				if (!ret) {
					LogHelper.log(logger, Level.FINER, CLASS_NAME, "close",
							"NO_ACTIVE_CONTENT");
				}
			}

		} catch (ACFException e) {

			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					"FAILED_ACF_PROCESS", e);

			// An IOException cause is rethrown as is, and any other non-null cause is wrapped.
			// With a null cause, the failure is only logged and close completes normally.
			Throwable cause = e.getCause();

			if (cause instanceof IOException) {
				throw (IOException) cause;
			} else if (cause != null) {
				IOException ioe = new IOException(
						"FAILED_ACF_PROCESS");
				ioe.initCause(e);
				throw ioe;
			}
		} finally {
			// The underlying stream is closed and marked closed even when processing fails.
			_os.close();
			_osClosed = true;
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "close");
		}
	}

	protected final void initializeOutputStream() throws IOException {

		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "initializeOutputStream");
		}

		// the declared Content-Length, if any, sizes the buffer
		String contentLength = (String) GlobalContext.zget(
				"/request/headers/out/Content-Length#0", "");
		// With no header, the buffer starts at 32 bytes and no length will be rewritten. For
		// example, "1024" gives a capacity of 1024 and sets _existContentLength.
		if ("".equals(contentLength)) {
			contentLength = "32";
		} else {
			_existContentLength = true;
		}
		int capacity = Integer.parseInt(contentLength);
		_baos = new ACFByteArrayOutputStream(capacity);

		// The same encoding is used in close both to decode the buffered bytes and to encode the
		// filtered output.
		_encoding = ACFUtil.getEncoding(_contentType);

		try {
			_processor = ACFFactory.getActiveContentProcessor(_contentType,
					_configFile);
		} catch (ACFException e) {

			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					"FAILED_ACF_INSTANTIATIATION", e);

			Throwable cause = e.getCause();
			// A processor creation failure surfaces as an IOException carrying the underlying
			// cause, and _osInitialized stays false.
			IOException ioe = new IOException(
					"FAILED_ACF_INSTANTIATIATION");
			ioe.initCause(cause);
			throw ioe;
		}

		_osInitialized = true;

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "initializeOutputStream");
		}
	}

}
