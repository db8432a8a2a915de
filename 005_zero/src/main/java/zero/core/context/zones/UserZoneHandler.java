/*
 * Holds per-user session maps in a static table keyed by session id, and binds one session to the
 * current thread through a thread-local id, so get_map and set_map resolve to that session's
 * entry. The id comes from the zsessionid request cookie. autoActivate reuses it only when the
 * table already holds that id; otherwise it issues a new id and cookie, except for GET, DELETE and
 * LIST. put and delete raise a thread-local dirty flag, and deactivate clears both thread-locals.
 * Values put must be Serializable or a Command.
 */
package zero.core.context.zones;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.Command;
import zero.core.context.types.commands.UserZoneCommand;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;
import zero.core.context.zones.support.SessionIdCreator;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

@SuppressWarnings("unchecked")
public class UserZoneHandler extends DefaultZoneHandlerImpl {

	private final static String CLASS_NAME = UserZoneHandler.class
	.getCanonicalName();

	private static Logger logger = Logger.getLogger(CLASS_NAME);

	public static final String SESSION_COOKIE_NAME = "zsessionid";
	
	/**
	 * Static, so all instances see the same sessions; the first constructor call creates it.
	 */
	protected static Map<String, Map<String, Object>> _sessionTable;
	/**
	 * Per-thread flag raised by put and delete and cleared by deactivate; starts false on each
	 * thread.
	 */
	protected static ThreadLocal<Boolean> threadLocalIsDirty = new ThreadLocal<Boolean>() {
		@Override
		protected Boolean initialValue() {
			return Boolean.FALSE;
		}
	};

	/**
	 * Session id bound to this thread by autoActivate; null means no session is active.
	 */
	protected static ThreadLocal<String> threadLocalSessionId = new ThreadLocal<String>();

	public UserZoneHandler() {
		super("/user");
		// The static table is created once and shared by all later instances.
		synchronized (UserZoneHandler.class) {
			if (_sessionTable == null)
				_sessionTable = new ConcurrentHashMap<String, Map<String, Object>>();
		}
	}

	/**
	 * Reuses the cookie's session only when the table holds it. Otherwise GET, DELETE and LIST
	 * return with no session, so isAvailable stays false, and other operations get a new id and
	 * cookie, an empty map and a UserZoneCommand under "".
	 */
	public synchronized void autoActivate(Operation operation) {

		String sessionId = getSessionId();
		
		Map<String, Object> sessionStore = null;

		if (sessionId != null) {

			if (logger.isLoggable(Level.FINER)) {

				LogHelper.log(logger, Level.FINER, CLASS_NAME, "autoActivate",
				"session id was " + sessionId);

			}
			sessionStore = _sessionTable.get(sessionId);
			if (sessionStore == null) {
				if (logger.isLoggable(Level.FINER)) {

					LogHelper.log(logger, Level.FINER, CLASS_NAME,
							"autoActivate",
							"no session store found for sessionId "
							+ sessionId + ", a new session id will be issued");

				}
				// unknown session ids are not reused; a new one is generated below
				sessionId = null;
			}
		}

		if (sessionId != null) {
			threadLocalSessionId.set(sessionId);
			activate(sessionStore);
		} else {

			// get will return immediately if no session id found
			// i.e., "" is not saved yet and we could be posting the first value,
			// and don't want to setup the session if we don't have to
			if(operation.equals(Operation.GET) ||
					operation.equals(Operation.DELETE) ||
					operation.equals(Operation.LIST)) return;
			
			sessionId = setSessionId();
			threadLocalSessionId.set(sessionId);

			if (logger.isLoggable(Level.FINER)) {

				LogHelper.log(logger, Level.FINER, CLASS_NAME, "autoActivate",
				"created new session id " + sessionId);
			}

			sessionStore = new ConcurrentHashMap<String,Object>();
			_sessionTable.put(sessionId, sessionStore);

			activate(sessionStore);

			// need to put the empty command in so the session gets written when
			// the story is done.
			put("", new UserZoneCommand());
		}
	}

	/**
	 * True once autoActivate has bound a session to this thread, until deactivate clears it.
	 */
	public synchronized boolean isAvailable() {
		return threadLocalSessionId.get() != null;
	}

	/**
	 * Throws IllegalStateException when no session is bound. Otherwise returns the live table
	 * entry, which is null if invalidate removed the session during this request.
	 */
	public Map<String, Object> get_map() {

		String sessionId = threadLocalSessionId.get();
		Map<String, Object> sessionMap = null;
		if (sessionId == null) {
			IllegalStateException ise = new IllegalStateException(
					"get_map called without setting sessionId");
			throw ise;
		} else {
			sessionMap = _sessionTable.get(sessionId);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("session: " + sessionId + ", map=" + sessionMap);
			}
		}

		return sessionMap;
	}

	/**
	 * Replaces the bound session's entry, so get_map then returns this map itself.
	 */
	public void set_map(Map<String, Object> map) {
		String sessionId = threadLocalSessionId.get();
		if (sessionId == null) {
			IllegalStateException ise = new IllegalStateException(
					"set_map called without setting sessionId");
			throw ise;
		} else {
			_sessionTable.put(sessionId, map);
			if (logger.isLoggable(Level.FINE)) {
				logger.fine("session: " + sessionId + ", map=" + map);
			}
		}
	}
	
	/**
	 * Deep-copies through an in-memory serialization round trip, so every value must be
	 * serializable. Transient fields, such as a PUserZoneCommand's handler, come back null. Any
	 * failure is rethrown as RuntimeException.
	 */
	protected synchronized Map<String,Object> copyMap(Map<String, Object> origMap) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Map<String,Object> deepCopy = null;
		
		try {
			ObjectOutputStream oos = new ObjectOutputStream(baos);
	
			oos.writeObject(origMap);
			oos.flush();
	
			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
	
			ObjectInputStream ois = new ObjectInputStream(bais);
	
			deepCopy = (Map<String, Object>) ois.readObject();
		} catch (Exception e) {
			throw new RuntimeException("Failed to copy datastore", e);
		}

		return deepCopy;
	}

	@Override
	public void delete(String path) {
		super.delete(path);
		// Marks dirty only when a session is bound.
		if (isAvailable()) 
			threadLocalIsDirty.set(true);
	}

	@Override
	public <T, V> T put (String path, V value) {

		// A null value fails both tests and is rejected with an empty detail.
		if (!(value instanceof Serializable) && !(value instanceof Command)) {
			throw new IllegalArgumentException(
					getName()
					+ " zone can store only Serializable objects: "
					+ (value == null ? "" : value + " :: " + value.getClass()));
		}

		// Set before the put, so the flag is raised even if super.put throws.
		threadLocalIsDirty.set(true);
		return super.put(path, value);
	}

	/**
	 * Clears the thread-locals so a reused thread starts with no session; the session map stays in
	 * the table, and the result is always null.
	 */
	public synchronized Map<String, Object> deactivate(
			ZoneHandler.DataSettlement request) {
		threadLocalIsDirty.set(false);
		threadLocalSessionId.remove();
		return null;
	}

	/**
	 * Removes only the in-memory map; the thread keeps its id, so get_map returns null until
	 * deactivate.
	 */
	public void invalidate() {
		String sessionId = threadLocalSessionId.get();

		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "invalidateSession",
					"invalidating session for sesion id " + sessionId);
		}

		if (sessionId != null) {
			_sessionTable.remove(sessionId);
		}

	}

	/**
	 * Tries to find the Zero session cookie.
	 * 
	 * Returns null if there is none, and throws a RuntimeException if the
	 * request contains multiple cookies named zsessionid.
	 */
	public static String getSessionId() {
		
		List<Cookie> cookies = (List<Cookie>)GlobalContext.zget("/request/cookies/in#" + SESSION_COOKIE_NAME);
		
		if (cookies == null) {
			return null;
		}
		else if (cookies.size() > 1) {
			StringBuffer sb = new StringBuffer();
			for(int i = 0; i < cookies.size(); i++) 
				sb.append(i + " <" + cookies.get(i).getValue() + ">");
			throw new RuntimeException("Multiple Cookies Found: " + sb.toString());
		}
					
		String sessionId = cookies.get(0).getValue();
		// session ids are used as file names in the persisted zone store,
		// so anything that is not a plain file name is ignored
		if (sessionId != null && (sessionId.isEmpty() || sessionId.equals(".") || sessionId.equals("..")
				|| sessionId.indexOf('/') >= 0 || sessionId.indexOf('\\') >= 0)) {
			return null;
		}
		return sessionId;
	}

	/**
	 * Instance field, so each handler has its own id generator.
	 */
	protected SessionIdCreator idCreator = new SessionIdCreator();
	/**
	 * Appends "." and the route id when /config/apacheRouteID is set; for example, id abc with
	 * route r1 gives abc.r1. A single cookie is posted with path "/" for an empty context root. A
	 * missing contextRoot throws NullPointerException.
	 */
	public synchronized String setSessionId() {

		String sessionId = idCreator.getSessionID();
		String routeID = (String) GlobalContext.zget("/config/apacheRouteID");
		if (routeID != null) {
			sessionId += "." + routeID;
		}

		Cookie cookie = new Cookie(SESSION_COOKIE_NAME, sessionId);

		String contextRoot = (String) GlobalContext.zget("/config/contextRoot");
		String path = contextRoot.equals("") ? "/" : contextRoot;
		cookie.setPath(path);

		ArrayList<Cookie> list = new ArrayList<Cookie>();
		list.add(cookie);

		GlobalContext.zpost("/request/cookies/out", list);

		return sessionId;
	}
}
