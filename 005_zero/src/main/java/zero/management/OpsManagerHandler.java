/*
 * Serves the operations REST endpoints under /opsmanager/application and also calls those same
 * endpoints on a remote application. The instance handlers read the request path, the "q"
 * parameter and the JSON body from GlobalContext, and route by path to OpsManager: all
 * applications, the running application ("_self"), or one named application. They write the HTTP
 * status, and for GET the JSON view and its output, back into GlobalContext. The static methods
 * build URLs relative to a remote base URL and check for the status codes the handlers return: 200
 * for reads and 204 for stop or recycle.
 */
package zero.management;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;
import zero.json.Json;


public class OpsManagerHandler
{
	private static final String CLASS_NAME = OpsManagerHandler.class.getName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");
	
	public static final String ACTION_OPERATION_KEY = "operation";
	public static final String ACTION_START = "start";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_RECYCLE = "recycle";

	public static final String ACTION_STATUS = "status";
	public static final String ACTION_STATS = "stats";
	public static final String ACTION_INFO = "info";
	
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_PUT = "PUT";
	public static final String HTTP_METHOD_DELETE = "DELETE";
	
	public static final String APPLICATION_URI = "/opsmanager/application";
	public static final String APPLICATION_URI_SLASH = "/opsmanager/application/";

	public static final String ACTION_QUERY_PARAMETER = "q";
	public static final String SELF_APPLICATION = "_self";
	public static final String SELF_APPLICATION_URI = APPLICATION_URI_SLASH + SELF_APPLICATION;
	
	public static final String RELATIVE_SELF_APPLICATION_URI = SELF_APPLICATION_URI.substring(1); 
	
	
	/**
	 * Matches the collection path with or without a trailing slash, ignoring case; comparing
	 * lengths first skips equalsIgnoreCase when the lengths differ. A null path throws
	 * NullPointerException.
	 */
	protected boolean isRequestForAllApps(String path)
	{
		boolean isRequest = false;
		if ((path.length() == APPLICATION_URI.length()) && path.equalsIgnoreCase(APPLICATION_URI)
				|| (path.length() == APPLICATION_URI_SLASH.length()) && path.equalsIgnoreCase(APPLICATION_URI_SLASH))
		{
			isRequest = true;
		}
		return isRequest;
	}

	/**
	 * Only the exact self path matches, so "/opsmanager/application/_self/" falls through to the
	 * named-application branch.
	 */
	protected boolean isRequestForSelf(String path)
	{
		boolean isRequest = false;
		if ((path.length() == SELF_APPLICATION_URI.length()) && path.equalsIgnoreCase(SELF_APPLICATION_URI))
		{
			isRequest = true;
		}
		return isRequest;
	}
	
	public void onGET() throws IOException
	{
		try
		{
			String path = (String) GlobalContext.zget("/request/path");
			Map<String, Object> jo = null;

			// A missing q defaults to null, and both null and "status" (any case) select the
			// status query.
			String q = (String) GlobalContext.zget("/request/params/q", null);

			if (isRequestForAllApps(path))
			{
				// For all applications an unrecognised q sets 404 but still renders an empty map
				// below; for self and named applications it only leaves jo null.
				if ((q != null) && !q.equalsIgnoreCase("status"))
				{
					if ((q != null) && q.equalsIgnoreCase("stats"))
					{
						jo = OpsManager.getAllStats();
					}
					else if ((q != null) && q.equalsIgnoreCase("info"))
					{
						jo = OpsManager.getAllInfo();
					}
					else
					{
						GlobalContext.zput("/request/status", 404);
	
					}
				}
				else
				{
					jo = OpsManager.getAllStatus();
				}
			}
			else if (isRequestForSelf(path))
			{
				if ((q != null) && !q.equalsIgnoreCase("status"))
				{
					if ((q != null) && q.equalsIgnoreCase("stats"))
					{
						jo = OpsManager.getSelfStats();
					}
					else if ((q != null) && q.equalsIgnoreCase("info"))
					{
						jo = OpsManager.getSelfInfo();
					}
				}
				else
				{
					jo = OpsManager.getSelfStatus();
				}
			}
			else // Specific application
			{
				// The path is expected to begin with "/opsmanager/application/"; e.g.
				// "/opsmanager/application/shop" yields "shop".
				String appName = path.substring((APPLICATION_URI_SLASH).length());
				if ((q != null) && !q.equalsIgnoreCase("status"))
				{
					if ((q != null) && q.equalsIgnoreCase("stats"))
					{
						jo = OpsManager.getStats(appName);
					}
					else if ((q != null) && q.equalsIgnoreCase("info"))
					{
						jo = OpsManager.getInfo(appName);
					}
				}
				else
				{
					jo = OpsManager.getStatus(appName);
				}
			}

			// With no result, an empty JSON object is rendered instead of nothing.
			if (jo == null)
			{
				jo = new HashMap<String, Object>();
			}
			
			// The view and its output must both be set before render() reads them.
			GlobalContext.zput("/request/view", "JSON");
			GlobalContext.zput("/request/json/output", jo);
			ViewEngine.render();
		}
		catch (ManagementException ex)
		{
			// Any ManagementException from OpsManager gives 404 and skips rendering.
			GlobalContext.zput("/request/status", 404);
		}
	}
	
	public void onDELETE() throws IOException
	{	
		String path = (String)GlobalContext.zget("/request/path");
		// Starts at 404 and becomes 204 only after the OpsManager call returns without throwing.
		int status = 404;
		
		try
		{
			if (isRequestForAllApps(path))
			{
				OpsManager.stopAll();
				status = 204;
			}
			else if (isRequestForSelf(path))
			{
				OpsManager.stopSelf();
				status = 204;
			}
			else
			{
				OpsManager.stop(path.substring((APPLICATION_URI_SLASH).length()));
				status = 204;
			}
		}
		catch (ManagementException ex)
		{
			// status stays 404
		}

		// Set after the try, so that both success and ManagementException are recorded.
		GlobalContext.zput("/request/status", status);
	}
	
	public void onPOST() throws IOException
	{
		String path = (String)GlobalContext.zget("/request/path");
		int status = 404;
		InputStream is = (InputStream) GlobalContext.zget("/request/input");
		// The body's "operation" field chooses the action. A missing body or field, or an
		// operation other than start or recycle, leaves status at 404.
		Map<String, Object> jo = (Map<String, Object>) Json.decode(is);
		String operation = null;
		if (jo != null)
		{
			operation = (String) jo.get(ACTION_OPERATION_KEY);
		}

		try
		{
			// Operation names are matched case-sensitively here, unlike q in onGET.
			if (ACTION_START.equals(operation))
			{
				if (isRequestForAllApps(path))
				{
					OpsManager.startAll();
					status = 204;
				}
				else if (isRequestForSelf(path))
				{
					// Nothing to start for the running application itself
				}
				else
				{
					OpsManager.start(path.substring((APPLICATION_URI_SLASH).length()));
					status = 204;
				}
			}
			else if (ACTION_RECYCLE.equals(operation))
			{
				if (isRequestForAllApps(path))
				{
					OpsManager.recycleAll();
					status = 204;
				}
				else if (isRequestForSelf(path))
				{
					OpsManager.recycleSelf();
					status = 204;
				}
				else
				{
					OpsManager.recycle(path.substring((APPLICATION_URI_SLASH).length()));
					status = 204;
				}
			}
		}
		catch (ManagementException ex)
		{
			// status stays 404
		}
		
		GlobalContext.zput("/request/status", status);
	}
	
	public static Map<String, Object> getApplicationStats(URL baseApplicationUrl) throws IOException
	{
		HttpURLConnection conn = null;
		Map<String, Object> result = null;
		
		try {
			URL statsUrl = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI + '?' + ACTION_QUERY_PARAMETER + '=' + ACTION_STATS);
			
			conn = (HttpURLConnection) statsUrl.openConnection();
			conn.setRequestMethod(HTTP_METHOD_GET);
			int responseCode = -1;
			
			// responseCode is assigned inside the condition, so the message shows the code
			// actually received, or -1 if no call was made.
			if (conn == null || (responseCode = conn.getResponseCode()) != 200)
			{
				throw new IOException("Stats could not be retrieved:  ReponseCode =" + responseCode);
			}
			else
			{
				result = (Map<String, Object>) Json.decode(conn.getInputStream());
			}
		}
		finally {
			// Disconnecting in finally releases the connection on both success and error.
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Try to stop the application matching the provided base application url (i.e. http://{host}:{port}/{stage})
	 * @param baseApplicationUrl (url format: http://{host}:{port}/{stage})
	 * @throws IOException in case of remote call issue
	 */
	public static void stopApplication(URL baseApplicationUrl) throws IOException
	{
		HttpURLConnection conn = null;

		try {
				// DELETE on the self path hits onDELETE, which returns 204 on success and 404 on
				// ManagementException; the latter becomes an IOException here.
				URL stopUrl = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI);
				conn = (HttpURLConnection) stopUrl.openConnection();
				conn.setRequestMethod(HTTP_METHOD_DELETE);
				int responseCode = -1;
				if ((conn == null) || ((responseCode = conn.getResponseCode()) != 204))
				{
						throw new IOException("Stop URL could not be reached:  ReponseCode =" + responseCode);
				}
		}
		finally {	
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}

	/**
	 * Get the GC of the specified remote application
	 * @param baseApplicationUrl the base url of the target
	 * @return the content of the target GC
	 * @throws IOException in case of remote call issue
	 */
	public static Map<String, Object> getGlobalContext(URL baseApplicationUrl) throws IOException
	{
		HttpURLConnection conn = null;
		Map<String, Object> jo = new HashMap<String, Object>();
		
		try {
			// Asks the remote self endpoint for its global context with the query gc=all; only a
			// 200 response is accepted.
			URL gcURL = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI + "?gc=all");
			conn = (HttpURLConnection)gcURL.openConnection();
			        conn.setRequestMethod(HTTP_METHOD_GET);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				int responseCode = -1;
				if ((conn == null) || ((responseCode = conn.getResponseCode()) != 200))
				{
					throw new IOException("Restart URL could not be reached:  ReponseCode =" + responseCode);
				} 
				else
				{
					// getContent() is cast to InputStream and decoded as a JSON map, replacing the
					// empty map that is returned only if this line is not reached.
					jo = (Map<String, Object>) Json.decode((InputStream) conn.getContent());				
				}
		}
		finally {
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		
		return jo;
	}

	/**
	 * Try to restart the application matching the provided base application url (i.e. http://{host}:{port}/{stage})
	 * @param baseApplicationUrl (url format: http://{host}:{port}/{stage})
	 * @throws IOException in case of remote call issue
	 */
	public static void restartApplication(URL baseApplicationUrl) throws IOException
	{
		HttpURLConnection conn = null;
		try
		{
			// POSTs {"operation":"recycle"} to the self path, which onPOST maps to
			// OpsManager.recycleSelf and answers with 204.
			URL restartUrl = new URL(baseApplicationUrl, RELATIVE_SELF_APPLICATION_URI);
			conn = (HttpURLConnection)restartUrl.openConnection();
			conn.setRequestMethod(HTTP_METHOD_POST);
			Map<String, Object> jo = new HashMap<String, Object>();
			jo.put(ACTION_OPERATION_KEY, "recycle");

				conn.setRequestProperty("Content-Type", "application/json");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			// The body must be written before getResponseCode(), which sends the request and reads
			// the reply.
			Json.encode(jo, conn.getOutputStream(), false);
			
			int responseCode = -1;
			if ((conn == null) || ((responseCode = conn.getResponseCode()) != 204))
			{
				throw new IOException("Restart URL could not be reached:  ReponseCode =" + responseCode);
			} 
		}
		catch (IllegalArgumentException e)
		{
			throw new RuntimeException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		catch (IntrospectionException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e)
		{
			throw new RuntimeException(e);
		}
		finally {
			if (conn != null)
			{
				conn.disconnect();
			}
		}
	}
}
