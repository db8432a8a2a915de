package zero.core.security.relying.party.impl;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.relying.party.DispatchCallback;
import zero.core.views.ViewEngine;

/**
 * Handles the redirections and forwarding from inside an AuthProtocolHandler instance.
 *
 */
public class DispatchCallbackHandler implements DispatchCallback,Serializable{
    public static final long serialVersionUID = 1L;
    private static final String CLASS_NAME = DispatchCallbackHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.resource.messages");

    /**
     * Performs an internal foward to the resource specified by setting it as the request view.
     * @param resource the resource which is to be forwarded to.
     */
    @Override
    public void forward(String resource) {
        if(logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CLASS_NAME, "forward", "forwarding to resource "+resource);
        }
        // The view must be set before rendering, since the view engine renders whatever
        // "/request/view" names.
        GlobalContext.zput("/request/view",resource);
        ViewEngine.render();
        // A status already set, for example by the rendered view, is kept; 200 is only a default.
        if(!GlobalContext.zcontains("/request/status")){
          GlobalContext.zput("/request/status", 200);
        }
    }

    /**
     * Performs a redirection to the location specified using a 'Location' response-header.
     * @param location The location to be redirected to.
     */
    @Override
    public void redirect(String location) {
        if(logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CLASS_NAME, "redirect", "redirecting to resource "+location);
        }
        // The redirect is expressed through status 302 and the outgoing Location header; the
        // "error" view is rendered only to produce a response body.
        GlobalContext.zput("/request/status",302);
        GlobalContext.zput("/request/headers/out/Location",location);
        GlobalContext.zput("/request/view","error");
        ViewEngine.render();
    }
}
