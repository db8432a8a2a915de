/*
 * Supplies JAAS login modules with a username and password by firing the retrieveCredentials event
 * and copying what it returns into the callbacks. The keys read back, username and password, match
 * the names that the credential resolvers in this package write under /event.
 */
package zero.core.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

/** 
 * Implement class for the JAAS callback interface.
 *
 */
public class GlobalContextCallbackHandler implements CallbackHandler { 

    private static final String CLASS_NAME = 
        GlobalContextCallbackHandler.class.getCanonicalName();
    private static final Logger logger = 
        Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
    
     /** 
      * handle a callback
      * @param callbacks the callback to be processed
      */
     public void handle(Callback[] callbacks) 
        throws IOException, UnsupportedCallbackException { 

        try {

            // The event carries no input of its own; the resolvers in this package read the
            // request parameters or body from the global context instead.
            Map<String,Object> instanceData = new HashMap<String,Object>();
            // Credentials come back in the event's returned data map.
            Map<String,Object> returnedEventData = 
                EventEngine.fire("retrieveCredentials", instanceData, 
                                 new OneDispatcher());
            
            // Either value is null when no handler stored it; a null username is still passed to
            // setName.
            String username = (String)returnedEventData.get("username");
            String password = (String)returnedEventData.get("password");
            
            for (int i = 0; i < callbacks.length; i++) {

                if (callbacks[i] instanceof NameCallback) {
                    ((NameCallback)callbacks[i]).setName(username);

                } else if(callbacks[i] instanceof PasswordCallback) {
                    // A null password leaves the PasswordCallback unset instead of failing.
                    if(password != null) {
                        ((PasswordCallback)callbacks[i]).setPassword(password.toCharArray());
                    }

                } else {
                    // Callbacks ahead of the unsupported one in the array have already been filled
                    // when this is thrown.
                    throw new UnsupportedCallbackException(callbacks[i], "Unsupported Callback");
                }
            }

        } catch (NoSuchMethodException nosme) { 
         
            // With no handler method for the event, the error is only logged and handle returns
            // normally with none of the callbacks filled.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "handle",
                          "no.matching.method.for.retrieve.credential.event.error", nosme);
        }
	}
}
