package zero.p8.sapi;

import com.ibm.phpj.session.SessionConfiguration;
import com.ibm.phpj.session.SessionHandlerBaseImpl;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.types.XAPIString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.UserZoneHandler;
import zero.core.cookie.Cookie;

/**
 * A PHP SessionHandler implementation for managing session info in the ZERO servlet.
 * It borrows the ID from the supplied zsessionid and maintains a separate set of PHP
 * session data that is stored in a user map in GC.
 */
public class GlobalContextUserZoneSessionHandler extends SessionHandlerBaseImpl
{
	/**
	 * Uses the id from zsessionid and stores PHP session data in the user area of the
	 * GlobalContext instead of a shared map.
	 */
	private final static String NAME = "zerouserzone";
	// user map keys - delimited names used for both string keys and sublevel paths
	private final static String SESSION_PHP_KEY = "/user/phpSession";
	private final static String ZERO_COOKIE_NAME = "zsessionid";
	
	/**
	 * The logger takes PHPInterpreter's name, so its output shows under that class.
	 */
	private final static String CLASS_NAME = PHPInterpreter.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger (CLASS_NAME, "zero.p8.sapi.messages");
	
	/**
	 * Constructs a new session handler named "zerouserzone"
	 */
	public GlobalContextUserZoneSessionHandler()
	{
		super(NAME);
	}
	
	public static String getName()
	{
		return NAME;
	}

	public boolean startSession() 
	{
		LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "start PHP session");
		
		// When the PHP session entry already exists, only the id is restored and no cookie
		// parameters are changed.
		if(GlobalContext.zcontains(SESSION_PHP_KEY))
		{
			// we should have the the PHP session id but be sure
			String sessionId = getZoneSessionId();
			assert(sessionId != null); // there should always be a session ID passed in - if there isn't something is wrong with the SAPI to start with
			if(sessionId == null)
			{
				LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "could not zsessionid value");
				return false;
			}
			super.setSessionId(sessionId);
			LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "start session for an existing session: "+sessionId);
			return true;
		} 
		// new session - set it up from the session id supplied
		Map<String, String> sessionInformation = new HashMap<String, String>();
		// Only a new session creates the entry and sets up the outbound cookie.
		if(!GlobalContext.zput(SESSION_PHP_KEY, sessionInformation))
		{
			LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "Unable to add session information key to GC");
			return false;
		}
		
		String sessionId = getZoneSessionId();
		assert(sessionId != null);
		if(sessionId == null)
		{
			LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "could not get zsessionid value");
			return false;
		}
		super.setSessionId(sessionId);
		
		// Changes the outbound zsessionid cookie in place; it does not add a cookie of its own.
		setCookieParameters();
		
		LOGGER.logp(Level.FINE, CLASS_NAME, "startSession", "start session for a new session: "+sessionId);
		
		return true;
	}
	
	/**
	 * Set the cookie parameters of the outbound session cookie from the session
	 * configuration.
	 *
	 */
	private void setCookieParameters()
	{
		Cookie cookie = getOutboundSessionCookie();
		if(cookie != null)
		{
			SessionService sessionService = super.getRuntimeServices().getSessionService();
			SessionConfiguration configuration = sessionService.getSessionConfiguration();
			String cookiePath = configuration.getCookiePath();
			boolean secure = configuration.getCookieSecure();
			String domain = configuration.getCookieDomain();
			boolean httpOnly = configuration.getCookieHttpOnly();
			int maxAge = configuration.getCookieLifeTime();
			// PHP uses 0 for a cookie that lasts for the browser session; the Cookie class uses -1
			// for that.
			if(0 == maxAge)
			{
				maxAge = -1;
			}
			cookie.setPath(cookiePath);
			cookie.setSecure(secure);
			cookie.setDomain(domain);
			cookie.setHttpOnly(httpOnly);
			cookie.setMaxAge(maxAge);
		}
		else
		{
			LOGGER.logp(Level.FINE, CLASS_NAME, "setCookieParameters", "unable to find a cookie for session "+super.getSessionId());
		}
	}
	
	
	/**
	 * The id of the user zone's session: the zsessionid cookie of the request, or for a new session
	 * the one the zone sends.
	 */
	private String getZoneSessionId()
	{
		String sessionId = UserZoneHandler.getSessionId();
		if(sessionId == null && getOutboundSessionCookie() != null)
		{
			sessionId = getOutboundSessionCookie().getValue();
		}
		return sessionId;
	}

	/**
	 * Get the outbound cookie for this session - if it exists
	 * 
	 * @return Cookie otherwise null
	 */
	private Cookie getOutboundSessionCookie()
	{
		List<Cookie> cookieList = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
		if(cookieList != null)
		{
			for(int i = 0;i < cookieList.size();i++)
			{
				Cookie cookie = cookieList.get(i);
				
				// if the cookie name matches return it
				if(cookie.getName().equals(ZERO_COOKIE_NAME))
				{
					LOGGER.logp(Level.FINE, CLASS_NAME, "getOutboundSessionCookie", "found a cookie "+cookie.getName());
					return cookie;
				}
			}
		}
		
		return null;
	}

	/**
	 * The session data is left in the user map; only the handler state is reset.
	 */
	public void endSession()
	{
		LOGGER.logp(Level.FINE, CLASS_NAME, "endSession", "Ending session, id="+getSessionId());
		resetSessionHandler();
	}

	public boolean destroySession()
	{
		LOGGER.logp(Level.FINE, CLASS_NAME, "destroySession", "Destroy session, id="+getSessionId());
		// Destroys the whole user zone, not only the PHP data, so other user state goes as well.
		GlobalContext.zpost("/user#invalidate", true);
		
		return true;
	}

	/**
	 * This is not a supported operation in this implementation. Any attempt to call this
	 * method will have no result.
	 * 
	 * @return false
	 */
	public boolean setSessionId(String id)
	{
		LOGGER.logp(Level.FINE, CLASS_NAME, "setSessionId", "Ignoring request to set session id");
		// no usable default action
		return false;
	}

	/**
	 * This not a supported operation in this implementation. Any attempt to call this method
	 * will have no result.
	 * 
	 * @return true
	 */
	public boolean generateSessionId()
	{
		LOGGER.logp(Level.FINE, CLASS_NAME, "generateSessionId", "Ignoring request to generate session id");
		// Returns true although nothing happens, so callers do not treat it as a failure.
		return true;
	}

	/**
	 * Read the session data.
	 * 
	 * @return The current session data
	 */
	public XAPIString readSession()
	{ 
		LOGGER.logp(Level.FINE, CLASS_NAME, "readSession", "Reading session data, id="+getSessionId());
			
		VariableService variableService = getRuntimeServices().getVariableService();
		
		if(!GlobalContext.zcontains(SESSION_PHP_KEY))
		{
			LOGGER.logp(Level.FINE, CLASS_NAME, "readSession", "Strangely there is no PHP session info, id="+getSessionId());
			return variableService.createString(new String());
		}
		
		// Data is stored as a plain Java String under the "#data" key beside the session entry.
		String xapiString = (String)GlobalContext.zget(SESSION_PHP_KEY+"#data");
		if(xapiString == null)
			xapiString = new String();
		
		LOGGER.logp(Level.FINEST, CLASS_NAME, "readSession", "...Read session data,id="+getSessionId());
		
		return variableService.createString(xapiString);
	}

	/**
	 * This method is called when write_session is called.
	 * 
	 * @param sessionData Contains the data to be written out
	 */
	public void writeSession(XAPIString sessionData)
	{			
		LOGGER.logp(Level.FINEST, CLASS_NAME, "writeSession", "Writing session data,id="+getSessionId());
		
		if(!GlobalContext.zcontains(SESSION_PHP_KEY))
		{
			LOGGER.logp(Level.FINE, CLASS_NAME, "writeSession", "Strangely there is no PHP session info, id="+getSessionId());
			return;
		}
		
		// Writes are skipped unless startSession has created the session entry first.
		GlobalContext.zput(SESSION_PHP_KEY+"#data", sessionData.getString());
		
		LOGGER.logp(Level.FINEST, CLASS_NAME, "writeSession", "Wrote session data, id="+getSessionId());
	}

	public void gcSessions(int gcMaxLifetime){}
}
