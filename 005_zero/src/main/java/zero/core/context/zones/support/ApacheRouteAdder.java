/*
 * Adds a load-balancer route cookie to the outgoing response whenever the response already carries
 * at least one cookie. The value is "route." plus the /config/apacheRouteID setting, and the path,
 * domain, HttpOnly, Secure and max-age attributes are copied from the first outgoing cookie.
 * onSendingHeaders only delegates to addCookie, and nothing checks for an existing route cookie,
 * so each call appends another one.
 */
package zero.core.context.zones.support;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

public class ApacheRouteAdder {

	public static final String COOKIE_NAME = "apacheRouteID";
    private static Logger logger = Logger.getLogger(ApacheRouteAdder.class.getCanonicalName(),
            "zero.core.handlers.messages");
    
    
    public void onSendingHeaders() {
        addCookie();
    }

    @SuppressWarnings("unchecked")
    public void addCookie() {
        // The list is read from and appended to in place, so the new cookie is sent with the rest
        // of the outgoing cookies.
        List<Cookie> list = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
        if (list != null && list.size() > 0) {
        	// When the route ID is unset, a warning is logged and no cookie is added.
        	String routeID = (String) GlobalContext.zget("/config/apacheRouteID");
        	if (routeID != null) {
                // The route cookie copies the attributes of the first outgoing cookie
                Cookie cookie = new Cookie(COOKIE_NAME, "route." + routeID);
        		Cookie ck2 = list.get(0);
        		cookie.setPath(ck2.getPath());
        		cookie.setDomain(ck2.getDomain());
        		cookie.setHttpOnly(ck2.isHttpOnly());
        		cookie.setSecure(ck2.isSecure());
        		cookie.setMaxAge(ck2.getMaxAge());
        		list.add(cookie);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Added cookie: " + cookie);
                }
        	} else {
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, getClass().getCanonicalName(),
                            "onPostInvoke", "APACHE_ROUTEID_NOT_DEFINED");
                }
        	}
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("No cookie found on request ");
            }
        }
    }
}
