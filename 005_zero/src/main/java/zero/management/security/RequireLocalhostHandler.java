/*
 * Runs at the start of each request and, when the /event/requireLocalhost flag in the global
 * context is true, rejects any request whose remote address is not on this machine by setting
 * status 403 and rendering the error view. An address counts as local if it is a loopback address
 * or belongs to one of this host's network interfaces. Any failure while checking is logged and
 * treated as not local, so the request is rejected.
 */
package zero.management.security;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;
import zero.management.resource.MessagesConstants;

public class RequireLocalhostHandler {

	private static final String CLASS_NAME = RequireLocalhostHandler.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

	public static final String REQUIRE_LOCALHOST_GC = "/event/requireLocalhost";
	
	public void onRequestBegin()
	{
		// The flag is read with false passed alongside the key, and only a true value turns the
		// check on.
		boolean requireLocalHost = (Boolean)GlobalContext.zget(REQUIRE_LOCALHOST_GC, false);
		if (requireLocalHost)
		{
			//check for localhost access
			String remoteAddress = (String) GlobalContext.zget("/request/remoteAddress");
			boolean isLocalhost = isALocalAdapter(remoteAddress);
			if (!isLocalhost)
			{
				if (logger.isLoggable(Level.FINE))
				{
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "Access forbidden because request is not from local machine: remoteAddress=[" 
							+ remoteAddress + "]");
				}
				//forbidden - stop processing and render the error view
				renderErrorPage();
			}
		}
	}

	private void renderErrorPage() {
		GlobalContext.zput("/request/status", 403); //forbidden
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
	}
	
	private boolean isALocalAdapter(String remoteAddressString)
	{
		boolean result = false;
		try {
			InetAddress remoteAddress = InetAddress.getByName(remoteAddressString);
			if (remoteAddress.isLoopbackAddress())
			{
				result = true;
			}
			else
			{
				// A non-loopback address is still local when some interface of this host holds it;
				// getByInetAddress returns null otherwise.
				NetworkInterface nic = NetworkInterface.getByInetAddress(remoteAddress);
				if (nic != null)
				{
					result = true;
				}
			}
		} catch (Exception ex)
		{
			if (logger.isLoggable(Level.WARNING)) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "isALocalAdapter", "LOCAL_ADAPTER_FIND_ERROR", ex, ex);
			}
		}
		return result;
	}
}
