/*
 * Works out which transport should carry the current connection request and returns an instance of
 * it. The protocol comes from an override stored in the global context, or else from the request
 * target's URL scheme. The chosen protocol is stored back into the context and its configured
 * defaults are merged in before the getTransport event is fired, so handlers see the full protocol
 * settings. A handler may supply a Transport object or a Transport class. If none does, a built-in
 * transport is picked by protocol name, and an unknown protocol raises ConnectionException.
 */
package zero.core.connection.engine;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.impl.EventTransport;
import zero.core.connection.transports.impl.FileTransport;
import zero.core.connection.transports.impl.HttpChannelTransport;
import zero.core.connection.transports.impl.SMTPTransport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;

public class TransportFactory {

	private static final String CLASS_NAME = TransportFactory.class
			.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages");

	/**
	 * Keys of the event data map given to getTransport handlers; TRANSPORT is also the key read
	 * back from the context that the event returns.
	 */
	public static final String PROTOCOL = "protocol";
	public static final String TRANSPORT = "transport";

	public static final String TARGET = "target";
	public static final String OPERATION = "operation";
	public static final String GET_TRANSPORT = "getTransport";

	/**
	 * Static and stateless apart from the global context: it reads
	 * /connection/request/protocol/_name, /connection/request/target and
	 * /connection/request/operation, writes the protocol name and its merged defaults, and returns
	 * a new built-in transport on each fallback call. Callers must have put the target or a
	 * protocol override into the context first.
	 */
	public static Transport getTransport() throws ConnectionException {

		final String METHOD_NAME = "getTransport";
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ENTRY");
		}

		// An explicit protocol name in the request takes priority over anything derived from the
		// target.
		String protocol = (String) GlobalContext.zget("/connection/request/protocol/_name", (String) null);
		if (protocol == null) {
			// With no name present, any entries left under the protocol node are discarded, so the
			// later merge starts from the configured defaults only.
			GlobalContext.zdelete("/connection/request/protocol", true);
		}
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "protocol:{0}", new Object[]{protocol});
		}

		Object target = GlobalContext.zget("/connection/request/target", null);

		// If no protocol override then attempt to obtain it from the target itself...
		if (protocol == null && target != null) {

			URL url = null;
			// The target may be a URL object or anything whose toString() parses as a URL, or
			// else starts with a scheme; otherwise the protocol stays null.
			if (target instanceof URL) {
				url = ((URL)target);

			} else if (target != null) {
				try {
					url = new URL(target.toString());
				} catch (MalformedURLException e) {
					// A scheme that this JVM has no URL handler for (event:) still names the protocol.
					Matcher scheme = Pattern.compile("([a-zA-Z][a-zA-Z0-9+.-]*):.*").matcher(target.toString());
					if (scheme.matches()) {
						protocol = scheme.group(1);
					}
				}
			}

			if (url != null) {
				protocol = url.getProtocol();
				// The mailto scheme is mapped to smtp, so a mailto target reaches SMTPTransport in
				// the fallback below and loads the smtp defaults.
				if ("mailto".equals(protocol)) {
					protocol = "smtp";
				}
			}
		}

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "target:{0} protocol:{1}", new Object[]{target, protocol});
		}

		// Reached when there is no override and the target is null or its text has no leading
		// scheme.
		if (protocol == null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CWPZC1124", new Object[]{target});
			throw new ConnectionException("Unable to identify protocol for request. Request target:" + target);
		}

		// Store protocol determined for request in the context of /connection/request...
		GlobalContext.zput("/connection/request/protocol/_name", protocol);

		// Runs after the name is stored, so that for protocol "https" the entries under
		// /config/connection/defaults/https are merged into /connection/request/protocol.
		CollectionUtilities.mergeContext("/connection/request/protocol", "/config/connection/defaults/" + protocol, false);

		final Map<String, Object> eventData = new HashMap<String, Object>();
		// Values are passed as strings, and an absent target or operation stays null instead of
		// becoming the text "null".
		eventData.put(TARGET, target == null ? null : target.toString());
		Object operation = GlobalContext.zget("/connection/request/operation", null);
		eventData.put(OPERATION, operation == null ? null : operation.toString());
		eventData.put(PROTOCOL, protocol);

		Object eventResult = null;

		try {

			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "eventData:{0}", new Object[]{eventData});
			}

			// Handlers run in turn until one puts a value at /event/transport. The two checked
			// exceptions come from invoking a handler and are rethrown below as
			// ConnectionException.
			final Map<String, Object> evtCtx = EventEngine.fire(
					"getTransport", eventData,
					new EventDispatcher() {
						@Override
						public boolean invoke(final HandlerInfo handlerInfo)
								throws FileNotFoundException,
								NoSuchMethodException {

							super.invoke(handlerInfo);

							if (_logger.isLoggable(Level.FINEST)) {
								LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "invoke", "handlerInfo:{0}", new Object[]{handlerInfo});
							}

							// Stop dispatching once a handler has supplied a transport
							return !GlobalContext.zcontains("/event/transport");
						}
					});

			eventResult = evtCtx.get(TRANSPORT);

			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "eventResult:{0}", new Object[]{eventResult});
			}


		} catch (final FileNotFoundException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CWPZC1110", new Object[]{e}, e);
			throw new ConnectionException("Exception in getTransport event: " + e, e);

		} catch (final NoSuchMethodException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CWPZC1110", new Object[]{e}, e);
			throw new ConnectionException("Exception in getTransport event: " + e, e);

		}

		if (eventResult != null) {
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Using getTransport event result: {0}", new Object[]{eventResult});
			}

			if (eventResult instanceof Transport) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD_NAME, "EXIT eventResult:{0}", eventResult);
				}
				// A ready-made Transport from a handler is returned as is, without instantiation.
				return (Transport) eventResult;

			} else if (eventResult instanceof Class
					&& Transport.class.isAssignableFrom((Class<?>) eventResult)) {

				try {
					// A Class result is instantiated through its no-argument constructor. A class
					// that is abstract or has no accessible constructor fails here and is wrapped
					// in ConnectionException.
					final Transport newInstance = (Transport) ((Class<?>) eventResult)
							.newInstance();

					if (_logger.isLoggable(Level.FINER)) {
						LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD_NAME, "EXIT newInstance:{0}", newInstance);
					}

					return newInstance;

				} catch (final IllegalAccessException e) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CWPZC1112", new Object[]{eventResult, e}, e);
					throw new ConnectionException(
							"Unable to create transport instance: " + e, e);

				} catch (final InstantiationException e) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CWPZC1112", new Object[]{eventResult, e}, e);
					throw new ConnectionException(
							"Unable to create transport instance: " + e, e);
				}
			}

			// Any other non-null result, such as a string or a class that does not implement
			// Transport, is rejected rather than ignored.
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CWPZC1113", new Object[]{eventResult});
			throw new ConnectionException(
					"Result of getTransport is not valid: " + eventResult);
		}

		// -----------------------------------------------------------------
		// Fall back to default protocol channels ...
		// -----------------------------------------------------------------

		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, METHOD_NAME, "Using default transport for: {0}", new Object[]{protocol});
		}

		Transport transportInstance = null;

		// Reached only when no handler supplied a result; for example, protocol "file" gives a new
		// FileTransport, and "ftp" throws.
		if ("http".equals(protocol) || "https".equals(protocol)) {
			transportInstance = new HttpChannelTransport();

		} else if ("smtp".equals(protocol)) {
			transportInstance = new SMTPTransport();

		} else if ("file".equals(protocol)) {
			transportInstance = new FileTransport();

		} else if ("event".equals(protocol)) {
			transportInstance = new EventTransport();

		} else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, METHOD_NAME, "CWPZC1114", new Object[]{protocol});
			throw new ConnectionException("Transport for protocol " + protocol
					+ " could not be located.");
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD_NAME, "EXIT transportInstance:{0}", transportInstance);
		}

		return transportInstance;
	}
}
