/*
 * Implements the JAAS login module lifecycle for subclasses that supply only a credential check.
 * initialize stores the subject, callback handler, shared state and options. login asks the stored
 * handler for a name and password through the callbacks from createCallbacks, passes them to the
 * abstract login(String, char[]) and keeps the result in authenticated, which commit then reports.
 * abort wipes all stored state, so initialize must run again before another login.
 */
package zero.core.security;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base class of login modules. It implements the abort, commit, logout, login
 * and initialize methods required by the LoginModule interface. The login
 * method uses the callback handler given at initialization to obtain the user
 * id and password, then calls the login method implemented in the sub classes
 * to complete the login check.
 */
public abstract class AbstractLoginModule implements LoginModule
{

	private static final String CLASS_NAME = AbstractLoginModule.class.getCanonicalName();

	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	protected CallbackHandler callbackHandler;

	protected Subject subject;

	protected Map<String, ?> sharedState;

	protected Map<String, ?> options;

	/**
	 * Set only by login and reset by abort; commit returns it unchanged and adds nothing to the
	 * subject.
	 */
	protected boolean authenticated = false;

	@Override
	public boolean abort() throws LoginException
	{
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.entering(CLASS_NAME, "abort");
		}
		// With the handler nulled, a later login call throws until initialize runs again.
		callbackHandler = null;
		sharedState = null;
		subject = null;
		options = null;
		authenticated = false;
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.exiting(CLASS_NAME, "abort", authenticated);
		}
		// Always false here, because the field was just reset.
		return authenticated;
	}

	@Override
	public boolean commit() throws LoginException
	{
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.entering(CLASS_NAME, "commit");
		}
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.exiting(CLASS_NAME, "commit", authenticated);
		}
		return authenticated;
	}

	@Override
	public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
	{

		if ( logger.isLoggable(Level.FINER) )
		{
			logger.entering(CLASS_NAME, "initialize");
		}

		this.callbackHandler = handler;
		this.subject = subject;
		this.sharedState = sharedState;
		this.options = options;

		if ( logger.isLoggable(Level.FINER) )
		{
			logger.exiting(CLASS_NAME, "intialize");
		}

	}

	@Override
	public boolean login() throws LoginException
	{
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.entering(CLASS_NAME, "login");
		}

		// Guards against login being called before initialize or after abort.
		if ( this.callbackHandler == null )
		{
			throw new LoginException("callback handler is not available");
		}

		try
		{
			Callback[] callbacks = createCallbacks();
			callbackHandler.handle(callbacks);
			String uid = null;
			char[] pwd = null;
			// The name is read from element 0 and the password from element 1, matching the order
			// createCallbacks builds. An override must keep that order, or the casts fail and end
			// up as a bare LoginException below.
			for (final Callback callback : callbacks)
			{
				if(callback instanceof NameCallback)
				uid = ((NameCallback) callbacks[0]).getName();
				if(callback instanceof PasswordCallback)
				pwd = ((PasswordCallback) callbacks[1]).getPassword();
			}

			if ( uid == null )
			{
				if ( logger.isLoggable(Level.FINE) )
					logger.logp(Level.FINE, CLASS_NAME, "login", "uid from the client is null");
				throw new LoginException("name is null");
			}
			if ( logger.isLoggable(Level.FINE) )
				logger.logp(Level.FINE, CLASS_NAME, "login", "uid from the client:" + uid);

			if ( pwd == null )
			{
				if ( logger.isLoggable(Level.FINE) )
					logger.logp(Level.FINE, CLASS_NAME, "login", "pwd from the client is null");
				throw new LoginException("password is null");
			}
			if ( logger.isLoggable(Level.FINE) )
				logger.logp(Level.FINE, CLASS_NAME, "login", "received pwd from the client");
			((PasswordCallback) callbacks[1]).clearPassword();
			// A false result from the subclass becomes a LoginException, so login either returns
			// true or throws.
			this.authenticated = login(uid, pwd);
			if ( authenticated == false )
			{
				throw new LoginException("Authentication failed: can not verify username and password");
			}

		}
		catch (LoginException e)
		{
			// Rethrown unchanged so the specific messages for a null name, a null password or a
			// failed check reach the caller instead of the generic catch below.
			throw e;
		}
		catch (UnsupportedCallbackException e)
		{
			throw new LoginException(e.toString() + " handler does not support name or password callback");
		}
		catch (Exception e)
		{
			// Any other failure, such as a runtime error in the subclass check, is logged and
			// replaced by a LoginException with no message or cause.
			if ( logger.isLoggable(Level.SEVERE) )
			{
				logger.logp(Level.SEVERE, CLASS_NAME, "login", "unexpected.error.during.login", e);
			}
			LoginException loginException = new LoginException();
			throw loginException;
		}
		if ( logger.isLoggable(Level.FINER) )
		{
			logger.exiting(CLASS_NAME, "login", "authenticated->" + authenticated);
		}

		return authenticated;
	}

	@Override
	public boolean logout() throws LoginException
	{
		// Always reports success and leaves the subject and stored state as they are.
		return true;

	}

	/**
	 * Checks the given user id and password against the user registry.
	 *
	 * @return {@code true} if the user id and password are valid.
	 */
	protected abstract boolean login(String username, char[] password) throws LoginException;

	/**
	 * Creates name and password callbacks.
	 *
	 * @return an array of all callbacks.
	 */
	public Callback[] createCallbacks()
	{
		// The order is fixed, name first and password second, because login depends on it; the
		// password is not echoed.
		Callback[] callbacks = new Callback[2];
		callbacks[0] = new NameCallback("User: ");
		callbacks[1] = new PasswordCallback("Password: ", false);
		return callbacks;
	}
}
