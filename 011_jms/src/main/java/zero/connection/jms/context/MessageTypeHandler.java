/*
 * Exposes a JMS Message to URI-based context access. With no remaining value path, the message
 * itself is the value; the key "contents" returns the body, converted according to the message
 * subtype. get consumes one key from the value path by advancing the ParsedURI's offset, so the
 * call changes the URI object it is given. post always throws, put and delete accept only a bare
 * path, and dump delegates to get.
 */
package zero.connection.jms.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import zero.connection.jms.AbstractTransport;
import zero.core.context.Context;
import zero.core.context.types.TypeHandler;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.logging.LogHelper;

/**
 * Type handler for a JMS Message.
 */
public class MessageTypeHandler implements TypeHandler<Message>
    {
    private static String CLASS_NAME = MessageTypeHandler.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(
            CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");

    /**
     * The only value-path key that get resolves; any other key yields Context.NO_VALUE.
     */
    public static String CONTENTS = "contents";
    /**
     * Upper bound on a BytesMessage body copied into a single array, which also keeps the later
     * cast of the length to int in range.
     */
    public static final int MAX_BYTE_BUFFER_LENGTH = 100000000;

    @Override
    public <V> V delete(ParsedURI parsedUri, Message message)
        {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "delete", "this:{0} parsedUri:{1} message:{2}", new Object[]{this, parsedUri, message});

        // Deleting at the bare path reports NO_VALUE and leaves the message untouched.
        if (!parsedUri.hasRemainingValuePath())
            {
            return (V) Context.NO_VALUE;
            }
        else
            {
            throw new UnsupportedOperationException("MessageTypeHandler does not support value path 'delete'. Path: " +
                    parsedUri.getPath());
            }
        }

    @Override
    public <V> V get(ParsedURI parsedUri, Message message)
        {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get", "ENTRY this:{0} parsedUri:{1} message:{2}", new Object[]{this, parsedUri, message});

        Object result;
        if (!parsedUri.hasRemainingValuePath())
            {
            result = message;
            }
        else
            {
            // Only the first path segment is consumed, so for a path "contents", separator, "x"
            // the key is "contents" and the remainder is ignored.
            String key = popKeyFromValuePath(parsedUri);
            if (CONTENTS.equals(key))
                {
                try
                    {
                    if (message instanceof TextMessage)
                        {
                        result = ((TextMessage)message).getText();
                        }
                    else if (message instanceof BytesMessage)
                        {
                        // rewind to the start of the body before reading it
                        ((BytesMessage)message).reset();
                        // After the reset the length covers the whole body, and it is checked
                        // before any allocation so an oversized body fails without allocating.
                        long len = ((BytesMessage)message).getBodyLength();
                        if (len > MAX_BYTE_BUFFER_LENGTH)
                            {
                            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "get", "CWPZA2055", new Object[]{ parsedUri.getPath() });
                            throw new RuntimeException("BytesMessage too long for MessageTypeHandler. Path: " + parsedUri.getPath());
                            }
                        // The cast is within range because len is at most 100000000, and the array
                        // is sized to the body so readBytes fills it exactly.
                        result = new byte[(int) len];
                        ((BytesMessage)message).readBytes((byte[])result);
                        }
                    else if (message instanceof ObjectMessage)
                        {
                        result = ((ObjectMessage)message).getObject();
                        }
                    else
                        {
                        // Any other Message subtype has no contents this handler can read.
                        result = Context.NO_VALUE;
                        }
                    }
                catch (JMSException e)
                    {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "get", "CWPZA2056", new Object[] {parsedUri.getPath(), e}, e);
                    // Checked JMS failures are logged with their cause, then rethrown unchecked
                    // with only the exception text in the message.
                    throw new RuntimeException("Exception in MessageTypeHandler.get(). Path: " + parsedUri.getPath() + " Exception: " + e);
                    }
                }
            else
                {
                // Unknown keys are not an error; they simply have no value.
                result = Context.NO_VALUE;
                }
            }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get", "EXIT this:{0} result:{1}", new Object[]{this, result});

        return (V) result;
        }

    @Override
    public <V, X> V post(ParsedURI parsedUri, X newValue, Message message)
        {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "post", "this:{0} parsedUri:{1} message:{2}", new Object[]{this, parsedUri, message});

        throw new UnsupportedOperationException("MessageTypeHandler does not support 'post'. Path: " + parsedUri.getPath());
        }

    @Override
    public <V, X> V put(ParsedURI parsedUri, X newValue, Message message)
        {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "put", "this:{0} parsedUri:{1} message:{2}", new Object[]{this, parsedUri, message});

        if (!parsedUri.hasRemainingValuePath())
            {
            // At the bare path the new value is returned as the result and the message is not
            // modified.
            return (V) newValue;
            }
        else
            {
            throw new UnsupportedOperationException("MessageTypeHandler does not support value path 'put'. Path: " +
                    parsedUri.getPath());
            }
        }

    @Override
    public <V> V dump(ParsedURI parsedUri, Message message)
        {
        // Has the same side effects as get, including advancing the URI offset and resetting a
        // BytesMessage.
        return get(parsedUri, message);
        }

    /**
     * Reads the segment from the current offset up to the next separator, then moves the offset
     * past that separator, or to the end if there is none. For example, value path "contents" at
     * offset 0 gives key "contents" and offset 8. If a separator follows at index 8, the offset
     * becomes 9 instead.
     */
    private static String popKeyFromValuePath(ParsedURI parsedUri)
        {
        String valuePath = parsedUri.getValuePath();
        int start = parsedUri.getValuePathOffset();
        String key;
        int end = valuePath.indexOf(URIParser.SEPARATOR, start);
        if (end == -1)
            {
            key = valuePath.substring(start);
            parsedUri.setValuePathOffset(valuePath.length());
            }
        else
            {
            key = valuePath.substring(start, end);
            parsedUri.setValuePathOffset(end + 1);
            }
        return key;
        }
    }
