/*
 * Holds written bytes in memory until a real destination is known, then hands them over and passes
 * later writes straight through. Every write, flush and close goes to the stream field, which
 * starts as an in-memory ByteArrayOutputStream. setSink copies what has been buffered into the
 * sink and points the field at the sink. getBufferAsInputStream reads a copy of the bytes held in
 * memory. close informs an optional Listener after the current target has been closed.
 */
package zero.core.connection.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class TemporaryBufferOutputStream extends OutputStream {
		/** Class Name (used for logging) */
		private static final String CLASS_NAME = TemporaryBufferOutputStream.class.getCanonicalName();
		/** Logger Instance */
		private static Logger _logger = Logger.getLogger(CLASS_NAME);

		/**
		 * Optional; when null, close notifies nobody. Cleared after its one notification.
		 */
		private Listener listener;
		/**
		 * In-memory store of the written bytes; setSink sets it to null.
		 */
		private ByteArrayOutputStream buffer;
		/**
		 * Current write target: the buffer at first, then the sink once setSink has run.
		 */
		private OutputStream stream;

		protected TemporaryBufferOutputStream() {
			// No listener; this is the constructor ReplayableInputStream uses.
			this(null);
		}
/**
	 * CONSTRUCTOR  ==================================================
	 **/
	protected TemporaryBufferOutputStream(Listener listener) {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "TemporaryBufferOutputStream", "ENTRY this:{0} listener:{1} ", new Object[]{this, listener});
		}

		this.listener = listener;
		this.buffer = new ByteArrayOutputStream();
		this.stream = buffer;

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "TemporaryBufferOutputStream", "EXIT this:{0} buffer:{1} ", new Object[]{this, buffer});
		}
	}

	@Override
	public void write(int b) throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "ENTRY this:{0} b:{1}", new Object[]{this, b});
		}

		this.stream.write(b);

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "EXIT this:{0}", new Object[]{this});
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "ENTRY this:{0} b:{1}", new Object[]{this, b});
		}

		this.stream.write(b);

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "EXIT this:{0}", new Object[]{this});
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "ENTRY this:{0} b:{1} off:{2} len:{3}", new Object[]{this, b, off, len});
		}

		this.stream.write(b, off, len);

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "write", "EXIT this:{0}", new Object[]{this});
		}
	}

	@Override
	public void flush() throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flush", "ENTRY this:{0}", new Object[]{this});
		}

		this.stream.flush();

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "flush", "EXIT this:{0}", new Object[]{this});
		}
	}

	@Override
	public void close() throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "close", "ENTRY this:{0}", new Object[]{this});
		}

		try {
			//close the stream
			this.stream.close();
		} finally {
			// notify a listener if one is defined
			if (this.listener != null) {
				try {
					// Runs even if closing the stream threw, so the listener learns of the close
					// either way.
					this.listener.notifyClosed(this);
				} finally {
					// Set to null even if notifyClosed throws, so a second close does not notify
					// again.
					this.listener = null;
				}
			} //listener

			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "close", "EXIT this:{0}", new Object[]{this});
			}
		}  //try-finally block
	}

	protected void setSink(OutputStream sink) throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "setSink", "ENTRY this:{0} sink:{1}", new Object[]{this, sink});
		}

		// The bytes written so far go into the sink before the switch, so the sink receives them
		// ahead of any later writes. If sink.write throws, no field has changed yet and writes
		// still go to memory.
		sink.write(buffer.toByteArray());
		this.stream = sink;
		// From here on the written bytes exist only in the sink.
		this.buffer = null;

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "setSink", "EXIT this:{0}", new Object[]{this});
		}
	}

	protected InputStream getBufferAsInputStream() {
		// toByteArray returns a copy, so the returned stream is a fixed snapshot that later writes
		// do not change.
		InputStream result =  new ByteArrayInputStream(this.buffer.toByteArray());

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getBufferAsInputStream", "this:{0} result:{1}", new Object[]{this,result});
		}

		return result;
	}

	/**
		Listener interface for the stream close event.
	**/
	public interface Listener
	{
		/**
		 * Receives the stream that has just been closed.
		 */
		public void notifyClosed(TemporaryBufferOutputStream closedStream);
	}
}
