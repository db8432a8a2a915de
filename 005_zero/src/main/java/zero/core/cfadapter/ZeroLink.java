package zero.core.cfadapter;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.channel.base.InboundApplicationLink;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * <p>
 * Server-side representation of a connection (side channel) connected to by a
 * client for some ZeroReq application.
 * </p>
 */
public class ZeroLink extends InboundApplicationLink {

	private static final String CLASS_NAME = ZeroLink.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.cfadapter.messages");

	private ZeroHttpRequestHandler requestHandler = null;

	public ZeroLink(ZeroHttpRequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	protected void destroyLink(Exception e) {
		LogHelper.log(logger, Level.WARNING, CLASS_NAME, "destroyLink",
				"LINK_DESTROYED", e.getMessage(), e);
	}

	/**
	 * Initialises the link and services the request on the calling thread before returning.
	 */
	public void ready(VirtualConnection connection) {

		if (logger.isLoggable(Level.FINER))
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "ready",
					"entering ready(VirtualConnection)");

		init(connection);
		doWork();
	}

	/**
	 * do the real work of handling a client's http request to the server<br>
	 * <br>
	 * allow the request handler to service the request and respond
	 */
	public void doWork() {
		// A new request and response pair is created for every request. Exceptions from the
		// handler are logged so the connection close below still runs.
		ZeroHttpRequestImpl request = new ZeroHttpRequestImpl();
		ZeroHttpResponseImpl response = new ZeroHttpResponseImpl();
		HttpInboundServiceContext isc = (HttpInboundServiceContext) getDeviceLink()
				.getChannelAccessor();
		request.init(isc);
		response.init(isc, requestHandler);
		// point the request to our handler
		try {
			requestHandler.service(request, response);
		} catch (Exception e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "doWork",
					"ERROR_SERVICING_REQUEST", e.getMessage(), e);
		}
		// complete the connection
		close();
	}

	public void close() {
		// Finish the request
		if (logger.isLoggable(Level.FINER))
			logger.logp(Level.FINER, CLASS_NAME, "completeRequest",
					"Completing the request and closing the connection");

		try {
			// A NullPointerException while closing is logged and not rethrown.
			super.close(vc, null);
		} catch (NullPointerException npe) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					"CLOSING_CONNECTION_ERROR");
		}
	}
}
