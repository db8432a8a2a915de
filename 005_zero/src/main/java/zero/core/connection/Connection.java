package zero.core.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import zero.core.connection.engine.ConnectionEngine;
import zero.core.connection.utils.CollectionUtilities;

/**
 * A request to a target (http:, https:, file:, mailto:, event: or a configured destination) and
 * its response. Headers, body and protocol settings are given first; getResponse() sends the
 * request through a ConnectionEngine.
 */
public class Connection {

	public enum Operation {
		GET, POST, PUT, DELETE, HEAD
	}

	/** @return the operation named by the value (any case), or null if there is none */
	public static Operation toOperation(Object operation) {
		// An Operation passes through unchanged.
		if (operation instanceof Operation) {
			return (Operation) operation;
		}
		try {
			// The name is trimmed and upper-cased, so " post " gives POST. An unknown name gives
			// null instead of throwing.
			return operation == null ? null : Operation.valueOf(operation.toString().trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static Response doGET(String target) throws IOException, ConnectionException {
		return new Connection(target, Operation.GET).getResponse();
	}

	public static Response doPOST(String target, Object body) throws IOException, ConnectionException {
		Connection c = new Connection(target, Operation.POST);
		c.setRequestBody(body);
		return c.getResponse();
	}

	private final String target;
	private final Operation operation;
	/**
	 * Keeps headers in the order they were first added.
	 */
	private final Map<String, List<Object>> requestHeaders = new LinkedHashMap<String, List<Object>>();
	private String protocolName;
	private Map<String, Object> protocolConfig;
	private Object requestBody;
	private ConnectionEngine engine;
	private Response response;

	public Connection(String target, Operation operation) {
		this.target = target;
		this.operation = operation;
	}

	/** @return the values of the request header (name matched ignoring case), or null */
	public List<Object> getRequestHeader(String name) {
		Map.Entry<String, List<Object>> e = CollectionUtilities.getFirstIngoreCase(requestHeaders, name);
		return e == null ? null : e.getValue();
	}

	public void addRequestHeader(String name, Object value) {
		CollectionUtilities.addToHeaders(requestHeaders, name, value);
	}

	/** Replaces all values of the request header. */
	public void setRequestHeader(String name, List<Object> values) {
		// Removes every entry with the same name ignoring case, so Content-Type and content-type
		// never both remain. The values are copied, so later changes to the given list do not
		// reach this request.
		CollectionUtilities.removeAllIgnoreCase(requestHeaders, name);
		requestHeaders.put(name, new Vector<Object>(values));
	}

	public void setRequestBody(Object body) {
		this.requestBody = body;
	}

	/**
	 * @param protocol e.g. "http" or "https"
	 * @param config settings of the protocol (timeouts, proxy, credentials...), or null
	 */
	public void setProtocolConfiguration(String protocol, Map<String, Object> config) {
		this.protocolName = protocol;
		this.protocolConfig = config;
	}

	/** A stream to write the request body to, instead of setRequestBody. */
	public OutputStream getRequestBodyOutputStream() throws IOException, ConnectionException {
		// Builds the engine if it is not built yet. Protocol settings given after that point never
		// reach it.
		return engine().getRequestOutputStream();
	}

	/** Sends the request, once, and gives its response. */
	public Response getResponse() throws IOException, ConnectionException {
		// The request is sent only once: later calls return the same Response, and a body set
		// after the first call is not sent.
		if (response == null) {
			ConnectionEngine e = engine();
			if (requestBody != null) {
				e.setRequestBody(requestBody);
			}
			e.pushRequestAndPrepareForResponse();
			response = new Response();
		}
		return response;
	}

	private ConnectionEngine engine() throws ConnectionException {
		if (engine == null) {
			// Built once from the current settings; the constructor may throw ConnectionException.
			engine = new ConnectionEngine(target, operation, requestHeaders, protocolName, protocolConfig);
		}
		return engine;
	}

	/**
	 * Reads from the enclosing connection's engine, which getResponse always creates before any
	 * Response exists.
	 */
	public class Response {

		/** @return the status, e.g. "200", or null if the transport gave none */
		public String getResponseStatus() throws IOException, ConnectionException {
			return engine.getResponseStatus();
		}

		/** @return the values of the response header (name matched ignoring case), or null */
		public List<Object> getResponseHeader(String name) throws IOException, ConnectionException {
			Map.Entry<String, List<Object>> e = CollectionUtilities.getFirstIngoreCase(engine.getResponseHeaders(), name);
			return e == null ? null : e.getValue();
		}

		public Set<String> getResponseHeaderKeys() throws IOException, ConnectionException {
			return engine.getResponseHeaders().keySet();
		}

		/** @return the body as the transport gave it (stream, reader, string, bytes, exception...) */
		public Object getResponseBody() throws IOException, ConnectionException {
			return engine.getResponse();
		}

		public InputStream getResponseBodyInputStream() throws IOException, ConnectionException {
			return engine.getResponseInputStream(null);
		}

		public String getResponseBodyAsString() throws IOException, ConnectionException {
			return engine.getResponseAsString(null);
		}
	}
}
