/*
 * Reads an HTTP response body one byte at a time from buffers that the outbound service context
 * hands out one after another. read fetches a buffer only when it holds none, returns its bytes as
 * values 0 to 255, and releases the buffer as soon as it is used up, so the next call fetches the
 * following buffer. A null buffer from the context ends the stream with -1. close releases any
 * buffer still held and then calls discard on the sender.
 */
package zero.core.connection.transports.impl.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

public class HttpTransportResponseInputStream extends InputStream {

    private static final String CLASS_NAME = HttpTransportResponseInputStream.class.getCanonicalName();

    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    private HttpTransportSender httpSender;
    private HttpOutboundServiceContext outboundContext;
    /**
     * Current response body buffer; null means the next read must ask the context for another.
     */
    private ZeroByteBuffer byteBuffer;

    public HttpTransportResponseInputStream(HttpTransportSender httpSender,
            HttpOutboundServiceContext outboundContext) {
        this.httpSender = httpSender;
        this.outboundContext = outboundContext;

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpResponseInputStream", "this:{0} httpSender:{1} outboundContext:{2}",
                    new Object[]{this, httpSender, outboundContext});
        }
    }

    @Override
    public int read() throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "ENTRY this:{0} byteBuffer:{1}",
                    new Object[]{this, byteBuffer});
        }

        if (this.byteBuffer == null) {
            // The fetch is lazy, so no buffer is requested until the first read and none is held
            // between buffers.
            this.byteBuffer = this.outboundContext.getResponseBodyBuffer();

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "read", "this:{0} next byteBuffer:{1}",
                        new Object[]{this, byteBuffer});
            }
        }

        int result;

        // No buffer left means end of body. Each later read asks the context again, because
        // nothing records that the end was reached.
        if (this.byteBuffer == null) {
            result = -1;
        } else {
            result = this.byteBuffer.get();
            // get returns a signed byte; adding 0x100 maps e.g. -1 to 255 so that only -1 marks
            // the end.
            if (result < 0) {
                result += 0x100;
            }

            // The buffer is released the moment its last byte is read, not at close, so at most
            // one pooled buffer is held at a time.
            if (this.byteBuffer.position() >= this.byteBuffer.limit()) {
                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "read", "this:{0} release byteBuffer:{1}",
                            new Object[]{this, byteBuffer});
                }

                this.byteBuffer.release();
                this.byteBuffer = null;
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "ENTRY this:{0} result:{1}",
                    new Object[]{this, result});
        }

        return (result);
    }

    @Override
    public void close() throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "ENTRY this:{0} byteBuffer:{1}",
                    new Object[]{this, byteBuffer});
        }

        // This stream's own buffer is released first; the sender is then discarded, ending its use
        // for this exchange.
        discard();
        this.httpSender.discard();

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "EXIT this:{0}",
                    new Object[]{this});
        }
    }

    protected void discard() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0} release byteBuffer:{1}",
                    new Object[]{this, byteBuffer});
        }

        // Nulling after release keeps repeated calls from close and finalize from releasing the
        // same buffer twice.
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
