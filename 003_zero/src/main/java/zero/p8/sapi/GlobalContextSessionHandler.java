package zero.p8.sapi;

import com.ibm.phpj.session.SessionConfiguration;
import com.ibm.phpj.session.SessionHandlerBaseImpl;
import com.ibm.phpj.session.SessionService;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.XAPIErrorType;
import com.ibm.phpj.xapi.types.XAPIString;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;

/**
 * A SessionHandler that stores session object data in the GlobalContext Java object store
 */

public class GlobalContextSessionHandler extends SessionHandlerBaseImpl {

	/**
	 * Sessions live in one HashMap under SESSION_MAP_KEY in the GlobalContext and are shared by
	 * every request; all access to it synchronizes on the map itself.
	 */
	private static final String NAME = "zero";
	private static final String SESSION_MAP_KEY = "/app/phpSessions";
	/**
	 * Number of random bytes per id; each byte becomes one or two hex characters.
	 */
	private static final int SESSION_LENGTH = 16;
	
	/**
	 * Constructs a new session handler named "zero"
	 */
	public GlobalContextSessionHandler() {
		super(NAME);
	}
	
	public static String getName()
	{
		return NAME;
	}

	private static String getCookieSessionId(RuntimeServices runtimeServices)
	{
		SessionService sessionService = runtimeServices.getSessionService();
		SessionConfiguration configuration = sessionService
				.getSessionConfiguration();
		String sessionName = configuration.getSessionName();

		String sessionId = null;
		
		// Returns null when there are no incoming cookies or none with the session name; with
		// several values only the first is used.
		Map<String, List<Cookie>> cookies = (Map<String,List<Cookie>>)GlobalContext.zget("/request/cookies/in", null);
		if(cookies == null || !cookies.containsKey(sessionName))
			return null;
		
		List<Cookie> valueList = cookies.get(sessionName);
		String value = valueList.get(0).getValue();
		sessionId = value;

		return sessionId;
	}
	
	/**
	 * Adds a new cookie to the outgoing list every call, so repeated calls produce several session
	 * cookies.
	 */
	public static void setCookieSessionId(RuntimeServices runtimeServices, String sessionId)
	{
		SessionService sessionService = runtimeServices.getSessionService();
		SessionConfiguration configuration = sessionService.getSessionConfiguration();

		String sessionName = configuration.getSessionName();
		String cookiePath = configuration.getCookiePath();
		boolean secure = configuration.getCookieSecure();
		String domain = configuration.getCookieDomain();
		boolean httpOnly = configuration.getCookieHttpOnly();
		
		int maxAge = configuration.getCookieLifeTime();
		/*
		 * A cookie lifetime of 0 means the cookie expires at the end of the
		 * browser session.
		 */
		if (0 == maxAge) {
			// PHP uses 0 for a cookie that lasts for the browser session; the Cookie class uses -1
			// for that.
			maxAge = -1;
		}
		
		//cookie section
		Cookie cookie = new Cookie(sessionName, sessionId);
		cookie.setMaxAge(maxAge);
		cookie.setDomain(domain);
		cookie.setPath(cookiePath);
		cookie.setSecure(secure);
		cookie.setHttpOnly(httpOnly);
			
		List<Cookie> cookies = (List<Cookie>)GlobalContext.zget("/request/cookies/out", new ArrayList<Cookie>());
			
		cookies.add(cookie);
			
		GlobalContext.zput("/request/cookies/out", cookies);
		//end cookie section
	}

	private static String generateRandomSessionId()
	{
		SecureRandom random = new SecureRandom();
		byte pseudoRandom[] = new byte[SESSION_LENGTH];

		random.nextBytes(pseudoRandom);

		StringBuffer buffer = new StringBuffer();
		for (int index = 0; index < pseudoRandom.length; index++) {
			// Bytes are not zero-padded, so 0x0a gives "a" and ids range from 16 to 32 characters.
			buffer.append(Integer.toHexString((int) pseudoRandom[index] & 0xff));
		}
		return buffer.toString();
	}

	private String createSessionId(HashMap<String, XAPIString> sessions) {
		/*
		 * Sessions can be shared in ZERO between the jvm and multiple instances
		 * of PHP this requires synchronization of the session map
		 */
		String sessionId = null;
		// Locking the shared map keeps another thread from adding the same id between the check
		// and the loop exit; the id is not put into the map here, though.
		synchronized (sessions) {
			do {
				sessionId = generateRandomSessionId();
			} while (sessions.containsKey(sessionId));
		}
		
		return sessionId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean startSession() {

		HashMap<String, XAPIString> sessions = null;
	
		// Checking and then creating the map is not atomic, so two first requests at once could
		// each store a new map.
		if(!GlobalContext.zcontains(SESSION_MAP_KEY)) {
			sessions = new HashMap<String, XAPIString>();
			GlobalContext.zput(SESSION_MAP_KEY, sessions);
		} else {
			sessions = (HashMap<String, XAPIString>)GlobalContext.zget(SESSION_MAP_KEY);
		}
		
		synchronized (sessions) {
			String sessionId = getSessionId();
			// An id already set on this handler wins over the cookie, as long as the map still
			// knows it.
			if (sessionId != null && sessions.containsKey(sessionId)) {
				return true;
			}

			RuntimeServices runtimeServices = getRuntimeServices();

			// check if cookie session.
			sessionId = getCookieSessionId(runtimeServices);
			if (sessionId != null && sessions.containsKey(sessionId)) {
				// Calls the base setter so an existing cookie session does not send a new cookie.
				super.setSessionId(sessionId);
				return true;
			}

			// create new session.
			sessionId = createSessionId(sessions);
			assert sessionId != null;

			// New sessions go through the overriding setter, which checks headers and queues the
			// session cookie.
			setSessionId(sessionId);
		}// end synchronized block
		
		return true;
	}

	@Override
	public void endSession() {
		resetSessionHandler();
	}

	@Override
	public boolean destroySession() {
		HashMap<String, XAPIString> sessions = (HashMap<String, XAPIString>)GlobalContext.zget(SESSION_MAP_KEY, null);
		
		if(sessions == null) 
			return false;
		
		String sessionId = getSessionId();
		synchronized (sessions) {
			if (sessionId != null) {
				resetSessionHandler(); 
				sessions.remove(sessionId);
			}
		}
		return true;
	}

	@Override
	public boolean setSessionId(String sessionId) {
		
		HashMap<String, XAPIString> sessions = (HashMap<String, XAPIString>)GlobalContext.zget(SESSION_MAP_KEY, null);
		
		if(sessions == null) 
			return false;
		
		RuntimeServices runtimeServices = getRuntimeServices();
		synchronized (sessions) {
			// check that output headers have not been sent or throw an error
			Boolean headersSent = (Boolean)GlobalContext.zget("/request/headers/sent");
			// Unboxing throws NullPointerException when the headers-sent flag has never been
			// stored.
			if (headersSent) {
				runtimeServices.raiseDocRefError(null, null,
						null, XAPIErrorType.Warning, null,
						"Session.CannotGenerateSessionHeadersSent", new Object[0]);
				
				return false; //not successful
			}
	
			// set the session ID
			super.setSessionId(sessionId);
			
			// Update the session cookie.
			assert sessionId != null;
			setCookieSessionId(runtimeServices, sessionId);

		}// end synchronized block

		return true;
	}

	@Override
	public boolean generateSessionId() {
		
		HashMap<String, XAPIString> sessions = (HashMap<String, XAPIString>)GlobalContext.zget(SESSION_MAP_KEY, null);
		
		if(sessions == null) 
			return false;
		
		// Create a new session id and associate it with the session.
		boolean rc = false;
		synchronized (sessions) {
			String sessionId = createSessionId(sessions);
			assert sessionId != null;
			// Java monitors are re-entrant, so setSessionId can lock the same map again while it
			// is already held.
			rc = setSessionId(sessionId);

		}// end synchronized block

		return rc;
	}

	/**
	 * Read the session data.
	 * 
	 * @return The current session data
	 */
	@Override
	public XAPIString readSession() {
		HashMap<String, XAPIString> sessions = (HashMap<String, XAPIString>)GlobalContext.zget(SESSION_MAP_KEY, null);
		
		if(sessions == null) 
			return null;
		
		RuntimeServices runtimeServices = getRuntimeServices();

		String sessionId  = getSessionId();
		XAPIString xapiString;
		synchronized (sessions) {
			// A missing or unknown id yields a new empty string rather than null.
			XAPIString session = sessions.get(sessionId);
			if (session == null) {
				VariableService variableService = runtimeServices
						.getVariableService();
				session = variableService.createString(new String());
			}
			xapiString = session;
		}// end synchronized block

		return xapiString;
	}

	/**
	 * This method is called when write_session is called.
	 * 
	 * @param session Contains the data to be written out
	 */
	@Override
	public void writeSession(XAPIString session) 
	{
		HashMap<String, XAPIString> sessions = (HashMap<String, XAPIString>)GlobalContext.zget(SESSION_MAP_KEY, null);
		
		if(sessions == null) 
			return;
		
		String sessionId = getSessionId(); 
		synchronized (sessions) {
			// Data is dropped when no id is set, since it cannot be stored under a key.
			if (sessionId != null) {
				sessions.put(sessionId, session);
			}
		}// end synchronized block
	}

	/**
	 * This handler does not collect expired sessions.
	 * 
	 * @param gcMaxLifetime Number of seconds a session may live
	 */
	@Override
	public void gcSessions(int gcMaxLifetime) 
	{
	}
}
