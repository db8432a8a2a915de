/*
 * Runs one request through a destination's configured handlers and then either an endpoint or a
 * forwarded destination, as a state machine that can pause and resume. The constructor reads the
 * request target from GlobalContext, strips its query, looks up the destination config and builds
 * one HandlerEngine per configured handler. runStateMachineUntilPaused advances the phase until
 * COMPLETE, or until it must wait for a buffered request body stream to close, for the connection
 * to reach RESPONSE_REQUESTED, or for a forwarded destination to finish. Handlers run doRequest in
 * order and doResponse in reverse. An exception stored in /connection/response/body sends control
 * straight to RESPONSE, and runDestination rethrows it.
 */
package zero.core.connection.engine;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.config.ConnectionConfig;
import zero.core.connection.config.DestinationConfig;
import zero.core.connection.config.HandlerConfig;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

final class DestinationEngine {
	private static final String CLASS_NAME = DestinationEngine.class
			.getCanonicalName();

	private static Logger _logger = Logger.getLogger(CLASS_NAME,
			Connection.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

	/**
	 * Target as read at construction, query included; ROUTE compares the current target against it
	 * to detect that a handler rewrote the target.
	 */
	private String originalTarget;

	/**
	 * Target with the query removed, for example "/a/b?x=1" gives "/a/b"; it is the key for the
	 * DestinationConfig lookup.
	 */
	private String destinationName;

	/**
	 * Null when no destination matches; handlers then stays null and ROUTE passes a null
	 * connection config to the endpoint.
	 */
	private DestinationConfig destinationConfiguration;

	private HandlerEngine[] handlers;

	/**
	 * Walks forward in REQUEST and backward in RESPONSE. If handler i fails it becomes i-1, so
	 * only earlier handlers get doResponse: with three handlers and handler 1 failing, only
	 * handler 0 responds.
	 */
	private int currentHandler;

	public enum Phase {
		INIT,
		COLLECTBODY,
		REQUEST,
		ROUTE,
		CONNECT,
		SENT,
		RECIEVE,
		FORWARD,
		RESPONSE,
		COMPLETE
	}

	/**
	 * Nothing resets phase once it is COMPLETE, so later runs exit the loop at once.
	 */
	private Phase phase = Phase.INIT;

	private ConnectionEngine connectionEngine;

	/**
	 * Set only when a handler changed the target; FORWARD drives its state machine.
	 */
	private DestinationEngine nextDestination;

	private EndpointEngine endpoint;

	/**
	 * Holds a value only between INIT and COLLECTBODY, while the caller writes the request body.
	 */
	private TemporaryBufferOutputStream bodyBufferOutputStream;

	protected DestinationEngine(ConnectionEngine connectionEngine)
			throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME,
					"DestinationEngine", //$NON-NLS-1$
					"ENTRY this:{0} connectionEngine:{1}", new Object[] { this, //$NON-NLS-1$
							connectionEngine });
		}
		this.connectionEngine = connectionEngine;

		// May be null, in which case destinationName is also null.
		originalTarget = (String) GlobalContext.zget(
				"/connection/request/target", null); //$NON-NLS-1$
		destinationName = getTargetWithoutQuery(originalTarget);
		if (_logger.isLoggable(Level.FINEST)) {
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
					"DestinationEngine", //$NON-NLS-1$
					"this:{0} originalTarget:{1} destinationName:{2}", //$NON-NLS-1$
					new Object[] { this, originalTarget, destinationName });
		}

		destinationConfiguration = DestinationConfig
				.findDestination(destinationName);

		if (destinationConfiguration != null) {
			List<HandlerConfig> handlerConfigs = destinationConfiguration
					.getHandlers();
			// One engine per handler config in config order, which fixes the doRequest order and
			// the reverse doResponse order.
			handlers = new HandlerEngine[handlerConfigs.size()];
			for (int i = 0; i < handlers.length; i++) {
				handlers[i] = new HandlerEngine(this, handlerConfigs.get(i));
			}
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper
					.log(_logger, Level.FINER, CLASS_NAME, "DestinationEngine", //$NON-NLS-1$
							"EXIT this:{0}", new Object[] { this }); //$NON-NLS-1$
		}
	}

	@Override
	public String toString() {
		return super.toString() + "{" + destinationName + "," + phase + "}";
	}

	public String getDestinationName() {
		return destinationName;
	}

	protected ConnectionEngine getConnectionEngine() {
		return connectionEngine;
	}

	/**
	 * The response body entry doubles as the error signal: isExceptionState and runDestination
	 * both test it, and storing here replaces any body already there.
	 */
	protected void setException(Exception e) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setException", //$NON-NLS-1$
					"this:{0} e:{1}", new Object[] { this, e }); //$NON-NLS-1$
		}
		GlobalContext.zput("/connection/response/body", e); //$NON-NLS-1$
	}

	protected boolean isExceptionState() {
		boolean isExceptionState = GlobalContext.zget(
				"/connection/response/body", null) instanceof Exception; //$NON-NLS-1$
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isExceptionState", //$NON-NLS-1$
					"this:{0} isExceptionState:{1}", //$NON-NLS-1$
					new Object[] { this, isExceptionState });
		}
		return isExceptionState;
	}

	/**
	 * Closing the body buffer reruns the state machine, resuming it from COLLECTBODY; name is used
	 * only in log output.
	 */
	protected TemporaryBufferOutputStream.Listener createBufferStreamListener(
			final String name) {
		return new TemporaryBufferOutputStream.Listener() {
			public void notifyClosed(TemporaryBufferOutputStream stream) {
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME,
							"notifyClosed", //$NON-NLS-1$
							"ENTRY DestinationEngine.this:{0} name:{1} stream:{2}", //$NON-NLS-1$
							new Object[] { DestinationEngine.this, name, stream });
				}
				runStateMachineUntilPaused();
				if (_logger.isLoggable(Level.FINER)) {
					LogHelper.log(_logger, Level.FINER, CLASS_NAME,
							"notifyClosed", //$NON-NLS-1$
							"EXIT DestinationEngine.this:{0} name:{1}", //$NON-NLS-1$
							new Object[] { DestinationEngine.this, name });
				}
			}
		};
	}

	/**
	 * A paused run returns normally. After it, IOException and ConnectionException bodies are
	 * thrown unchanged and any other Exception is wrapped in a ConnectionException.
	 */
	protected void runDestination() throws ConnectionException, IOException {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "runDestination", //$NON-NLS-1$
					"this:{0}", new Object[] { this }); //$NON-NLS-1$
		}
		runStateMachineUntilPaused();
		Object responseBody = GlobalContext.zget(
				"/connection/response/body", null); //$NON-NLS-1$
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "runDestination", //$NON-NLS-1$
					"this:{0} responseBody:{1}", new Object[] { this, responseBody }); //$NON-NLS-1$
		}
		if (responseBody instanceof IOException) {
			throw (IOException) responseBody;
		}
		if (responseBody instanceof ConnectionException) {
			throw (ConnectionException) responseBody;
		}
		if (responseBody instanceof Exception) {
			throw new ConnectionException((Exception) responseBody);
		}
	}

	private void runStateMachineUntilPaused() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME,
					"runStateMachineUntilPaused", //$NON-NLS-1$
					"ENTRY this:{0}", new Object[] { this }); //$NON-NLS-1$
		}
		// Each case advances with continue; a case that leaves the switch reaches the trailing
		// break, which is how the machine pauses.
		runStateMachine: while (phase != Phase.COMPLETE) {
			if (_logger.isLoggable(Level.FINEST)) {
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
						"runStateMachineUntilPaused", //$NON-NLS-1$
						"this:{0} stateMachineLoop", new Object[] { this }); //$NON-NLS-1$
			}
			switch (phase) {
			case INIT:
				currentHandler = 0;
				if (handlers != null && handlers.length > 0) {
					Object body = GlobalContext.zget(
							"/connection/request/body", null); //$NON-NLS-1$
					// The OUTPUTSTREAM marker means the caller will write the body through a
					// stream. With handlers present, the body is buffered first so handlers later
					// see it as an InputStream; without handlers the marker is left for
					// EndpointEngine.connect.
					if (body == ConnectionContextConstants.OUTPUTSTREAM) {
						bodyBufferOutputStream = new TemporaryBufferOutputStream(
								createBufferStreamListener("bodyBufferOutputStream")); //$NON-NLS-1$
						GlobalContext
								.zput(
										"/connection/request/outputStream", //$NON-NLS-1$
										bodyBufferOutputStream);
						if (_logger.isLoggable(Level.FINEST)) {
							LogHelper
									.log(
											_logger,
											Level.FINEST,
											CLASS_NAME,
											"runStateMachineUntilPaused", //$NON-NLS-1$
											"this:{0} bodyBufferOutputStream:{1}", //$NON-NLS-1$
											new Object[] { this,
													bodyBufferOutputStream });
						}
						phase = Phase.COLLECTBODY;
						// Leaves the switch only, and the trailing break then pauses; notifyClosed
						// resumes the machine once the caller closes the stream.
						break;
					}
				}
				phase = Phase.REQUEST;
				continue runStateMachine;
			case COLLECTBODY:
				// Removes the closed buffer from the context, then replaces the body marker with
				// the buffered bytes as an InputStream.
				GlobalContext.zput(
						"/connection/request/outputStream", null); //$NON-NLS-1$
				if (bodyBufferOutputStream != null) {
					GlobalContext.zput(
							"/connection/request/body", //$NON-NLS-1$
							bodyBufferOutputStream.getBufferAsInputStream());
					bodyBufferOutputStream = null;
					phase = Phase.REQUEST;
					continue runStateMachine;
				}
				throw new IllegalStateException(
						"Internal error: DestinationEngine COLLECTBODY not valid at this time"); //$NON-NLS-1$
			case REQUEST:
				if (handlers != null) {
					while (currentHandler < handlers.length) {
						if (_logger.isLoggable(Level.FINEST)) {
							LogHelper.log(_logger, Level.FINEST, CLASS_NAME,
									"runStateMachineUntilPaused", //$NON-NLS-1$
									"this:{0} currentHandler:{1} request", //$NON-NLS-1$
									new Object[] { this, currentHandler });
						}
						handlers[currentHandler].doRequest();
						// Checked after every handler, so a failing handler stops the remaining
						// doRequest calls.
						if (isExceptionState()) {
							// Seek backwards to execute each previously invoked
							// handler's doResponse
							currentHandler--;
							phase = Phase.RESPONSE;
							continue runStateMachine;
						}
						currentHandler++;
					}
					// After all requests succeed the index points at the last handler so RESPONSE
					// unwinds all of them; with zero handlers it becomes -1 and RESPONSE runs
					// none.
					currentHandler = handlers.length - 1;
				}
				phase = Phase.ROUTE;
				continue runStateMachine;
			case ROUTE:
				endpoint = null;
				nextDestination = null;
				// Read again because handlers may have rewritten the target.
				String newTarget = (String) GlobalContext.zget("/connection/request/target"); //$NON-NLS-1$
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(
							_logger,
							Level.FINEST,
							CLASS_NAME,
							"runStateMachineUntilPaused", //$NON-NLS-1$
							"this:{0} originalTarget:{1} newTarget:{2}", //$NON-NLS-1$
							new Object[] { this, originalTarget, newTarget });
				}
				// A changed target starts a new DestinationEngine, whose constructor reads the
				// current target, so it resolves the rewritten one. A null or unchanged target
				// uses this destination's own endpoint.
				if (newTarget != null && !newTarget.equals(originalTarget)) {
					try {
						nextDestination = new DestinationEngine(connectionEngine);
					} catch (ConnectionException e) {
						setException(e);
						phase = Phase.RESPONSE;
						continue runStateMachine;
					}
					phase = Phase.FORWARD;
					continue runStateMachine;
				}
				try {
					ConnectionConfig connectionConfig = (destinationConfiguration == null) ? null
							: destinationConfiguration.getConnectionConfig();
					// The EndpointEngine constructor may overwrite target, operation and protocol
					// in the context from the connection config.
					endpoint = new EndpointEngine(this, connectionConfig);
					phase = Phase.CONNECT;
					continue runStateMachine;
				} catch (ConnectionException e) {
					setException(e);
					phase = Phase.RESPONSE;
					continue runStateMachine;
				}
			case CONNECT:
				// connect may only hand out a buffer stream; SENT then checks for an error and
				// otherwise pauses until the connection engine reports RESPONSE_REQUESTED.
				endpoint.connect();
				phase = Phase.SENT;
				continue runStateMachine;
			case SENT:
				if (isExceptionState()) {
					phase = Phase.RESPONSE;
					continue runStateMachine;
				}
				if (connectionEngine.getState() == ConnectionEngine.State.RESPONSE_REQUESTED) {
					phase = Phase.RECIEVE;
					continue runStateMachine;
				}
				// else stop until next time
				break runStateMachine;
			case RECIEVE:
				endpoint.respond();
				phase = Phase.RESPONSE;
				continue runStateMachine;
			case FORWARD:
				// Runs the nested engine synchronously. If it pauses, this engine pauses too, and
				// its next run re-enters FORWARD, which resumes the nested engine from its own
				// phase.
				nextDestination.runStateMachineUntilPaused();
				if (nextDestination.phase == Phase.COMPLETE) {
					phase = Phase.RESPONSE;
					continue runStateMachine;
				}
				break runStateMachine;
			case RESPONSE:
				if (handlers != null) {
					while (currentHandler >= 0) {
						if (_logger.isLoggable(Level.FINEST)) {
							LogHelper
									.log(_logger, Level.FINEST, CLASS_NAME,
											"runStateMachineUntilPaused", //$NON-NLS-1$
											"this:{0} currentHandler:{1} response", //$NON-NLS-1$
											new Object[] { this,
													currentHandler - 1 });
						}
						handlers[currentHandler].doResponse();
						currentHandler--;
					}
					// Reset after unwinding; at that point it is -1.
					currentHandler = 0;
				}
				phase = Phase.COMPLETE;
				continue runStateMachine;
			default:
				throw new IllegalStateException(
						"Internal error: DestinationEngine state not implemented: " //$NON-NLS-1$
								+ this);
			}
			// When a state doesn't explicitly continue at runStateMachine the
			// loop is terminated
			break runStateMachine;
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME,
					"runStateMachineUntilPaused", //$NON-NLS-1$
					"EXIT this:{0}", new Object[] { this }); //$NON-NLS-1$
		}
	}

	/**
	 * Cuts at the first '?': "/x?a=1?b" gives "/x". A null target, or one without '?', is returned
	 * unchanged.
	 */
	private static String getTargetWithoutQuery(String target) {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME,
					"getTargetWithoutQuery", "ENTRY target:{0}", new Object[] { target }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (target != null) {
			int qmark = target.indexOf('?');
			if (qmark != -1) {
				return target.substring(0, qmark);
			}
		}
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME,
					"getTargetWithoutQuery", "EXIT target:{0}", new Object[] { target }); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return target;
	}
}
