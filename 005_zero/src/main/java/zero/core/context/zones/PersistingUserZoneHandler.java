/*
 * Keeps each user session's map in the shared session table while in use, and persists it as a
 * serialized file named by the session id inside the zone store directory. When an id arrives that
 * the table lacks, autoActivate reads that file, which loadExternal then deletes. autoActivate
 * binds the id to the thread, activates the map and puts a PUserZoneCommand under "" so posts can
 * save, invalidate, lock or unlock the session. Per-session ReentrantLocks sit in a static table
 * keyed like the session table. A daemon timer deletes old session files, and saveAll empties the
 * table to disk.
 */
package zero.core.context.zones;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.types.commands.PUserZoneCommand;
import zero.core.context.zones.support.Util;
import zero.core.events.EventEngine;
import zero.core.events.TrueCondition;
import zero.core.handlers.GenericHandler;
import zero.core.logging.LogHelper;

@SuppressWarnings("unchecked")
public class PersistingUserZoneHandler extends UserZoneHandler implements Serializable{

	private static final long serialVersionUID = 6666126772882522637L;

	public static final String zoneStoreKey = "/config/userzonePersistRoot";
	private final static String CLASS_NAME = PersistingUserZoneHandler.class
	.getCanonicalName();

	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.handlers.messages");

	/**
	 * Session map key holding the last access time in epoch milliseconds; saveAll unboxes it
	 * without a null check, so every map in the table needs it.
	 */
	public static final String LAST_USED = "LAST_USED";

	protected static final int buffSize = 4096;

	public PersistingUserZoneHandler() {
		super();
		_persist = true;
	}

	/**
	 * Resolves the directory on first call and caches it in the static _zoneStore, so all
	 * instances share the directory found first.
	 */
	public synchronized File getZoneStore() {
		if(_zoneStore == null) {
			_zoneStore = Util.getZoneDir("/user", CLASS_NAME);
		}

		return _zoneStore;
	}

	/**
	 * PUT is the default, so a new session is created when none exists.
	 */
	public void autoActivate() {
		autoActivate(Operation.PUT);
	}


	/**
	 * Looks up the cookie's id first in the in-memory table, then in its file; a file hit moves
	 * the map into the table with a fresh lock. If neither has it, the id is dropped and, unless
	 * the operation is DELETE, LIST or GET, a new id, cookie, map and lock are created. Whenever a
	 * session ends up active, the id is put under the cookie name last.
	 */
	public synchronized void autoActivate(Operation operation) {

		String sessionId = getSessionId();
		Map<String, Object> sessionStore = null;

		if (sessionId != null) {

			if (logger.isLoggable(Level.FINER)) {

				LogHelper.log(logger, Level.FINER, CLASS_NAME, "autoActivate",
				"session id was " + sessionId);

			}

			// recover the session from file or create new session id;

			sessionStore = _sessionTable.get(sessionId);

			// Not in memory, so try the file written earlier by save or saveAll.
			if (sessionStore == null) {
				// didn't exist. load it from file.
				sessionStore = loadExternal(sessionId);
				// if it didn't exist, a new session id is generated below
				if (sessionStore == null) {
					if (logger.isLoggable(Level.FINER)) {

						LogHelper.log(logger, Level.FINER, CLASS_NAME,
								"autoActivate",
								"no session store found for sessionId "
								+ sessionId + ", a new session id will be issued");

					}
					// Clearing the id sends control to the new-session branch below rather than
					// keeping a client-supplied id that has no stored data.
					sessionId = null;
				} else {
					if (logger.isLoggable(Level.FINER)) {

						LogHelper.log(logger, Level.FINER, CLASS_NAME,
								"autoActivate",
								"Loaded session store from sessionId "
								+ sessionId);
					}
					_sessionTable.put(sessionId, sessionStore);
					// Each session restored into the table gets a new lock so getSessionLock can
					// find it.
					_lockTable.put(sessionId, new ReentrantLock());
				}
			}
		}

		if (sessionId != null) {

			threadLocalSessionId.set(sessionId);

			// The map must be active before the get below reads it. Written files never hold the
			// "" command because save and saveAll strip it, so a loaded session gets a new
			// PUserZoneCommand bound to this handler.
			activate(sessionStore);
			// We must always load the stored session in a "get" call
			if (get("") == Context.NO_VALUE) put("", new PUserZoneCommand(this));
			// Refreshes the idle clock on each activation; saveAll measures expiry against it.
			sessionStore.put(LAST_USED, System.currentTimeMillis());
		}
		else {


			// get will return immediately if no session id found
			// i.e., "" is not saved yet and we could be posting the first value,
			// and don't want to setup the session if we don't have to
			if(operation.equals(Operation.DELETE) ||
					operation.equals(Operation.LIST) ||
					operation.equals(Operation.GET)) return;
			// setSessionId also posts the new cookie to the outgoing response cookies.
			sessionId = setSessionId();
			threadLocalSessionId.set(sessionId);

			if (logger.isLoggable(Level.FINER)) {

				LogHelper.log(logger, Level.FINER, CLASS_NAME, "autoActivate",
				"created new session id " + sessionId);

			}
			sessionStore = new ConcurrentHashMap<String,Object>();
			// Set before the map enters the table, since saveAll unboxes LAST_USED without
			// checking for null.
			sessionStore.put(LAST_USED, System.currentTimeMillis());
			_sessionTable.put(sessionId, sessionStore);
			_lockTable.put(sessionId, new ReentrantLock());
			activate(sessionStore);
			// need to put the empty command in so the session gets written when the story is done.
			put("", new PUserZoneCommand(this));
		}

		// This put goes through UserZoneHandler.put, which raises the dirty flag, so a later save
		// of this request writes the file.
		put(SESSION_COOKIE_NAME, sessionId);

	}

	/**
	 * Returns the lock of the session bound to the current thread, or null when none is bound or
	 * invalidateSession removed its lock.
	 */
	public static ReentrantLock getSessionLock() {

		ReentrantLock lock = null;
		String sessionID = threadLocalSessionId.get();

		if (sessionID != null) {
			lock = _lockTable.get(sessionID);
		}

		return lock;
	}

	public void lock() {

		ReentrantLock lock = getSessionLock();

		if (lock != null) {
			lock.lock();
		}
	}

	public void unlock() {
		ReentrantLock lock = getSessionLock();

		// The ownership check keeps unlock from throwing IllegalMonitorStateException when this
		// thread does not hold the lock; each call releases one hold.
		if (lock != null && lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}

	public ReentrantLock getSessionLock(String sessionID) {
		return _lockTable.get(sessionID);
	}


	/**
	 * Reads the serialized map from the session's file, then deletes the file, so the session
	 * afterward lives only in memory until written again. Any failure, including a missing file,
	 * is logged at FINE and returns null, which autoActivate treats as an unknown session.
	 */
	protected Map<String, Object> loadExternal(String sessionId) {

		Map<String, Object> sStore = null;

		try {

			File sessionFile = new File(getZoneStore(),sessionId);

			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sessionFile));

			sStore = (Map<String, Object>) ois.readObject();

			ois.close();

			if (!sessionFile.delete()) {
				if ( logger.isLoggable(Level.INFO))
					logger.info("Unable to delete: " + sessionFile);
			}

		}
		catch (Throwable e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper
				.log(logger, Level.FINE, CLASS_NAME, "loadExternal",
						"UNABLE_TO_LOAD_ZONE", getName() + ":" + sessionId, e);
			}

		}

		return sStore;
	}

	@SuppressWarnings("unused")
	protected static Map<String, ReentrantLock> _lockTable = Collections.synchronizedMap(new HashMap<String, ReentrantLock>());
	public static final String GC = "GC";

	protected static File _zoneStore = null;
	/**
	 * Created on the first registerEventHandlers call; a daemon thread, so it does not keep the
	 * JVM running.
	 */
	protected Timer timer;

	/**
	 * Removes every entry from the session table and writes each one to its file only if its idle
	 * time in whole seconds does not exceed the timeout. Example: timeout 1800 and LAST_USED
	 * 1,900,000 ms ago give idleTime 1900, so that session is dropped unwritten. A failed write is
	 * logged and the entry stays removed.
	 */
	public synchronized void saveAll() {

		// The configured value is in seconds, the same unit as idleTime.
		long userZoneIdleTimeout = (Long)GlobalContext.zget("/config/userZone/idleTimeout");
		long currentTime = System.currentTimeMillis();
		Set<String> keys = _sessionTable.keySet();

		int cnt = 0;

		for (String key : keys) {

			File sessionFile =  new File(getZoneStore(),key);
			// Removing during iteration works because the table is a ConcurrentHashMap, whose key
			// set view is weakly consistent.
			Map<String, Object> map = _sessionTable.remove(key);
			long lastused = (Long)map.get(LAST_USED);
			long idleTime = (currentTime - lastused) / 1000;

			// before we write the zone out, do some idle session checking.
			if (idleTime > userZoneIdleTimeout) {

				if (logger.isLoggable(Level.FINE))
					logger.fine("session expired " + key+ ">> "+  userZoneIdleTimeout+"  > ((" + currentTime +" - " +lastused+")/1000.0)");

			}
			else {

				try{
					// The command is dropped so the file holds only data; autoActivate adds a new
					// one after loading.
					map.remove("");

					ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sessionFile));

					oos.writeObject(map);

					oos.close();
					cnt++;

					if (logger.isLoggable(Level.FINE))
						logger.fine("Wrote " + sessionFile.getAbsolutePath());

				}
				catch (Throwable e) {
					if (logger.isLoggable(Level.WARNING)) {
						LogHelper
						.log(logger, Level.WARNING, CLASS_NAME, "storeExternal",
								"UNABLE_TO_STORE_ZONE", "User " + key, e);
					}


				}
			}
		}

		if (logger.isLoggable(Level.FINE))
			logger.fine("Wrote " + cnt + " sessionFiles sucessfully");
	}

	/**
	 * Writes the current thread's session if one is bound; posting true to the save path of
	 * PUserZoneCommand leads here.
	 */
	public void save() {
		String sessionId = threadLocalSessionId.get();
		if(sessionId != null) storeExternal(sessionId);
	}

	/**
	 * Writes only if this thread changed the zone since activation, clearing the flag first. The
	 * "" command is removed from the live map in the table, not from a copy, before that map is
	 * serialized.
	 */
	protected synchronized void storeExternal(String sessionID) {
		if (threadLocalIsDirty.get()) {
			if (logger.isLoggable(Level.FINER))
				logger
				.fine("threadlocal copy of session is dirty - copying back");
			Map<String, Object> map = get_map();
			threadLocalIsDirty.remove();
			try {
				Object ob = map.remove("");
				if (ob!= null && logger.isLoggable(Level.FINE)) {
					logger.fine("Removed " + ob + " from "+ map);
				}
				File sessionFile = new File(getZoneStore(),sessionID);
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sessionFile));

				oos.writeObject(map);

				oos.close();

				if (logger.isLoggable(Level.FINE))
					logger.fine("Wrote " + sessionFile.getAbsolutePath());
			}
			catch (Exception e) {
				if (logger.isLoggable(Level.WARNING)) {
					LogHelper
					.log(logger, Level.WARNING, CLASS_NAME, "storeExternal",
							"UNABLE_TO_STORE_ZONE", "User " + sessionID, e);
				}
			}
		}
		else {
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Not Dirty, not saving");
			}
		}

	}

	/**
	 * Drops the session and its lock from memory; with delete true it also removes the file,
	 * falling back to deleteOnExit when deletion fails. A null id does nothing.
	 */
	public void invalidateSession(String sessionId, boolean delete) {

		if (logger.isLoggable(Level.FINER)) {
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "invalidateSession",
					"invalidating session for sesion id " + sessionId);
		}

		if (sessionId != null) {

			_sessionTable.remove(sessionId);
			_lockTable.remove(sessionId);

			if (delete) {
				File sessionFile;
				sessionFile = new File(getZoneStore(), sessionId);
				if (!sessionFile.delete()) {
					sessionFile.deleteOnExit();
				} else {
					if (logger.isLoggable(Level.FINER)) {
						LogHelper.log(logger, Level.FINER, CLASS_NAME,
								"invalidateSession", "delete succeeded = "
								+ sessionFile.exists());
					}
				}
			}

		}

	}

	@Override
	public void invalidate() {
		// Always deletes the session file as well, unlike the base class, which only clears the
		// table entry.
		invalidateSession(threadLocalSessionId.get(), true);
	}

	/**
	 * Registers a networkStop handler whose instance data holds the zone name without its first
	 * character and saveAll as the operation. It then schedules gcTask after 10 seconds and every
	 * 60 seconds. Scheduling the same TimerTask twice throws IllegalStateException, so this runs
	 * once per instance.
	 */
	protected synchronized void registerEventHandlers() {
		ArrayList<String> operations = new ArrayList<String>();
		operations.add("saveAll");
		Map<String, Object> instanceData = new HashMap<String, Object>();
		instanceData.put("zoneName", getName().substring(1));
		instanceData.put("operation", operations);
		EventEngine.register("networkStop", new TrueCondition(),
				PersistingUserZoneEventHandler.CLASS_NAME + ".class", instanceData);

		if (timer == null) {
			// create daemon timer thread
			timer = new Timer("Session Monitor", true);
		}

		timer.schedule(gcTask, 10000, 1000 * 60);
	}

	/**
	 * Registered with the event engine by class name; each event method delegates to the inherited
	 * defaultOnEvent.
	 */
	public static class PersistingUserZoneEventHandler extends GenericHandler {

		public final static String CLASS_NAME = PersistingUserZoneHandler.class
		.getCanonicalName()
		+ "$PersistingUserZoneEventHandler";

		public static String[] supportedEvents = { "networkStop" };

		@SuppressWarnings("unused")
		public void onRecycle() {
			defaultOnEvent();
		}

		@SuppressWarnings("unused")
		public void onRequestEnd() {
			defaultOnEvent();
		}

		@SuppressWarnings("unused")
		public void onNetworkStop() {
			// Delegates only when the configured exit code is 99; a missing exit code skips it.
			Integer ec = (Integer) GlobalContext.zget("/config/exitCode");
			if (ec != null && ec.intValue() == 99) {
				defaultOnEvent();
			}
		}

	}

	/**
	 * Any exception from garbageCollect cancels this task, and a cancelled TimerTask never runs
	 * again.
	 */
	protected TimerTask gcTask = new TimerTask() {
		@Override
		public void run() {
			try {
				garbageCollect();
			} catch (Exception ex) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper
							.log(logger,
									Level.FINE,
									CLASS_NAME,
									"TimerTask.run",
									"Exception occurred on garbageCollect: Cancelling garbage collection task"
											+ ex, ex);
				}
				this.cancel();
			}
		}
	};

	/**
	 * Deletes store files of sessions not in the table whose last-modified age exceeds the idle
	 * timeout. Example: timeout 1800 s and a file modified 2,000,000 ms ago give idleTime 2000, so
	 * it is deleted; at 1,000,000 ms it logs 800 s remaining.
	 */
	public void garbageCollect() {

		long userZoneIdleTimeout = (Long)GlobalContext.zget("/config/userZone/idleTimeout");
		long currentTime = System.currentTimeMillis();

		File zs = getZoneStore();
		int cnt = 0;

		if (zs.exists() && zs.isDirectory()) {
			String[] sessions = zs.list();
			for(String session : sessions) {
				if (!_sessionTable.containsKey(session)) {
					File sessionFile =  new File(zs,session);
					// Age comes from the file's last-modified time, compared in seconds against
					// the same timeout in seconds as saveAll.
					long idleTime = (currentTime - sessionFile.lastModified()) / 1000;
					if (idleTime > userZoneIdleTimeout) {
						if (sessionFile.delete()) {
							cnt++;
							if (logger.isLoggable(Level.FINE))
								logger.fine("session removed " + session);
						}
					}
					else {
						if (logger.isLoggable(Level.FINE))
							logger.fine("session: " + session + " will be removed in " + (userZoneIdleTimeout - idleTime) + " s");	
					}
				}
			}
		}

		if (logger.isLoggable(Level.FINE))
			logger.fine("Removed sessions: " + cnt);	
	}
}
