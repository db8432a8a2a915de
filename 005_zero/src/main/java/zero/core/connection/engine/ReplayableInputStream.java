/*
 * Wraps an input stream so the bytes read from it can be read again later. A capturing instance
 * copies every byte it returns into a TemporaryBufferOutputStream. getReplayInputStream then
 * builds a non-capturing instance that reads a snapshot of that buffer. A replay holds only the
 * bytes the capturing stream had already returned when the replay was made, so the original must
 * be consumed first.
 */
package zero.core.connection.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Maintains an input stream which can be processed multiple times.
 */
public class ReplayableInputStream extends InputStream {
		/** Class Name (used for logging) */
		private static final String CLASS_NAME = ReplayableInputStream.class.getCanonicalName();
		/** Logger Instance */
		private static Logger _logger = Logger.getLogger(CLASS_NAME);

		/**
		 * Source of the bytes: the wrapped stream when capturing, or a snapshot of buffer when
		 * replaying.
		 */
		InputStream stream;
		/**
		 * True only for the instance built around the original stream; only that instance writes
		 * to the buffer and closes it.
		 */
		boolean isCapture;
		TemporaryBufferOutputStream buffer;

	/**
	 * CONSTRUCTOR  ==================================================
	 **/
	protected ReplayableInputStream(InputStream stream) {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "ReplayableInputStream", "ENTRY this:{0} stream:{1} ", new Object[]{this, stream});
		}

		this.stream = stream;
		this.buffer = new TemporaryBufferOutputStream();
		this.isCapture = true;

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "ReplayableInputStream", "EXIT this:{0} this.stream:{1} this.buffer:{2} this.isCapture:{3}", new Object[]{this, this.stream, this.buffer, this.isCapture});
		}
	}

	/**
	 * CONSTRUCTOR  ==================================================
	 **/
	protected ReplayableInputStream(TemporaryBufferOutputStream buffer) {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "ReplayableInputStream", "ENTRY this:{0} buffer:{1} ", new Object[]{this, buffer});
		}

		// The snapshot is taken here, so bytes captured later never reach this replay.
		this.stream = buffer.getBufferAsInputStream();
		this.buffer = buffer;
		this.isCapture = false;

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "ReplayableInputStream", "EXIT this:{0} this.stream:{1} this.buffer:{2} this.isCapture:{3}", new Object[]{this, this.stream, this.buffer, this.isCapture});
		}
	}

	@Override
	public int read() throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "read", "ENTRY this:{0}", new Object[]{this});
		}

		int b =  stream.read();
		// The b >= 0 test keeps the -1 end-of-stream marker out of the buffer.
		if (isCapture && b >= 0) buffer.write(b);

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "read", "EXIT this:{0} b:{1}", new Object[]{this, b});
		}
		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		// Routed through the three-argument read so each byte is captured exactly once.
		return read(b,0,b.length);
	}


	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "read", "ENTRY this:{0} b:{1} off:{2} len:{3}", new Object[]{this, b, off, len});
		}

		int count =  this.stream.read(b,off,len);
		// Only the count bytes actually read, starting at off, are copied; a count of 0 or -1
		// copies nothing.
		if (isCapture && count > 0) buffer.write(b,off,count);

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "read", "EXIT this:{0} b:{1} off:{2} len:{3} count:{4}", new Object[]{this, b, off, len, count});
		}
		return count;
	}

	@Override
	public void close() throws IOException {
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "close", "ENTRY this:{0}", new Object[]{this});
		}

		this.stream.close();
		// While the buffer still writes to memory, closing it calls ByteArrayOutputStream.close,
		// which has no effect, so replays can still be made after close.
		if (isCapture) buffer.close(); //only close the buffer for the original capturing stream

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "close", "EXIT this:{0}", new Object[]{this});
		}
	}

	public ReplayableInputStream getReplayInputStream() {
		// Each call returns a new replay that starts at the first captured byte. Replays share
		// this buffer, so a replay can produce further replays.
		ReplayableInputStream result =  new ReplayableInputStream(this.buffer);

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getReplayInputStream", "this:{0} result:{1}", new Object[]{this,result});
		}

		return result;
	}

}
