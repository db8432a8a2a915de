package zero.connection.jms;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.connection.jms.context.MessageTypeHandler;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.transports.Transport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * The abstract base class for TransportS that support JMS.
 * 
 */
public abstract class AbstractTransport implements Transport {
	// ------------------------------------------------------------------------
    // Constants
    // ------------------------------------------------------------------------
    private static String CLASS_NAME = AbstractTransport.class.getCanonicalName();
    /**
     * Message keys such as CWPZA2050 are looked up in the package's messages resource bundle.
     */
    private static Logger _logger = Logger.getLogger(CLASS_NAME, AbstractTransport.class.getPackage().getName()
            + ".messages");

    public static final String DESTINATION = "destination";
    public static final String REPLY_TO_DESTINATION = "replyToDestination";
    public static final String USERID = "userid";
    public static final String PASSWORD = "password";
    public static final String CONNECTION_CONFIG = "connectionConfig";
    /**
     * The spelling of the constant name does not matter; the key that is looked up is
     * "reuseSession".
     */
    public static final String RESUSE_SESSION = "reuseSession";
    public static final String SESSION = "session";
    public static final String TIMEOUT = "timeout";
    public static final String DELIVERY_MODE = "deliveryMode";
    public static final String PRIORITY = "priority";
    public static final String TIME_TO_LIVE = "timeToLive";

    /**
     * The constructor.
     */
    public AbstractTransport() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "AbstractTransport", "this:{0}", new Object[]{this});
        } // endif

    }

    /**
     * Returns the protocol name of this transport instance.
     * 
     * @return The protocol name.
     */
    protected abstract String getProtocolName();

    /**
     * Returns the ConnectionFactory for the transport to use when creating
     * a new connection.
     * 
     * @return The ConnectionFactory to use to create a new connection.
     * 
     * @throws ConnectionException  If the operation was unsuccessful.
     * @throws JMSException         If the operation was unsuccessful.
     */
    protected abstract PoolingAwareConnectionFactory getConnectionFactory() throws ConnectionException, JMSException;

    /**
     * Returns the request Destination for the transport.
     * 
     * @return The request Destination.
     * 
     * @throws ConnectionException  If the operation was unsuccessful.
     * @throws JMSException         If the operation was unsuccessful.
     */
    protected abstract Destination getDestination() throws ConnectionException, JMSException;

    /**
     * Returns the reply-to Destination for the transport.
     * 
     * @return The reply-to Destination.
     * 
     * @throws ConnectionException  If the operation was unsuccessful.
     * @throws JMSException         If the operation was unsuccessful.
     */
    protected abstract Destination getReplyToDestination() throws ConnectionException, JMSException;

    /**
     * Returns a reusable Session for the transport.
     * 
     * @return The reusable Session.
     * 
     * @throws ConnectionException  If the operation was unsuccessful.
     */
    protected abstract Session getReusableSession() throws ConnectionException;

    // ------------------------------------------------------------------------
    // Transport methods
    // ------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * 
     * @see zero.core.connection.transports.Transport#connect()
     */
    @Override
    public void connect() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY this:{0}", new Object[] { this });
        }

        try {
            Connection.Operation operation =
                    Connection.toOperation(GlobalContext.zget("/connection/request/operation", null));

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect",
                        "this:{0} operation:{1}", new Object[] { this, operation });
            }

            // Only POST (send) and GET (receive) are handled; any other operation, including a
            // null one, fails before a connection is opened.
            if (operation != Connection.Operation.POST && operation != Connection.Operation.GET) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZA2052", new Object[] { operation,
                        this.getProtocolName() });

                throw new ConnectionException("Operation " + operation + " not supported by protocol");
            } // endif

            String reuseSessionValue = getProtocolParm(RESUSE_SESSION);

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect",
                        "this:{0} reuseSessionValue:{1}", new Object[] { this, reuseSessionValue });
            }

            // An absent reuseSession means a new connection and session for each call; a value
            // other than exactly "true" or "false" fails the request.
            boolean reuseSession = reuseSessionValue == null ? false : parseBooleanProtocolParm(RESUSE_SESSION,
                    reuseSessionValue);

            if (reuseSession) {
                doUsingReusedSession(operation);
            } else {
                doUsingNewSession(operation);
            } // endif

        } catch (Exception e) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "connect", "this:{0} exception:{1}", new Object[] { this, e }, e);
            } // endif

            // This overwrites any body unpackMessage may already have stored.
            GlobalContext.zput("/connection/response/body", e);
        } // end try

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT this:{0}", new Object[] { this });
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see zero.core.connection.transports.Transport#respond()
     */
    @Override
    public void respond() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "this:{0}", new Object[] { this });
        } // endif
    }

    /*
     * (non-Javadoc)
     * 
     * @see zero.core.connection.transports.Transport#discard()
     */
    @Override
    public void discard() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0}", new Object[] { this });
        } // endif
    }

    // ------------------------------------------------------------------------
    // Operation methods
    // ------------------------------------------------------------------------
    private void doUsingReusedSession(Connection.Operation operation) throws ConnectionException, JMSException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingReusedSession", "ENTRY this:{0} reuseSessionValue:{1}",
                    new Object[] { this });
        }

        // The reusable session is never committed or closed here; the subclass that supplies it
        // owns its life cycle and transaction.
        Session session = getReusableSession();
        // The connection is passed as null, so a GET does not call start() and relies on the
        // reused session's connection being started already.
        doOperation(operation, null, session);

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingRequestSession", "EXIT this:{0}", new Object[] { this });
        }
    }

    private void doUsingNewSession(Connection.Operation operation) throws ConnectionException, JMSException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession", "ENTRY this:{0}", new Object[] { this });
        }

        String userid = getProtocolParm(USERID);
        String password = getProtocolParm(PASSWORD);

        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession", "this:{0} connectionName:{1} userid:{2}",
                    new Object[] { this, userid });
        }

        PoolingAwareConnectionFactory connectionFactory = getConnectionFactory();

        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession", "this:{0} connectionFactory:{1}",
                    new Object[] { this, connectionFactory });
        }

        javax.jms.Connection connection =
                ConnectionHelper.createConnection(connectionFactory, userid, password);
        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createConnection", "connection:{0}", new Object[] { connection });
        }

        try {
            // The session is transacted, so the send or receive only takes effect at commit; if
            // doOperation throws, the session is closed without a commit and the work is rolled
            // back.
            Session session = connection.createSession(true, Session.AUTO_ACKNOWLEDGE);

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession",
                        "this:{0} session:{1}", new Object[] { this, session });
            } // endif

            try {
                doOperation(operation, connection, session);
                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession",
                            "this:{0} session.commit()", new Object[] { this });
                } // endif

                session.commit();

            } finally {
                try {
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doUsingNewSession",
                                "this:{0} session.close()", new Object[] { this });
                    } // endif

                    // Close errors are only logged, so they do not hide an exception thrown by
                    // doOperation or commit.
                    session.close();

                } catch (JMSException e) {
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession",
                                "this:{0} session.close(): {1}", new Object[] { this, e }, e);
                    } // endif
                } // end try
            } // end try

            // No exception so go ahead and return the connection
            connectionFactory.returnConnection(connection);
            // Clearing the reference marks the connection as handed back to the pool; the finally
            // block below only closes connections that were not returned, which happens when
            // anything above threw.
            connection = null;

        } finally {
            // Failures from close are only logged, so the first exception is the one passed on to
            // the caller.
            if (null != connection) {
                try {
                    connection.close();
                } catch (JMSException e) {
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession",
                                "this:{0} session.close(): {1}", new Object[] { this, e }, e);
                    }
                } // end try
            } // end if
        } // end try

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doUsingNewSession", "EXIT this:{0}", new Object[] { this });
        } // end if
    }

    private void doOperation(Connection.Operation operation, javax.jms.Connection connection, Session session)
            throws JMSException, ConnectionException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doOperation",
                    "ENTRY this:{0} operation:{1} connection:{2} session:{3}", new Object[] {
                            this, operation, connection, session });
        }

        Destination destination = getDestination();

        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation",
                    "this:{0} destination:{1}", new Object[] {
                            this, destination });
        } // endif

        if (operation == Connection.Operation.GET) {
            MessageConsumer consumer = session.createConsumer(destination);

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} consumer:{1}", new Object[] { this,
                        consumer });
            }

            try {
                // A timeout of 0 passed to receive blocks until a message arrives, so a GET with
                // no timeout parameter can wait forever.
                long timeout = 0L;
                String timeoutString = getProtocolParm(TIMEOUT);

                if (timeoutString != null) {
                    timeout = parseLongProtocolParm(TIMEOUT, timeoutString);
                }

                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation",
                            "this:{0} timeout:{1}", new Object[] { this, timeout });
                } // endif

                // A new connection has to be started before a consumer can receive; send does not
                // need this.
                if (connection != null) {
                    connection.start();
                } // endif

                // receive returns null on timeout, and unpackMessage stores that null as the
                // response body.
                Message message = consumer.receive(timeout);

                unpackMessage(message);

                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation",
                            "this:{0} message:{1}", new Object[] { this, message });
                } // endif
            } finally {
                closeConsumer(consumer);
            } // end try
        } else { // Assume Operation.Post
            MessageProducer producer = session.createProducer(destination);

            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} producer:{1}", new Object[] { this,
                        producer });
            }

            try {
                String timeToLiveString = getProtocolParm(TIME_TO_LIVE);
                String priorityString = getProtocolParm(PRIORITY);
                String deliveryModeString = getProtocolParm(DELIVERY_MODE);

                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation", "this:{0} " +
                            "timeToLiveString:{1} priorityString:{2} deliveryModeString:{3}", new Object[] { this,
                            timeToLiveString, priorityString, deliveryModeString });
                } // endif

                // Each producer setting is applied only when its parameter is present; otherwise
                // the provider default is used. The values are passed through without range
                // checks, so the provider decides what is valid.
                if (timeToLiveString != null) {
                    producer.setTimeToLive(parseLongProtocolParm(TIME_TO_LIVE, timeToLiveString));
                } // endif

                if (priorityString != null) {
                    producer.setPriority(parseIntProtocolParm(PRIORITY, priorityString));
                } // endif

                if (deliveryModeString != null) {
                    producer.setDeliveryMode(parseIntProtocolParm(DELIVERY_MODE, deliveryModeString));
                } // endif

                // The reply-to destination is taken from the subclass on every send; null means no
                // JMSReplyTo is set.
                Message message = buildMessage(session, getReplyToDestination());

                producer.send(message);

                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "doOperation",
                            "this:{0} message:{1}", new Object[] { this, message });
                } // endif
            } finally {
                closeProducer(producer);
            } // end try
        } // end if

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doOperation", "EXIT this:{0}", new Object[] { this });
        } // end if
    }

    /**
     * Closes the passed consumer.
     * 
     * @param consumer         The consumer that is to be closed.
     * @throws JMSException    If the operation was unsuccesful.
     */
    protected void closeConsumer(MessageConsumer consumer) throws JMSException {
        consumer.close();
    }

    /**
     * Closes the passed producer.
     * 
     * @param producer         The producer that is to be closed.
     * @throws JMSException    If the operation was unsuccesful.
     */
    protected void closeProducer(MessageProducer producer) throws JMSException {
        producer.close();
    }

    /**
     * Builds the outgoing message from the request body and headers in the global context. The
     * type of the body decides the message type: Message, bytes or stream, Serializable object, or
     * text.
     */
    protected static Message buildMessage(Session session, Destination replyTo) throws ConnectionException, JMSException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createMessage",
                    "ENTRY session:{0} replyTo:{1}", new Object[] { session, replyTo });
        } // endif

        Object body = GlobalContext.zget("/connection/request/body");
        Map<String, List<Object>> headers =
                CollectionUtilities.getHeadersFromContext("/connection/request/headers");
        Object message;

        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
                    "createMessage", "body:{0}", new Object[] { body });
        } // endif

        // Only IOException is caught here; a JMSException from creating the message or copying its
        // properties passes straight to the caller.
        try {
            // A Message body is sent as is, but its properties are read out, cleared and set again
            // through setObjectProperty, so any JMSX property the provider rejects is dropped
            // instead of failing the send.
            if (body instanceof Message) {
                message = (Message) body;
                HashMap<String, Object> props = new HashMap<String, Object>();
                for (Enumeration names = ((Message) message).getPropertyNames(); names.hasMoreElements();) {
                    String name = (String) names.nextElement();
                    Object val = ((Message) message).getObjectProperty(name);
                    props.put(name, val);
                }

                ((Message) message).clearProperties();
                for (Map.Entry prop : props.entrySet()) {
                    setObjectProperty((Message) message, (String) prop.getKey(), prop.getValue());
                }

            } else if (body instanceof byte[] || body instanceof InputStream) {
                InputStream in =
                        body instanceof InputStream ? (InputStream) body
                                : new ByteArrayInputStream((byte[]) (byte[]) body);

                try {
                    BytesMessage bytesMsg = session.createBytesMessage();
                    byte[] buffer = new byte[8192];

                    int len;
                    // read returns -1 at end of stream, so a zero-length read still goes through
                    // writeBytes and the loop goes on; an empty body gives an empty BytesMessage.
                    while ((len = in.read(buffer)) > -1) {
                        bytesMsg.writeBytes(buffer, 0, len);
                    } // endwhile

                    // reset puts the BytesMessage in read-only mode with the cursor at the start,
                    // so the body can no longer be written to after this point.
                    bytesMsg.reset();

                    message = bytesMsg;
                } finally {
                    in.close();
                } // end try

            } else if (body instanceof Serializable && !(body instanceof String)
                    && !(body instanceof Reader) && !(body instanceof StringBuffer)
                    && !(body instanceof StringBuilder)) {
                message = session.createObjectMessage((Serializable) body);

            } else {
                // The charset comes from the request headers, with UTF-8 used when none is given;
                // it is used to turn the body into a String.
                String encoding = MIMEUtilities.getCharacterEncoding(headers, "UTF-8");
                String str = DataUtilities.convertToString(body, encoding);

                message = session.createTextMessage(str);
            } // endif
        } catch (IOException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createMessage",
                    "CWPZA2051", new Object[] { e }, e);

            throw new ConnectionException("Exception when building request message: "
                    + e.toString(), e);
        } // end try

        // Every header value becomes a message property; when a header has several values, each
        // call overwrites the one before, so only the last value remains.
        if (headers != null) {
            for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
                String key = entry.getKey();
                for (Object value : entry.getValue()) {
                    setObjectProperty((Message) message, key, value);
                }

            }

        } // endif

        // A null reply-to leaves any JMSReplyTo already set on a Message body as it was.
        if (replyTo != null) {
            ((Message) message).setJMSReplyTo(replyTo);
        } // endif

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper
                    .log(_logger, Level.FINER, CLASS_NAME, "createMessage", "EXIT message:{0}", new Object[] { message });
        } // endif

        return (Message) message;
    }

    /**
     * Sets one message property. Failures on JMSX-prefixed keys are logged at FINE and ignored;
     * failures on any other key are thrown to the caller.
     */
    private static void setObjectProperty(Message message, String key, Object value) throws JMSException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setObjectProperty", "ENTRY key:{0} value:{1}", new Object[] {
                    key, value });
        } // endif

        // JMSX properties may be rejected by the provider; such failures
        // are logged and ignored.
        if (key.startsWith("JMSX")) {
            try {
                message.setObjectProperty(key, value);
            } catch (JMSException e) {
                if (_logger.isLoggable(Level.FINE)) {
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setObjectProperty", "key:{0} e:{1}", new Object[] { key,
                            e }, e);
                } // endif
            } // end try
        } else {
            message.setObjectProperty(key, value);
        } // endif

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setObjectProperty", "EXIT key:{0}", new Object[] { key });
        } // endif
    }

    /**
     * Stores the received message and its properties in the response context.
     * 
     * @param message
     *            The received message, may be null.
     * @throws JMSException
     *             If the message properties cannot be read.
     */
    protected static void unpackMessage(Message message) throws JMSException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "readMessage", "ENTRY message:{0}", new Object[] { message });
        } // endif

        // The body, value path and charset are always stored, even for a null message; headers are
        // merged only when there is a message.
        GlobalContext.zput("/connection/response/body", message);
        GlobalContext.zput("/connection/response/valuePath", MessageTypeHandler.CONTENTS);
        GlobalContext.zput("/connection/response/defaultCharset", "UTF-8");

        if (message != null) {
            Map<String, List<Object>> headers = new HashMap<String, List<Object>>();

            // Each property is read with getObjectProperty, so its type as sent is kept, e.g. an
            // Integer stays an Integer.
            for (Enumeration props = message.getPropertyNames(); props.hasMoreElements();) {
                String name = (String) props.nextElement();
                CollectionUtilities.addToHeaders(headers, name, message.getObjectProperty(name));
            } // endwhile

            // The merge flag is true, so existing response headers are merged with these rather
            // than left alone.
            CollectionUtilities.mergeIntoContext("/connection/response/headers", headers, true);
        } // endif

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "readMessage", "EXIT");
        } // endif
    }

    // ------------------------------------------------------------------------
    // Helper methods
    // ------------------------------------------------------------------------
    /**
     * Retrieves the named protocol parameter from the context.
     * 
     * @param parmName
     *            The protocol parameter name.
     * 
     * @return The trimmed string value of the protocol parameter or null if it
     *         doesn't exist.
     */
    protected String getProtocolParm(String parmName) {
        // Values in the context may be of any type; the parameter is its toString, trimmed. A
        // parameter that is present but blank comes back as "", which the number parsers reject.
        Object obj = GlobalContext.zget("/connection/request/protocol/" + parmName, null);

        return obj == null ? null : obj.toString().trim();
    }

    /**
     * Parses the passed parameter value as a long integer. If the value cannot
     * be converted into a long integer then log an error and throw a
     * ConnectionException.
     * 
     * @param parmName
     *            The name of the parameter.
     * @param parmValue
     *            The value of the parameter.
     * 
     * @return The parameter value as a long integer.
     * 
     * @throws ConnectionException
     *             If the value cannot be converted into an long integer.
     */
    protected long parseLongProtocolParm(String parmName, String parmValue) throws ConnectionException {
        long longValue = 0;

        try {
            // Trimmed input such as "5000" parses; "5s" or "" throws and is reported as an invalid
            // configuration value.
            longValue = Long.parseLong(parmValue);
        } catch (NumberFormatException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "parseLongProtocolParm", "CWPZA2050", new Object[] {
                    this.getProtocolName(), parmName, parmValue });

            throw new ConnectionException("Invalid " + parmName + " configuration value. Value: " + parmValue);
        } // end try

        return longValue;
    }

    /**
     * Parses the passed parameter value as an integer. If the value cannot be
     * converted into an integer then log an error and throw a
     * ConnectionException.
     * 
     * @param parmName
     *            The name of the parameter.
     * @param parmValue
     *            The value of the parameter.
     * 
     * @return The parameter value as an integer.
     * 
     * @throws ConnectionException
     *             If the value cannot be converted into an integer.
     */
    protected int parseIntProtocolParm(String parmName, String parmValue) throws ConnectionException {
        int intValue = 0;

        try {
            intValue = Integer.parseInt(parmValue);
        } catch (NumberFormatException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "parseIntProtocolParm", "CWPZA2050", new Object[] {
                    this.getProtocolName(), parmName, parmValue });

            throw new ConnectionException("Invalid " + parmName + " configuration value. Value: " + parmValue);
        } // end try

        return intValue;
    }

    /**
     * Parses the passed parameter value as a boolean. If the value cannot be
     * converted into a boolean then log an error and throw a
     * ConnectionException.
     * 
     * @param parmName
     *            The name of the parameter.
     * @param parmValue
     *            The value of the parameter.
     * 
     * @return The parameter value as a boolean.
     * 
     * @throws ConnectionException
     *             If the value cannot be converted into an boolean.
     */
    protected boolean parseBooleanProtocolParm(String parmName, String parmValue) throws ConnectionException {
        boolean booleanValue = false;
        // Matching is exact and case-sensitive after trimming: "true" and "false" are accepted,
        // while "TRUE" or "yes" fail.
        String value = parmValue == null ? null : parmValue.trim();

        if ("true".equals(value)) {
            booleanValue = true;
        } else if ("false".equals(value)) {
            booleanValue = false;
        } else {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "parseBooleanProtocolParm", "CWPZA2050", new Object[] {
                    this.getProtocolName(), parmName, parmValue });

            throw new ConnectionException("Invalid " + parmName + " configuration value. Value: " + parmValue);
        } // endif

        return booleanValue;
    }
}
