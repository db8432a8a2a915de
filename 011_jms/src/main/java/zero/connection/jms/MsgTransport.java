package zero.connection.jms;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Session;

import zero.connection.jms.config.JNDIConfigManager;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Transport for JMS messaging. Connection configuration for this transport is retrieved
 * from the Global Context under the <b>/config/connection/jms</b> key with the following nesting:
 * <nl>
 * <li>/connectionName: ConnectionConfiguration</li>
 * </nl>
 */
@SuppressWarnings({"rawtypes"})
public class MsgTransport extends AbstractTransport {

	private static String CLASS_NAME = MsgTransport.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, MsgTransport.class.getPackage().getName() + ".messages");

	/** The protocol this transport supports. */
	public static final String JMS_PROTOCOL = "jms";
	/** The global context key under which connection configuration is retrieved. */
	public static final String CONFIG_KEY = "/config/connection" + "/" + JMS_PROTOCOL;

	/** The shared configuration manager for all topic and queue connections. */
	private static JNDIConfigManager configManager = new JNDIConfigManager(CONFIG_KEY);

	/** 
	 * The configuration for a connection to a JNDI messaging provider. The actual connection factory is maintained in this configuration
	 * and shared between requests.
	 */
	private JNDIConfigManager.JNDIConnectionConfig connectionConfig;

	/**
	 * Default constructor.
	 */
	public MsgTransport() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "MsgTransport", "this:{0}", this);
		}
	}

	/** 
	 * @see zero.connection.jms.AbstractTransport#getProtocolName()
	 */
	@Override
	protected String getProtocolName() {
		return JMS_PROTOCOL;
	}

	/** 
	 * @see zero.connection.jms.AbstractTransport#getConnectionFactory()
	 */
	@Override
	protected PoolingAwareConnectionFactory getConnectionFactory() throws ConnectionException, JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "ENTRY this:{0}", this);
		}

		PoolingAwareConnectionFactory result = getConnectionConfig().getConnectionFactory();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "EXIT this:{0} result:{1}", this, result);
		}
		return result;
	}

	/** 
	 * @see zero.connection.jms.AbstractTransport#getDestination()
	 */
	@Override
	protected Destination getDestination() throws ConnectionException, JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "ENTRY this:{0}", this);
		}
		// Falls back to the request target when no explicit destination protocol parameter is set,
		// so a plain request still resolves a destination.
		Destination result = getProtocolDestination("destination", GlobalContext.zget("/connection/request/target", null));
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDestination", "EXIT this:{0} result:{1}", this, result);
		}
		return result;
	}

	/** 
	 * @see zero.connection.jms.AbstractTransport#getReplyToDestination()
	 */
	@Override
	protected Destination getReplyToDestination() throws ConnectionException, JMSException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getReplyToDestination", "ENTRY this:{0}", this);
		}
		// No fallback is given, so a missing replyToDestination yields null rather than an error.
		Destination result = getProtocolDestination("replyToDestination", null);
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getReplyToDestination", "EXIT this:{0} result:{1}", this, result);
		}
		return result;
	}

	/** 
	 * @see zero.connection.jms.AbstractTransport#getReusableSession()
	 */
	@Override
	protected Session getReusableSession() throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getReusableSession", "ENTRY this:{0}", this);
		}
		// Key prefix is built from the protocol name, giving "/request/connection/jms/"; the
		// session and the name of the connection it belongs to are both read under it.
		String gcKey = "/request/connection/" + getProtocolName() + "/";
		Object result = GlobalContext.zget(gcKey + "session", null);
		Object sharedConnection = GlobalContext.zget(gcKey + "connectionConfig", null);

		String connectionName = getProtocolParm("connectionConfig");
		// The session stored for the request is reused only when it was created for the same
		// connection name as this transport; a missing or different name is an error, never a
		// silent reuse of another connection's session.
		if (sharedConnection == null || !sharedConnection.toString().equals(connectionName)) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "doUsingRequestSession", "CWPZA2071", connectionName, gcKey + "connectionConfig",
					sharedConnection);
			throw new ConnectionException("Connection name " + connectionName + " does not match " + sharedConnection);
		}

		// Anything other than a Session under the key, including null, fails here instead of being
		// cast.
		if (result instanceof Session) {
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getReusableSession", "EXIT this:{0} result:{1}", this, result);
			}
			return (Session) result;
		} else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "doUsingRequestSession", "CWPZA2072", result, gcKey + "session");
			throw new ConnectionException("Object " + result + " is not a session.");
		}
	}

	/**
	 * Helper method to retrieve a destination for the specified property.
	 * 
	 * @param parmName the name of the property
	 * @param defaultValue the default value for the property
	 * @return the destination for the property or null.
	 * @throws ConnectionException if the destination could not be determined
	 */
	private Destination getProtocolDestination(String parmName, Object defaultValue) throws ConnectionException, JMSException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getProtocolDestination", "ENTRY this:{0} parmName:{1} defaultValue:{2}", this, parmName,
					defaultValue);
		}
		// An explicit protocol parameter always wins over the default value passed in.
		Object destination = GlobalContext.zget("/connection/request/protocol/" + parmName, null);
		if (destination == null) {
			destination = defaultValue;
		}

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getProtocolDestination", "this:{0} destination:{1}", this, destination);
		}
		// A value that is already a Destination is returned as is; any other value is treated as a
		// name and looked up through the connection configuration, which builds that configuration
		// on first use.
		Destination result = (destination == null) ? null
				: (destination instanceof Destination) ? (Destination) destination
						: getConnectionConfig().getDestination(destination.toString());
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getProtocolDestination", "EXIT this:{0} result:{1}", this, result);
		}
		return result;
	}

	/**
	 * Helper method to retrieve the current connection configuration.
	 * 
	 * @return the current connection configuration.
	 * @throws ConnectionException if the configuration could not be retrieved.
	 */
	private JNDIConfigManager.JNDIConnectionConfig getConnectionConfig() throws ConnectionException {
		// The configuration is resolved once per transport instance and then cached; later changes
		// to the connectionConfig parameter are not seen by this instance.
		if (connectionConfig == null) {
			String connectionName = getProtocolParm("connectionConfig");
			if (connectionName == null) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConnectionConfig", "CWPZA2054", "connectionConfig");
				throw new ConnectionException("Connection configuration parameter (" + "connectionConfig" + ") not specified.");
			}

			// The shared manager caches configurations by name, so all transports naming the same
			// connection share one configuration and its factory.
			connectionConfig = configManager.getConnectionConfig(connectionName);
		}
		return connectionConfig;
	}

}
