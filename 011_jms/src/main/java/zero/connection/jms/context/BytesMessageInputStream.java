/*
 * Adapts the body of a JMS BytesMessage to an InputStream that returns one byte per read() call.
 * The body length is queried on the first read and compared with a running count, so the stream
 * reports end-of-stream after exactly that many bytes. Reads start from the message's current read
 * position, since the message is not reset here. close() drops the reference so that every later
 * read returns -1.
 */
package zero.connection.jms.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import zero.connection.jms.AbstractTransport;
import zero.core.logging.LogHelper;

/**
 * InputStream over the body of a JMS BytesMessage.
 */
public class BytesMessageInputStream extends InputStream
    {
    private static String CLASS_NAME = BytesMessageInputStream.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(
            CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");

    private BytesMessage message;
    /**
     * Number of bytes returned so far, compared with length to detect the end of the body.
     */
    private long read;
    /**
     * A value of -1 means the body length has not been queried yet, and the first read fills it
     * in.
     */
    private long length = -1;

    public BytesMessageInputStream(BytesMessage message)
        {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "BytesMessageInputStream", "this:{0} message:{1}", new Object[]{this, message});

        this.message = message;
        }

    @Override
    public int read() throws IOException
        {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "ENTRY this:{0} message:{1}", new Object[]{this, message});

        int result;
        if (message == null)
            result = -1;
        else
            {
            try
                {
                if (length < 0)
                    length = message.getBodyLength();

                if (read < length)
                    {
                    byte b = message.readByte();
                    // Maps the signed byte into 0..255 as the InputStream contract requires, so -1
                    // becomes 255 and only end-of-stream yields -1.
                    result = (b < 0 ? 256 + b : b);
                    read++;
                    }
                else
                    {
                    result = -1;
                    }
                }
            catch (JMSException e)
                {
                // JMS failures surface as IOException carrying only the exception's text, not the
                // exception itself as cause.
                throw new IOException(e.toString());
                }
            }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "EXIT this:{0} result:{1}", new Object[]{this, result});

        return result;
        }

    @Override
    public void close() throws IOException
        {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "this:{0} message:{1}", new Object[]{this, message});

        // With the message gone, every later read takes the null branch and returns -1.
        message = null;
        }
    }
