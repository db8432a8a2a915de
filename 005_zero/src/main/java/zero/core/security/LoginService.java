package zero.core.security;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import zero.core.context.GlobalContext;

/**
 * An interface to initiate login processing.
 *
 */
public class LoginService {
    private static final String CLASS_NAME = LoginService.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
    
    /**
     * Perform logout processing.
     * 
     * @return boolean true if a subject was present before logout; false if not
     */
    public static boolean logout() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "logout");
        }
        // This is computed before the delete below, so it reports whether a subject existed
        // beforehand.
        boolean ret = GlobalContext.zlist("/request/subject").size() > 0;
        GlobalContext.zdelete("/request/subject", true);
        // The returned name is used only in the trace message.
        String userName = TokenService.logout();
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "logout", "user " + userName + " " + ret);
        }
        return ret;    	
    }
    
    /**
     * Perform login processing.
     * 
     * @param userName the username of the user to log in
     * @param password the password for the user
     * @return boolean true if login successful; false if not
     */
    public static boolean login(String userName, String password) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "login", "about to call TokenService login");
        }
        // The credentials reach TokenService only through the callback handler below.
        Subject subject = TokenService.login(new LSCallbackHandler(userName, password));
        // Success is judged only by whether the subject holds any principals. The subject must not
        // be null.
        boolean isEmpty = subject.getPrincipals().isEmpty(); 
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "login", "login complete: credentials " + subject);
        }
    	return !isEmpty;    	
    }
    
    /**
     * Simple callback handler for simple map based credentials.
     *
     */
    private static class LSCallbackHandler implements CallbackHandler {

        private String username;
        private String password;

        /**
         * The values are kept as given, and either may be null.
         */
        public LSCallbackHandler(String username, String password) {
            this.username = username;
            this.password = password;
        }
        
        /**
         * {@inheritDoc}
         */
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof NameCallback) {
                    ((NameCallback)callbacks[i]).setName(username);
                } else if (callbacks[i] instanceof PasswordCallback) {
                    // A null password leaves the PasswordCallback unset.
                    if (password != null) {
                        ((PasswordCallback)callbacks[i]).setPassword(password.toCharArray());
                    }
                } else {
                    // An unsupported callback stops the loop. Callbacks before it have already
                    // been filled.
                    throw new UnsupportedCallbackException(callbacks[i], "Unsupported Callback");
                }
            }
        }
    }

}
