/*
 * Buffers the bytes of an HTTP request body in one pooled buffer and hands them to the outbound
 * service context. Bytes written one at a time fill the buffer. Each time it fills, sendChunk
 * switches the request to chunked transfer encoding (once) and passes the buffer to
 * sendRequestBody, then reuses it. Once that has happened, flush also sends whatever is buffered.
 * close passes the remaining bytes to the sender's sendRequestMessage and then returns the buffer
 * to the pool, so the stream cannot be written after close.
 */
package zero.core.connection.transports.impl.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;
import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.buffermgmt.ZeroByteBufferPoolManager;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

public class HttpTransportRequestOutputStream extends OutputStream {

    private static final String CLASS_NAME = HttpTransportRequestOutputStream.class.getCanonicalName();

    /**
     * Messages come from a resource bundle named after Connection's package plus ".messages"; the
     * SEVERE entry in sendChunk logs its key against that bundle.
     */
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

    /**
     * Buffer size in bytes (32 * 1024 = 32768). It is public and not final, and only the
     * constructor reads it, so a change affects only streams created afterwards.
     */
    public static int CHUCK_BUFFER_SIZE = 32 * 1024;

    private HttpTransportSender httpSender;
    private HttpOutboundServiceContext outboundContext;
    /**
     * Pooled buffer owned by this stream; null once discard has run, which write treats as closed
     * and flush and close skip.
     */
    private ZeroByteBuffer byteBuffer;
    private HttpRequestMessage requestMessage;
    /**
     * False until the first chunk goes out. Once true, flush sends the buffered bytes instead of
     * keeping them for close.
     */
    private boolean chunkPreviouslySent;

    public HttpTransportRequestOutputStream(HttpTransportSender httpSender,
            HttpOutboundServiceContext outboundContext,
            HttpRequestMessage requestMessage) {
        this.httpSender = httpSender;
        this.outboundContext = outboundContext;
        this.requestMessage = requestMessage;

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportRequestOutputStream", "this:{0} httpSender:{1} outboundContext:{2} requestMessage:{3}",
                    new Object[]{this, httpSender, outboundContext, requestMessage});
        }

        ZeroByteBufferPoolManager poolManager = ZeroByteBufferPoolManagerImpl.getRef();
        // Exactly one buffer is taken from the shared pool per stream; discard is what gives it
        // back.
        this.byteBuffer = poolManager.allocate(CHUCK_BUFFER_SIZE);

        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "HttpTransportRequestOutputStream", "this:{0} byteBuffer:{1}",
                    new Object[]{this, byteBuffer});
        }
    }

    @Override
    public void write(int b) throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "write", "ENTRY this:{0} b:{1}",
                    new Object[]{this, b});
        }
        // After close or discard the buffer is null, so writing fails here instead of with a
        // NullPointerException.
        if (this.byteBuffer == null) {
            throw new IOException(toString() + " already closed.");
        }

        this.byteBuffer.put((byte) b);

        // The buffer is sent as soon as it fills, e.g. on the 32768th byte with the default size,
        // so the next put always has room.
        if (this.byteBuffer.position() >= this.byteBuffer.limit()) {
            sendChunk();
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "write", "EXIT this:{0}",
                    new Object[]{this});
        }
    }

    private void sendChunk() throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "sendChunk", "ENTRY this:{0} byteBuffer:{1} chunkPreviouslySent:{2}",
                    new Object[]{this, byteBuffer, chunkPreviouslySent});
        }

        // The encoding is changed only before the first body piece is handed over; every later
        // chunk skips this.
        if (this.chunkPreviouslySent == false) {
            this.requestMessage.setTransferEncoding(HttpConstants.TRANSFER_ENCODING_CHUNKED);
            this.chunkPreviouslySent = true;
        }

        try {
            // flip exposes exactly the bytes written so far for sending; clear afterwards rewinds
            // the same pooled buffer for refilling rather than allocating a new one.
            this.byteBuffer.flip();
            this.outboundContext.sendRequestBody(new ZeroByteBuffer[]{this.byteBuffer});
            this.byteBuffer.clear();
        }
        catch (MessageSentException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "sendChunk", "CWPZC1181", e, e);

            // write and flush may only throw IOException, so the send failure is wrapped and kept
            // as the cause.
            IOException ioe = new IOException(e.toString());
            ioe.initCause(e);
            throw ioe;
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "sendChunk", "EXIT this:{0} byteBuffer:{1}",
                    new Object[]{this, this.byteBuffer});
        }
    }

    @Override
    public void flush() throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "flush", "ENTRY this:{0} byteBuffer:{1}",
                    new Object[]{this, byteBuffer});
        }

        // Before any chunk has been sent, flush deliberately sends nothing, so a body shorter than
        // the buffer stays buffered until close. After close the null buffer makes flush a no-op.
        if ((this.byteBuffer != null) && (this.chunkPreviouslySent)) {
            sendChunk();
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "flush", "EXIT this:{0} byteBuffer:{1}",
                    new Object[]{this, this.byteBuffer});
        }
    }

    @Override
    public void close() throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "ENTRY this:{0} byteBuffer:{1}",
                    new Object[]{this, byteBuffer});
        }

        // A second close finds the buffer null and does nothing. The remaining bytes, possibly
        // none, go to the sender in one call.
        if (this.byteBuffer != null) {
            try {
                this.byteBuffer.flip();
                httpSender.sendRequestMessage(new ZeroByteBuffer[]{this.byteBuffer});
            }
            finally {
                // The buffer returns to the pool even when sendRequestMessage throws.
                discard();
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "EXIT this:{0}",
                    new Object[]{this});
        }
    }

    protected void discard() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0} byteBuffer:{1}",
                    new Object[]{this, byteBuffer});
        }

        // Nulling the field makes discard safe to call more than once, from close and again from
        // finalize.
        if (this.byteBuffer != null) {
            this.byteBuffer.release();
            this.byteBuffer = null;
        }
    }

    @Override
    protected void finalize() {
        discard();
    }
}
