package zero.core.cfadapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;

/**
 * Collects output in one pooled buffer and hands it to the response whenever it fills and once
 * more on close. The same buffer is refilled after each send, so at most size bytes are ever
 * pending.
 */
public class ByteArrayOutputStream extends OutputStream {
	
	
	protected ZeroByteBuffer[] buffer;
	protected int size;
	protected int numWritten;
	protected ZeroHttpResponseImpl response;
	protected boolean complete;
	protected boolean headersSent;
	protected boolean closed;
	protected Writer w;
	
	private final static String CLASS_NAME = ByteArrayOutputStream.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");	
	
	protected Integer statusInteger = null; 
	
	public ByteArrayOutputStream(ZeroHttpResponseImpl response) {
		this(response, 4096);		
	}
	
	public ByteArrayOutputStream(ZeroHttpResponseImpl response, int size) {
		
		complete = false;
		headersSent = false;
		w = null;
		buffer = new ZeroByteBuffer[1];
		closed = false;
		
		numWritten = 0;
		// init(size) replaces this default. The buffer array must already exist, because init
		// stores into slot 0.
		this.size = 4096;
		
		init(size);
		this.response = response;
	}
	
	protected void init(int size) {
		
		if (size < 0) {
			throw new IllegalArgumentException("Ilegal size: " + size);
		}
		
		this.size = size;
		
		// Taken from the shared pool. close() gives it back, so the stream owns it only until
		// then.
		buffer[0] = ZeroByteBufferPoolManagerImpl.getRef().allocate(size);
	}
	
	public void flush() {
		// Nothing pending means nothing is sent, except the final send of close after a body was sent.
		if(buffer[0].position() == 0 && !(complete && !closed && numWritten > 0)) return;
		// Limit becomes the pending byte count and position 0, so the response sees exactly the
		// bytes put so far.
		buffer[0].flip();
		response.write(buffer, complete);
        // flip always zeroes the position, and limit(size) reopens the whole buffer for refilling.
        buffer[0].flip();
        buffer[0].limit(size);
	}
	
	public void write(int b) throws IOException {
		if(buffer[0].remaining() < 1) flush();
        buffer[0].put((byte) b);
        numWritten++;
	}
	
	protected void setWriter(Writer writer) {
		this.w = writer;
	}
	
	public void write(byte b[], int off, int len) throws IOException {
		
		if(len < 1)
			return;
		
		if(w != null)
			//flush chars out of writer's buffers that were written before this method
			w.flush();
		
		// 1st attempt : write the bytes in one wsBuffer
		int remaining = buffer[0].remaining();
		int bytesToWrite = len;
		
		if (bytesToWrite <= remaining) {
			buffer[0].put(b, off, len);
			numWritten += len;
		} else {
			// have to write bytes in multiple wsBuffers
			
			int written = 0;
			// Worked example, size 4096 with 4000 bytes pending and len 10000: the chunks are 96,
			// 4096, 4096 and 1712. There is a flush after each of the first three, and the last
			// 1712 bytes stay pending.
			bytesToWrite = remaining;
			int left2Write = len;
			int currentOffset = off;
			
	        /*
	         * Based on the remaining amount in the buffer, calculate the
	         * number of bytes we can write in this iteration of the loop
	         * if the number of bytes required exceeds the remaining amount
	         * then write only whats left (to prevent a potential overflow
	         * exception) the remaining can be sent down in the next iteration
	         * of the do-while look
	         */
            do {
            	
            	//take part of byte array and put in in wsByteBuffer
                buffer[0].put(b, currentOffset, bytesToWrite);
                //track total bytes written
                written += bytesToWrite;
                //increase offset within the byte array
                currentOffset += bytesToWrite;
                //check remaining amount in the buffer however if the remaining
                //is 0 write the buffer out and get a new fresh remaining amount
                remaining = buffer[0].remaining();
                if (remaining < 1) {
                    this.flush();
                    remaining = buffer[0].remaining();
                }
                //figure out what we want to write first, what we have left to write
                //or what fits in the remaining buffer
                left2Write = len - written;
                bytesToWrite = (remaining < left2Write) ? remaining : left2Write;
                
            } while (written < len);
            
            //track total bytes written
            numWritten += written;
            
		} // end multiple write 

	}
	
	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}
	
	public int getSize() {
		return size;
	}
	
	public void close() {
		
		if(closed) return;
		
		// Set before the final flush so that send carries the complete flag.
		complete = true;
		//always flush once more, so the last buffer has the complete flag set
		flush();
		
		// The buffer goes back to the pool here. The closed flag makes a second close a no-op, so
		// it is never released twice.
		this.buffer[0].release();
		
		try {
			super.close();
		} catch (IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close", "ERROR_CLOSING_OUTPUT_STREAM", e.getMessage(), e);
		}
		
		closed = true;
	}
	
}
