/*
 * Reads and writes Atom Publishing Protocol entries over REST: listing and retrieval are plain
 * GETs, while create and update send a serialized entry with the Atom content type through the
 * private invoke helper. Create, update and delete follow a 301 or 302 by calling themselves with
 * the Location URL, and they log success or failure by message key. RESTUtils wraps the returned
 * responses in an InvocationResult.
 */
package zero.assemble.flow.util;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.apache.abdera.model.Entry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zero.assemble.flow.splice.InvocationResult;
import zero.core.connection.Connection;
import zero.xml.XMLSerializer;

/**
 * The utilities for accessing APP data
 * 
 */
public class APPClient {

	private static final String CLASS_NAME = APPClient.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			APPClient.class.getPackage().getName() + ".messages");

	private static final String ATOM_CONTENT_TYPE_NAME = "application/atom+xml";

	private static final String RESPONSE_STATUS_SUCCESS = "200";

	private static final String RESPONSE_STATUS_CREATED = "201";

	public static APPClient instance = new APPClient();

	protected APPClient() {

	}

	/**
	 * List all entries under a specific location
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public InvocationResult listEntries(String url) throws Exception {
		// Sends an Accept header of the Atom media type, the only header on this request.
		List<Object> acceptHeaders = new ArrayList<Object>();
		acceptHeaders.add(ATOM_CONTENT_TYPE_NAME);
		Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
		headers.put("Accept", acceptHeaders);

		Connection.Response response = RESTUtils.invoke(Connection.Operation.GET, url, headers, null);

		return RESTUtils.buildResponse(response);
	}

	/**
	 * Retrieve an entry according to the location
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public InvocationResult retrieveEntry(String url) throws Exception {
		Connection.Response response = RESTUtils.invoke(Connection.Operation.GET, url, null, null);

		return RESTUtils.buildResponse(response);
	}

	/**
	 * Create an entry
	 * 
	 * @param url
	 * @param entry
	 * @return
	 * @throws Exception
	 */
	public InvocationResult createEntry(String url, Object entry) throws Exception {
		Connection.Response response = invoke(Connection.Operation.POST, url, entry);

		String status = response.getResponseStatus();
		if (RESPONSE_STATUS_CREATED.equals(status)) {
			List<Object> locations = response.getResponseHeader("Location");
			// The Location header may be absent, in which case the success message logs a null
			// location.
			String location = (locations != null && locations.size() > 0) ? (String) locations.get(0) : null;
			logger.log(Level.INFO, "CREATE_ENTRY_SUCCESSFULLY", new Object[] { url, location });
		} else if (status.equals("302") || status.equals("301")) {
			List<Object> locations = response.getResponseHeader("Location");
			// A redirect without a Location header is not followed; the redirect response itself
			// is wrapped and returned.
			if (locations != null) {
				String newLocation = (String) locations.get(0);
				return createEntry(newLocation, entry);
			}
		} else {
			logger.log(Level.WARNING, "CREATE_ENTRY_FAILED", new Object[] { url, status });
		}
		return RESTUtils.buildResponse(response);
	}

	/**
	 * Update an entry
	 * 
	 * @param url
	 * @param entry
	 * @return
	 * @throws Exception
	 */
	public InvocationResult updateEntry(String url, Object entry) throws Exception {

		Connection.Response response = invoke(Connection.Operation.PUT, url, entry);
		// Only 200 counts as success for an update; any other status besides a redirect, 201 or
		// 204 included, is logged as a failure.
		String status = response.getResponseStatus();
		if (RESPONSE_STATUS_SUCCESS.equals(status)) {
			logger.log(Level.INFO, "UPDATE_ENTRY_SUCCESSFULLY", url);
		} else if (status.equals("302") || status.equals("301")) {
			List<Object> locations = response.getResponseHeader("Location");
			if (locations != null) {
				String newLocation = (String) locations.get(0);
				// The same entry body is resent to the new URL, and that call's result replaces
				// this one.
				return updateEntry(newLocation, entry);
			}
		} else {
			logger.log(Level.WARNING, "UPDATE_ENTRY_FAILED", new Object[] { url, status });
		}
		return RESTUtils.buildResponse(response);
	}

	/**
	 * Delete an entry
	 * 
	 * @param url
	 * @throws Exception
	 */
	public void deleteEntry(String url, Object entry) throws Exception {
		// Sends no headers or body; the entry argument is only carried into a redirected call.
		Connection.Response response = RESTUtils.invoke(Connection.Operation.DELETE, url, null, null);
		String status = response.getResponseStatus();
		if (RESPONSE_STATUS_SUCCESS.equals(status)) {
			logger.log(Level.INFO, "DELETE_ENTRY_SUCCESSFULLY", url);
		} else if (status.equals("302") || status.equals("301")) {
			List<Object> locations = response.getResponseHeader("Location");
			if (locations != null) {
				String newLocation = (String) locations.get(0);
				// The redirected call logs its own outcome, and nothing is returned to the caller.
				deleteEntry(newLocation, entry);
			}
		} else {
			logger.log(Level.WARNING, "DELETE_ENTRY_FAILED", new Object[] { url, status });
		}
	}

	/**
	 * Get the entry's edit link
	 * 
	 * @param entry
	 * @return
	 * @throws Exception
	 */
	public String getEditLink(Element entry) throws Exception {

		try {
			// Searches this entry's own links and returns the first edit link's href; an expression
			// failure logs and yields null.
			String xpath = "./atom:link[@rel = 'edit']/@href";
			return XPathUtils.evaluateString(entry, xpath);
		} catch (XPathExpressionException ex) {
			logger.log(Level.WARNING, "EXCEPTION_IN_GET_EDIT_LINK", ex);
			logger.log(Level.WARNING, "NO_EDIT_LINK");
		}
		return null;
	}

	/**
	 * Builds the Content-Type header and body shared by POST and PUT. A DOM node is serialized to
	 * XML text, an Abdera entry uses its toString form, and any other object goes to RESTUtils
	 * unchanged.
	 */
	private Connection.Response invoke(Connection.Operation operation, String url, Object entry) throws Exception {
		Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
		List<Object> contentTypeHeaders = new ArrayList<Object>();
		contentTypeHeaders.add(ATOM_CONTENT_TYPE_NAME);
		headers.put("Content-Type", contentTypeHeaders);

		Object body = null;
		if (entry instanceof Node) {
			Writer writer = new StringWriter();
			XMLSerializer.serialize( writer, (Node)entry);
			body = writer.toString();
		} else if (entry instanceof Entry) {
			body = entry.toString();
		} else {
			body = entry;
		}

		return RESTUtils.invoke(operation, url, headers, body);
	}
}
