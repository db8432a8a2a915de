/*
 * Sets up and drives the transport for one destination. The constructor merges the connection
 * config's target, operation, protocol and protocol settings into /connection/request, gets a
 * Transport from TransportFactory and registers itself with the connection engine for discard.
 * connect either calls the transport directly, or, when the caller wants to stream the body and
 * the transport's connect lacks support for request output streams, hands out a temporary buffer
 * and delays the transport connect until that buffer closes. respond and discard forward to the
 * transport. Runtime exceptions from the transport are logged and stored on the parent
 * DestinationEngine, so they surface through its exception state instead of propagating.
 */
package zero.core.connection.engine;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.config.ConnectionConfig;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public final class EndpointEngine implements ConnectionZoneDiscardHandler {
	private static final String CLASS_NAME = EndpointEngine.class
			.getCanonicalName();

	private static Logger _logger = Logger.getLogger(CLASS_NAME,
			Connection.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

	/**
	 * Supplies the connection engine and receives transport failures through setException.
	 */
	private DestinationEngine parent;

	private Transport transport;

	/**
	 * Set once by discard. After that, respond records a ConnectionException instead of calling
	 * the transport, and further discard calls do nothing.
	 */
	private boolean isDiscarded;

	protected EndpointEngine(DestinationEngine parent,
			ConnectionConfig connectionConfig) throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper
					.log(_logger, Level.FINER, CLASS_NAME, "EndpointEngine", "ENTRY this:{0} parent:{1} connectionConfig:{2}", //$NON-NLS-1$ //$NON-NLS-2$
							new Object[] { this, parent, connectionConfig });
		}

		this.parent = parent;

		// A null config, as with an unmatched destination, leaves the context untouched; a
		// transport is still created.
		if (connectionConfig != null) {
			String target = connectionConfig.getTarget();
			if (target != null) {
				GlobalContext.zput(
						"/connection/request/target", target); //$NON-NLS-1$
			}

			String operation = connectionConfig.getOperation();
			if (operation != null) {
				GlobalContext.zput(
						"/connection/request/operation", //$NON-NLS-1$
						operation);
			}

			String protocol = connectionConfig.getProtocol();
			if (protocol != null) {
				// If a different protocol was stored, the whole protocol subtree is deleted so the
				// old protocol's settings don't carry over; for example, "http" replaced by "jms"
				// clears it, while the same name keeps existing entries.
				String oldProtocolName = (String) GlobalContext.zget(
						"/connection/request/protocol/_name", //$NON-NLS-1$
						(String) null);
				if (oldProtocolName != null && !oldProtocolName.equals(protocol)) {
					GlobalContext.zdelete(
							"/connection/request/protocol", true); //$NON-NLS-1$
				}
				GlobalContext.zput(
						"/connection/request/protocol/_name", //$NON-NLS-1$
						protocol);

				// Settings are merged under the protocol subtree, next to the _name entry written
				// just above.
				Map<String, Object> protocolConfig = connectionConfig.getConfig();
				if (protocolConfig != null) {
					CollectionUtilities.mergeIntoContext(
							"/connection/request/protocol", //$NON-NLS-1$
							protocolConfig, true);
				}
			}
		}

		transport = TransportFactory.getTransport();
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "EndpointEngine", "EXIT this:{0} transport:{1}", //$NON-NLS-1$ //$NON-NLS-2$
					new Object[] {this, transport });
		}

		// Registered only after transport is set, so a discard callback always has a transport to
		// call.
		parent.getConnectionEngine().addDiscardHandler(this);
	}

	protected void connect() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY this:{0}", new Object[] { this }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// An identity test against the marker object, not an equals comparison.
		boolean outputStreamRequested = GlobalContext.zget(
				"/connection/request/body", null) == ConnectionContextConstants.OUTPUTSTREAM; //$NON-NLS-1$

		boolean temporaryBufferRequired = false;
		if (outputStreamRequested) {
			TransportProperties annotation = getTransportProperties(transport);
			// A transport whose connect has no TransportProperties annotation is treated as unable
			// to take an output stream, so it gets a buffer.
			temporaryBufferRequired = (annotation == null || !annotation
					.supportsRequestOutputStream());
		}

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper
					.log(_logger, Level.FINEST, CLASS_NAME, "connect", //$NON-NLS-1$
							"this:{0} outputStreamRequested:{1} temporaryBufferRequired:{2}", //$NON-NLS-1$
							new Object[] { this, outputStreamRequested,
									temporaryBufferRequired });
		}

		if (temporaryBufferRequired) {
			// Removes the marker so the transport never sees it; the listener below fills the body
			// in when the buffer closes.
			GlobalContext.zdelete("/connection/request/body"); //$NON-NLS-1$
			TemporaryBufferOutputStream bufferStream = new TemporaryBufferOutputStream(
					new TemporaryBufferOutputStream.Listener() {
						public void notifyClosed(
								TemporaryBufferOutputStream stream) {
							if (_logger.isLoggable(Level.FINER)) {
								LogHelper
										.log(_logger,
												Level.FINER,
												CLASS_NAME,
												"notifyClosed", "ENTRY EndpointEngine.this:{0} stream:{1}", //$NON-NLS-1$ //$NON-NLS-2$
												new Object[] {
														EndpointEngine.this,
														stream });
							}
							// Order matters: the body becomes the buffered InputStream and the
							// stream entry is cleared before the transport connects and reads
							// them.
							GlobalContext
									.zput(
											"/connection/request/body", //$NON-NLS-1$
											stream
													.getBufferAsInputStream());
							GlobalContext
									.zput(
											"/connection/request/outputStream", //$NON-NLS-1$
											null);
							invokeConnect();
							if (_logger.isLoggable(Level.FINER)) {
								LogHelper
										.log(_logger,
												Level.FINER,
												CLASS_NAME,
												"notifyClosed", //$NON-NLS-1$
												"EXIT EndpointEngine.this:{0}", new Object[] { EndpointEngine.this }); //$NON-NLS-1$
							}
						}
					});
			// The caller writes into this buffer; connect returns without the transport having
			// connected yet.
			GlobalContext.zput(
					"/connection/request/outputStream", //$NON-NLS-1$
					bufferStream);
		} else {
			invokeConnect();
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT this:{0}", new Object[] { this }); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void invokeConnect() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "invokeConnect", "ENTRY this:{0}", new Object[] { this }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			transport.connect();
		} catch (RuntimeException e) {
			logUncaughtException("connect()", e); //$NON-NLS-1$
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "invokeConnect", "EXIT this:{0}", new Object[] { this }); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected void respond() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "ENTRY this:{0}", new Object[] { this }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (isDiscarded) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "respond", "CWPZC1120", "isDiscarded"); //$NON-NLS-1$ //$NON-NLS-2$
			parent.setException(new ConnectionException(
					"Error condition: isDiscarded")); //$NON-NLS-1$
		} else {
			try {
				transport.respond();
			} catch (RuntimeException e) {
				logUncaughtException("respond()", e); //$NON-NLS-1$
			}
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "EXIT this:{0}", new Object[] { this }); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public void discard() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", //$NON-NLS-1$
					"ENTRY this:{0}", new Object[] { this }); //$NON-NLS-1$
		}
		if (!isDiscarded) {
			isDiscarded = true;
			try {
				transport.discard();
			} catch (RuntimeException e) {
				logUncaughtException("discard()", e); //$NON-NLS-1$
			}
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", //$NON-NLS-1$
					"EXIT this:{0}", new Object[] { this }); //$NON-NLS-1$
		}
	}

	/**
	 * Storing the exception on the parent makes its isExceptionState true, so the state machine
	 * goes to RESPONSE.
	 */
	private void logUncaughtException(String method, RuntimeException e) {
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "logUncaughtException", //$NON-NLS-1$
				"CWPZC1116", new Object[] {e, method, transport}, e); //$NON-NLS-1$
		parent.setException(e);
	}

	/**
	 * Reads the annotation from the transport class's public no-argument connect method through
	 * reflection. The null parameter list means no parameters. A missing connect method is logged
	 * and rethrown as a RuntimeException.
	 */
	public static TransportProperties getTransportProperties(
			Transport transport) {
		Class<? extends Transport> transportClass = transport.getClass();
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper
					.log(_logger, Level.FINER, CLASS_NAME, "getTransportProperties", "ENTRY transportClass:{0}", new Object[] { transportClass }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		TransportProperties annotation = null;
		String methodName = "connect"; //$NON-NLS-1$
		try {
			Method connectMethod = transportClass.getMethod(methodName,
					(Class<?>[]) null);
			annotation = connectMethod
					.getAnnotation(TransportProperties.class);
		} catch (NoSuchMethodException e) {
			String message = "Internal error: Class " + transportClass //$NON-NLS-1$
					+ " has no method " + methodName; //$NON-NLS-1$
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME,
					"getTransportProperties", message, e); //$NON-NLS-1$
			throw new RuntimeException(message, e);
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTransportProperties", "EXIT annotation:{0}", new Object[] { annotation }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return annotation;
	}
}
