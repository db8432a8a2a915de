/*
 * Handles REST requests under /configmanager/application by reading the path, parameters and body
 * from GlobalContext and passing the work to ConfigManager. The path selects one of three targets:
 * the collection, the _self application, or a named application taken from the text after the
 * trailing slash. GET renders the result map as a JSON view. DELETE, PUT and POST only set a
 * status, 204 on success and 500 when the target is the collection or self, or when ConfigManager
 * throws.
 */
package zero.management;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;
import zero.json.Json;

public class ConfigManagerHandler 
{
	private static final String CLASS_NAME = ConfigManagerHandler.class.getName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");	
	
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_PUT = "PUT";
	public static final String HTTP_METHOD_DELETE = "DELETE";
	
	public static final String APPLICATION_URI = "/configmanager/application";
	public static final String APPLICATION_URI_SLASH = APPLICATION_URI + "/";
	
	public static final String FILE_QUERY_PARAMETER = "file";
	
	public static final String SELF_APPLICATION = "_self";
	public static final String SELF_APPLICATION_URI = APPLICATION_URI + "/" + SELF_APPLICATION;
	
	
	/**
	 * Matches the collection URI with or without a trailing slash, ignoring case; e.g.
	 * /ConfigManager/Application/ matches.
	 */
	protected boolean isRequestForAllApps(String path){
		boolean isRequest = false;
		
		if ((path.length() == APPLICATION_URI.length() && path.equalsIgnoreCase(APPLICATION_URI)) || (path.length() == APPLICATION_URI_SLASH.length() && path.equalsIgnoreCase(APPLICATION_URI_SLASH))){
			isRequest = true;
		}
		
		return isRequest;
	}
	
	/**
	 * Matches /configmanager/application/_self in any letter case; anything longer, such as a
	 * trailing slash, does not match.
	 */
	protected boolean isRequestForSelf(String path)  {
		boolean isRequest = false;
		
		if ((path.length() == SELF_APPLICATION_URI.length() && path.equalsIgnoreCase(SELF_APPLICATION_URI))) {
			isRequest = true;
		}

		return isRequest;
	}
	
	public void onGET() throws IOException
	{	
		try {
			final String path = (String) GlobalContext.zget("/request/path");
			Map<String, Object> jo = null;
			// Defaults to null; an absent file parameter means list the config files, a present
			// one means return that file's contents.
			String file = (String) GlobalContext.zget("/request/params/" + FILE_QUERY_PARAMETER, null);

			if (isRequestForAllApps(path)) {
				if (file == null) {
					jo = ConfigManager.getAppList();
				}
				else {
					// A file parameter on the collection is not supported; jo stays null, so an
					// empty JSON object is still rendered below along with the 404.
					GlobalContext.zput("/request/status", 404);
				}
			}
			else if (isRequestForSelf(path)) {
				if (file == null) { 
					jo = ConfigManager.getSelfConfigFileList();
				}
				else{
					jo = ConfigManager.getSelfConfigFile(file);
				}
			}
			else {
				if (file == null) {
					// The text after the prefix length is taken as the app name, e.g.
					// /configmanager/application/foo yields foo; ConfigManager rejects names that
					// contain a separator.
					jo = ConfigManager.getConfigFileList(path.substring(APPLICATION_URI_SLASH.length()));
				}
				else {
					jo = ConfigManager.getConfigFile(path.substring(APPLICATION_URI_SLASH.length()), file);
				}
			}

			if (jo == null) {
				jo = new HashMap<String, Object>();
			}

			GlobalContext.zput("/request/view", "JSON");
			GlobalContext.zput("/request/json/output", jo);
			ViewEngine.render();
		}
		catch (ManagementException ex) {
			// Any ManagementException, such as a missing app, becomes 404 and no view is rendered.
			GlobalContext.zput("/request/status", 404);
		}
	}

	public void onDELETE() throws IOException 
	{
		final String path = (String) GlobalContext.zget("/request/path");
		
		// 404 is only a starting value; each branch that completes overwrites it.
		int status = 404;
		try {
			if (isRequestForAllApps(path)){
				status = 500;
			}
			else if (isRequestForSelf(path)){
				status = 500;
			}
			else {
				// DELETE on a named application removes it; the collection and _self are rejected
				// above with 500.
				ConfigManager.delete(path.substring(APPLICATION_URI_SLASH.length()));
				status = 204;
			}
		} 
		catch (ManagementException ex) {
			status = 500;
		}
		GlobalContext.zput("/request/status", status);
	}

	public void onPUT() throws IOException 
	{
		final String path = (String) GlobalContext.zget("/request/path");
		
		int status = 404;
		try {
			if (isRequestForAllApps(path)){
				status = 500;
			}
			else if (isRequestForSelf(path)){
				status = 500;
			}
			else {
				// PUT on a named application installs a new one under that name.
				ConfigManager.install(path.substring(APPLICATION_URI_SLASH.length()));
				status = 204;
			}
		} 
		catch (ManagementException ex) {
			status = 500;
		}
		GlobalContext.zput("/request/status", status);
	}
	
	public void onPOST() throws IOException 
	{
		final String path = (String) GlobalContext.zget("/request/path");

		int status = 404;
		
		InputStream is = (InputStream) GlobalContext.zget("/request/input");
		// The body is decoded before the try as a JSON object from file name to new contents; each
		// value must be a String, or the cast in the loop throws ClassCastException.
		Map<String, Object> jo = (Map<String, Object>) Json.decode(is);

		try {
			if (isRequestForAllApps(path))
			{
				status = 500;
			}
			else if (isRequestForSelf(path)){
				Set<String> keys = jo.keySet();
				// Files are saved one at a time; if one save throws, the files before it stay
				// written and the status becomes 500.
				for (String filename : keys) {
					String contents = (String)jo.get(filename);

					ConfigManager.saveSelfConfigFile(filename, contents);
				}
				status = 204;
			}
			else 
			{
				String appName = path.substring(APPLICATION_URI_SLASH.length());
				Set<String> keys = jo.keySet();
				for (String filename : keys) {
					String contents = (String)jo.get(filename);

					ConfigManager.saveConfigFile(appName, filename, contents);
				}
				status = 204;
			}
		} 
		catch (ManagementException ex) {
			status = 500;
		}
		GlobalContext.zput("/request/status", status);
	}
}
