package zero.core.security;

import zero.core.context.GlobalContext;

/**
 * Handler for a logout event.  The handler requires an inbound POST 
 */
public class LogoutHandler {
    
    /**
     * Event handler method for an inbound POST request
     */
    public void onPOST() {
        TokenService.setCacheControlHeader();
        LoginService.logout();
        // The status is 200 whether or not a subject existed, because the logout result is
        // ignored.
        GlobalContext.zput("/request/status", 200);
        return;
    }
 
}
