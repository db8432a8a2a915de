package zero.core.security;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.util.Base64;

/**
 * Retrieves login credentials from standard http headers.
 *
 */
public class BasicUserInfoResolver
{
	private final static String CLASS_NAME = BasicUserInfoResolver.class.getCanonicalName();

	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Reads the http request 'Authorization' header to the request handling globals.
	 * It must be present and be a basic authorization header, otherwise nothing happens.
	 */
	public void onRetrieveCredentials()
	{
		if ( logger.isLoggable(Level.FINE) )
		{
			logger.entering(CLASS_NAME, "onRetrieveCredentials");
		}
		
		// The Authorization header is optional. Without it, or when it does not start with "Basic
		// ", no credentials are set.
		String auth = (String) GlobalContext.zget("/request/headers/in/Authorization",null);
		
		if ( auth != null )
		{
			// Retrieve the user and password and put in the context
			if ( auth.startsWith("Basic ") )
			{
				if ( logger.isLoggable(Level.FINE) )
				{
					logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "BasicAuthCallbackHandler start with Basic");
				}

				// The header is "Basic <base64(username:password)>";
				// decode base64 -> name:password; then get name and password.
				String res;
				try 
				{
					// Everything after "Basic " is decoded. Surrounding whitespace in the header
					// value is not trimmed.
					res = new String(Base64.decode(auth.substring("Basic ".length(), auth.length())), "UTF-8");
				} 
				catch (UnsupportedEncodingException e) 
				{
					// UTF-8 not supported; use the default character encoding
                    res = new String(Base64.decode(auth.substring("Basic ".length(), auth.length())));
				}
				// Extract the user and password from the result.
				int i = res.indexOf(':');				
				// The split is at the first colon only, so the password may contain colons.
				// "u:p:q" gives user "u" and password "p:q". A leading colon (empty user) or no
				// colon sets nothing.
				if ( i > 0 )
				{
					String user = res.substring(0, i);
					String password = res.substring(i + 1);					

					if ( logger.isLoggable(Level.FINE) )
					{
						logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "user:" + user);
					}
				
					// These values are left in the event context for the login step that follows.
					GlobalContext.zput("/event/username", user);
					GlobalContext.zput("/event/password", password);
				}
			}
		}
		
		if ( logger.isLoggable(Level.FINE) )
		{
			logger.exiting(CLASS_NAME, "onRetrieveCredentials");
		}
	}	
}
