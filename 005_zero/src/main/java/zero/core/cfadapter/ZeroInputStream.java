package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * <p>
 * This allows for us to "buffer" the current request into a single byte buffer
 */
public class ZeroInputStream extends InputStream {

	private HttpInboundServiceContext isc;

	/**
	 * An array of buffers that have been read off of the connection, whether
	 * complete or not
	 */
	protected ZeroByteBuffer[] buffers;

	/**
	 * The current index of buffer that is being read
	 */
	protected int currentBuffer = 0;

	/**
	 * keep our buffers if we want to
	 */
	protected boolean buffering = false;

	/**
	 * the starting position - used for when we reset or if we want to read the
	 * entire buffer at once
	 */
	protected int startingPosition = -1;

	/**
	 * tracker for various mark calls
	 */
	protected int[] markedPosition = { 0, 0 };

	/**
	 * the error raised while fetching the body, if any
	 */
	private IOException fetchError;

	/**
	 * init the stream
	 * 
	 * @param serviceContext
	 */
	public void init(HttpInboundServiceContext serviceContext) {
		isc = serviceContext;
	}

	/**
	 * close 'er down
	 */
	@SuppressWarnings("unused")
	public void finish() {
		if (buffers != null) {
			for (int i = 0; i < buffers.length; i++) {
				currentBuffer = i;
				releaseCurBuffer();
				buffers[i] = null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		finish();
		super.close();
	}

	/**
	 * This will reset the buffer to start at the beginning
	 */
	@SuppressWarnings("unused")
	public void resetToBeginning() {
		// we have an array of buffers
		if (buffers != null) {
			if (buffers[0] != null) {
				currentBuffer = 0;
				buffers[currentBuffer].position(startingPosition);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		// Returns 0 when no data is left, and counts only the current buffer. read()
		// relies on this through its "< 1" check.
		if (!checkedBufferIsGood()) {
			return 0;
		}
		return buffers[currentBuffer].remaining();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() {
		return false;
	}

	/**
	 * tracks the current position for the input stream - the first element is
	 * the buffer and the second element is the position in the buffer - this
	 * will walk all buffers
	 * 
	 * @return the marked positions in an array
	 */
	public int[] markCurrentPosition() {
		if (bufferIsGood()) {
			markedPosition[0] = currentBuffer;
			markedPosition[1] = buffers[currentBuffer].position();
		}
		return markedPosition;
	}

	/**
	 * reset walking of this stream to where it has been marked
	 */
	public void resetToMark() {
		currentBuffer = markedPosition[0];
		if (buffers[currentBuffer] != null) {
			buffers[currentBuffer].position(markedPosition[1]);

			for (int i = currentBuffer + 1; i < buffers.length; i++) {
				if (buffers[i] != null) {
					buffers[i].position(0);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		if (available() < 1)
			return -1;
		return buffers[currentBuffer].get() & 0xff;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[])
	 */
	@SuppressWarnings("unused")
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (!checkedBufferIsGood())
			return -1;
		// Reads never cross a buffer boundary, so short reads are normal. Callers must loop, as
		// readBody does.
		if (len > buffers[currentBuffer].remaining()) {
			len = buffers[currentBuffer].remaining();
		}
		buffers[currentBuffer].get(b, off, len);
		return len;
	}

	public void releaseCurBuffer() {
		if (buffers[currentBuffer] != null)
			buffers[currentBuffer].release();
	}

	/**
	 * initialize our buffers - we can stream them, but sometimes we just want
	 * to catch the whole body
	 */
	private void initBuffers() {
		// Buffering fetches the whole body at once. A null result becomes a single empty slot, so
		// reads report end of data instead of failing.
		if (buffers == null) {
			if (buffering) {
				try {
					buffers = isc.getRequestBodyBuffers();
					if (buffers != null) {
						startingPosition = buffers[currentBuffer].position();
					} else {
						buffers = new ZeroByteBuffer[1];
					}
				} catch (IllegalHttpBodyException e) {
					fetchFailed(e);
				} catch (IOException e) {
					fetchFailed(e);
				}
			} else {
				buffers = new ZeroByteBuffer[1];
			}
		}
	}

	/**
	 * check to make sure that we have a buffer
	 */
	private boolean bufferIsGood() {
		// In non-buffering mode, an exhausted buffer is released and the next chunk is fetched
		// into the same slot. In buffering mode, the index advances. Fetch errors are recorded for
		// the caller; a null slot signals end of data.
		int curBuff = currentBuffer;
		int nextBuff = curBuff;
		boolean bufferGood = true;
		// Get the first set of buffers
		initBuffers();
		if (buffers == null || buffers.length < 1) {
			bufferGood = false;
		} else {
			if (buffers[curBuff] == null
					|| !buffers[curBuff].hasRemaining()) {
				try {
					if (!buffering) {
						releaseCurBuffer();
						buffers[curBuff] = isc.getRequestBodyBuffer();
						// make sure we know where we started
						if (startingPosition < 0) {
							startingPosition = buffers[currentBuffer]
									.position();
						}
					} else {
						nextBuff++;
					}
				} catch (Exception e) {
					if (e instanceof IOException || e instanceof IllegalHttpBodyException)
						fetchFailed(e);
				}
			}
			if (nextBuff >= buffers.length || buffers[nextBuff] == null) {
				bufferGood = false;
			} else {
				currentBuffer = nextBuff;
			}
		}
		return bufferGood;
	}

	private void fetchFailed(Exception e) {
		fetchError = e instanceof IOException ? (IOException) e : new IOException(e);
	}

	private boolean checkedBufferIsGood() throws IOException {
		if (fetchError == null && bufferIsGood())
			return true;
		if (fetchError != null)
			throw fetchError;
		return false;
	}
}
