package zero.connection.jms.config;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;

import zero.connection.jms.AbstractTransport;
import zero.core.logging.LogHelper;

/**
 * Helper class for all connection types.
 */
public class ConnectionHelper {

	private static String CLASS_NAME = ConnectionHelper.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, AbstractTransport.class.getPackage().getName() + ".messages");

	/** Property indicating the userid to use when connecting to the service provider. */
	public static final String USERID = "userid";
	/** Property indicating the password to use when connecting to the service provider. */
	public static final String PASSWORD = "password";

	/**
	 * Generates a client ID for the service.
	 * 
	 * @param object to generate a client ID for
	 * @return the generated client ID.
	 */
	public static final String generateClientID(Object object) {
		// Combines time in milliseconds, thread id and hash code, e.g.
		// "1700000000000-12-5d22bbb7", to make clashes between connections unlikely.
		return System.currentTimeMillis() + "-" + Thread.currentThread().getId() + "-" + object.hashCode();
	}

	/**
	 * Create a new connection for the specified connection factory using the specified credentials.
	 * 
	 * @param connectionFactory to create a connection from
	 * @param userid to use when connecting
	 * @param password to use when connecting
	 * @return the newly created connection
	 */
	public static final Connection createConnection(PoolingAwareConnectionFactory connectionFactory, String userid, String password) throws JMSException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnection", "ENTRY connectionFactory:{0} userid:{1}", connectionFactory, userid);
		}

		// A null userid selects the factory's default credentials; the password is then ignored.
		Connection connection = (userid == null) ? connectionFactory.createConnection() : connectionFactory.createConnection(userid, password);

		// setClientID is only allowed before the connection is first used, and some providers
		// assign their own id, so an IllegalStateException is swallowed.
		try {
			connection.setClientID(generateClientID(connection));
		} catch (javax.jms.IllegalStateException e) {
			// The client ID cannot always be set; the connection is used without it
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnection", "EXIT connection:{0} clientID:{1}", connection, connection.getClientID());
		}

		return connection;
	}

	/**
	 * Create a new connection for the specified connection factory using the credentials within the configuration.
	 * 
	 * @param connectionFactory to create a connection from
	 * @param config containing userid and password parameters
	 * @return the newly created connection
	 */
	public static final Connection createConnection(PoolingAwareConnectionFactory connectionFactory, Map<String, Object> config) throws JMSException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnection", "ENTRY connectionFactory:{0} userid:{1}", connectionFactory,
					(config == null) ? null : config.get(USERID));
		}

		// A null config map is treated as no credentials; values are converted with toString so
		// non-string entries are accepted.
		Object userid = (config == null) ? null : config.get(USERID);
		Object password = (config == null) ? null : config.get(PASSWORD);

		// Create the connection
		Connection connection = createConnection(connectionFactory, (userid == null) ? null : userid.toString(), (password == null) ? null
				: password.toString());

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createConnection", "EXIT connection:{0}", connection);
		}

		return connection;
	}

}
