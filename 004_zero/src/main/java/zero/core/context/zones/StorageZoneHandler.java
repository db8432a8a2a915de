package zero.core.context.zones;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;
import zero.core.context.zones.support.JsonEncoder;
import zero.core.context.zones.support.UnSupportedDataTypeException;
import zero.core.context.zones.support.Util;
import zero.core.events.EventEngine;
import zero.core.events.TrueCondition;
import zero.core.handlers.GenericHandler;
import zero.core.logging.LogHelper;
import zero.json.Json;

/**
 * Zone handler for /storage. Each value is kept as one JSON file under the zone store and cached
 * in the zone map as a StorageWrapper; the cache is written out and unloaded at the end of each
 * request.
 */
public class StorageZoneHandler extends DefaultZoneHandlerImpl {

	private static HashMap<String, Object> zoneMap = new HashMap<String, Object>();
	static {
		zoneMap.put("zone", "/storage");
		zoneMap.put("persist", "true");
		zoneMap.put("serializable", "true");

		// add the event that triggers persistence
		ArrayList<String> persistOnEvents = new ArrayList<String>();
		// The zone is persisted when requestEnd fires; the same event name is what
		// registerEventHandlers wires to storeExternal.
		persistOnEvents.add("requestEnd");
		zoneMap.put("persistOnEvents", persistOnEvents);

	}

	/**
	 * Cache entry for one path. val holds NULL_OBJECT for a stored null and null for no value;
	 * lastRead is the file modification time last read or written; refcnt counts the threads that
	 * currently hold the key.
	 */
	public static class StorageWrapper {
		public Object val;
		public long lastRead;
		public AtomicInteger refcnt = new AtomicInteger();

		@Override
		public String toString() {
			return refcnt + "/" + lastRead + ", " + val;
		}
	}

	/**
	 * Keeps track, per thread, of the keys referenced in this zone. A key is counted
	 * once per thread in the reference counter of its StorageWrapper.
	 */
	public class GCRef {
		/**
		 * Each thread gets its own list, so a key counts at most once per thread however often it
		 * is read or written.
		 */
		protected ThreadLocal<List<String>> affectedKeys = new ThreadLocal<List<String>>() {

			@Override
			protected List<String> initialValue() {
				return new ArrayList<String>();
			}

		};

		public int addRef(StorageWrapper se, String path) {
			int val = 0;
			// A repeated access from the same thread leaves the count unchanged: two puts on one
			// thread still give refcnt 1.
			if (affectedKeys.get().contains(path)) {
				val = se.refcnt.intValue();
			} else {
				val = se.refcnt.incrementAndGet();
				affectedKeys.get().add(path);
				if (logger.isLoggable(Level.FINER)) {
					logger.fine("Added reference to " + path + "=" + se);
				}
			}
			return val;
		}

		public int releaseRef(StorageWrapper se, String path) {
			int val = 0;
			// A release is only valid for a key this thread added, and never takes the count below
			// zero.
			if (se.refcnt.intValue() == 0 || !affectedKeys.get().contains(path)) {
				throw new IllegalStateException("trying to release a reference to unknown: <" + path + ">");
			} else {
				val = se.refcnt.decrementAndGet();
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.fine("Removed reference to " + path + "=" + se);
			}
			return val;
		}
	}

	/**
	 * Values of these immutable classes are not reference-counted when read, since the caller
	 * cannot change them in place; any other class, null excluded, counts as mutable.
	 */
	public boolean isMutable(Object ob) {
		boolean mutable = false;
		if (ob != null) {
			Class cls = ob.getClass();
			mutable = cls != String.class && cls != Integer.class && cls != Long.class && cls != Short.class
			    && cls != Float.class && cls != Double.class && cls != BigInteger.class && cls != BigDecimal.class;
		}
		return mutable;
	}

	@Override
	public <T> T get(String path) {
		T result = null;
		StorageWrapper se = null;
		// The empty path is the zone root, which has no file of its own.
		if (path.equals("")) {
			// the root path is taken from the map directly, not from the store
			se = (StorageWrapper) get_map().get(path);
		} else {
			se = this.getExternal(path);
		}

		if (se != null) {
			// A stored null comes back as null, while a missing or unloaded entry comes back as
			// Context.NO_VALUE.
			if (se.val == NULL_OBJECT) {
				result = null;
			} else if (se.val != null) {
				result = (T) se.val;
			} else {
				result = (T) Context.NO_VALUE;
			}
		} else {
			result = (T) Context.NO_VALUE;
		}
		return result;
	}

	@Override
	public synchronized <T, V> T put(String path, V val) {
		// A null value is allowed even in a serializable zone; it is cached as NULL_OBJECT.
		if (_serializable && val != null && !(val instanceof Serializable)) {
			throw new IllegalArgumentException(getName() + " zone can store only Serializable objects: " + val + " :: " + (val.getClass()));
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.fine("putting: " + path + "=" + val);
		}
		T result = null;
		StorageWrapper se = (StorageWrapper) get_map().get(path);
		if (se == null) { // not in the map
			se = new StorageWrapper();
			// The map had no entry here, so this returns null; an existing entry also leaves the
			// result null.
			result = (T) get_map().put(path, se);
		}

		if (val != null) {
			se.val = val;
		} else {
			se.val = NULL_OBJECT;
		}
		setDirty(true);

		// Every put registers the key for this thread so that storeExternal writes it out at the
		// end of the request.
		refCounter.addRef(se, path);
		if (logger.isLoggable(Level.FINE)) {
			logger.fine(path + "=" + se);
		}
		return result;
	}

	@Override
	public List<String> list(String path) {
		List<String> keys = new ArrayList<String>();

		File listRoot = new File(getZoneStore(), path);
		// include the path itself when it is stored as an object
		File current = new File(listRoot.getParentFile(), listRoot.getName() + ".json");
		if (current.exists()) {
			keys.add(getName() + URIParser.SEPARATOR + path);
		}

		listd(listRoot, path, keys);

		List<String> map_keys = new ArrayList<String>();
		map_keys.addAll(get_map().keySet());
		// Cached entries not yet written to disk are listed too, without repeating those already
		// found on disk.
		for (String key : map_keys) {
			String nkey = getName() + URIParser.SEPARATOR + key;
			boolean underPath = "".equals(path) || key.equals(path) || key.startsWith(path + URIParser.SEPARATOR);
			if (underPath && !keys.contains(nkey) && !key.equals("")) {
				keys.add(nkey);
			}
		}
		return keys;
	}

	/**
	 * Adds the paths of all stored objects below the directory to the list.
	 * 
	 * @param path The path string for this directory
	 */
	private void listd(File d, String path, List<String> list) {
		File[] files = d.listFiles();
		if (files == null) {
			return;
		}
		// At the zone root the names get no prefix, so "x.json" gives "x" and not "/x".
		String prefix = "".equals(path) ? "" : path + URIParser.SEPARATOR;
		for (File f : files) {
			if (f.isDirectory()) {
				listd(f, prefix + f.getName(), list);
			} else {
				if (f.getName().endsWith(".json")) {
					// The ".json" suffix is stripped: "item.json" gives "item".
					int end = f.getName().length() - ".json".length();
					list.add(getName() + URIParser.SEPARATOR + prefix + f.getName().substring(0, end));
				}
			}
		}
	}

	@Override
	public synchronized void delete(String path) {
		StorageWrapper se = (StorageWrapper) get_map().remove(path);
		// The reference is released only when this thread took it, so releaseRef does not throw
		// for keys held only by other threads.
		if (refCounter.affectedKeys.get().contains(path)) {
			if (se != null) {
				refCounter.releaseRef(se, path);
			}
			refCounter.affectedKeys.get().remove(path);
		}
		File f = new File(getZoneStore(), path + ".json");
		if (!f.exists()) {
			return;
		}
		if (!f.delete()) {
			// A collection can release file handles still held by streams that were never closed,
			// which may allow the second delete to succeed.
			System.gc();
			// try again after a collection
			if (!f.delete()) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "Unable to delete {0}", f);
			}
		}

		File d = f.getParentFile();
		boolean isDone = false;
		// remove parent directories that have become empty

		while (!d.equals(getZoneStore()) && !isDone) {
			if (d.listFiles().length == 0) {
				d.delete();
				d = d.getParentFile();
			} else {
				isDone = true;
			}
		}

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("Deleted: " + path + " :" + se);
		}
	}

	/**
	 * Writes the value to the store as JSON and returns the previously cached value.
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T, V> T putExternal(String path, V value) {
		StorageWrapper se = (StorageWrapper) get_map().get(path);
		// This needs a cached entry for the path; storeExternal only calls it for keys it has just
		// found in the map.
		T oldValue = (T) se.val;
		File f = new File(getZoneStore(), path + ".json");

		if (!f.getParentFile().exists()) {
			if (!f.getParentFile().mkdirs()) {
				throw new RuntimeException("Failed to create file with name " + path + " in storage area:  "
				    + getZoneStore().getAbsolutePath());
			}
		}
		boolean done = false;
		OutputStreamWriter writer = null;

		try {
			// NULL_OBJECT is only a cache marker, so it is written as a JSON null.
			if (value == NULL_OBJECT) { // avoid storing the null
				// object marker
				value = null;
			}
			// The value is encoded before the file is opened, so a value that cannot be stored
			// leaves the stored one as it was.
			StringWriter json = new StringWriter();
			JsonEncoder.encode(value, json);
			writer = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			writer.write(json.toString());
			done = true;
			if (logger.isLoggable(Level.FINER)) {
				logger.fine("wrote: " + path + "=" + se);
			}
		} catch (UnSupportedDataTypeException e) {
			if (logger.isLoggable(Level.SEVERE)) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "putExternal", "UNSUPPORTED_SERIALIZATION_DATA",
				    new Object[] { "Storage", path, e.getOffender().getClass(), e.getOffender() });
			}
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (IntrospectionException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (!done && writer != null) {
					// A failed write removes the file, which may have been left partly written, so
					// that it is not read back later.
					f.delete();
				} else {
					// need to reset the last read upon successful persistence to avoid reloading
					if (se != null) {
						// Setting lastRead to the file's own time stops getExternal from seeing
						// the file as newer and reading back what was just written.
						se.lastRead = f.lastModified();
					}
				}
			} catch (IOException e) {
				if (logger.isLoggable(Level.FINER)) {
					logger.throwing(CLASS_NAME, "putExternal", e);
				}
			}
		}
		return oldValue;
	}

	/**
	 * Returns the cached wrapper for the path, reading the stored JSON file when it is
	 * newer than the cached value and no reference to the value is held.
	 * 
	 * @param path The path to the object to retrieve
	 * @return the wrapper, or null if the object is not stored or could not be read.
	 */
	public synchronized StorageWrapper getExternal(String path) {
		// to discern between no entry and an entry associated to null, let's cache
		// nulls as well
		StorageWrapper se = (StorageWrapper) get_map().get(path);
		// A placeholder entry is created so the file can be read into it; it is removed again
		// below if there is no file or the read fails.
		if (se == null) {
			se = new StorageWrapper();
			get_map().put(path, se);
		}
		Object value = se.val;

		// While any thread holds a reference, the cached value is returned as it is and never
		// replaced from disk, so changes made in memory are kept.
		if (se.refcnt.intValue() == 0) {
			// there is not a current reference to the old cached value
			File f = new File(getZoneStore(), path + ".json");
			if (f.exists()) {
				long lm = f.lastModified();
				// The file is only read when it changed after the cached value was last read or
				// written.
				if (lm > se.lastRead) {
					boolean success = false;
					InputStreamReader reader = null;

					try {
						reader = new InputStreamReader(new FileInputStream(f), "UTF-8");
						value = Json.decode(reader);
						if (value == null) {
							// cache nulls with the null object marker
							value = NULL_OBJECT;
						}
						se.val = value;
						se.lastRead = lm;
						success = true;
						if (logger.isLoggable(Level.FINER)) {
							logger.fine("Read: " + path + "=" + se);
						}
					} catch (FileNotFoundException x) {
					} catch (IOException x) {
						throw new RuntimeException(x);
					} finally {
						if (!success) {
							// A failed read drops the entry, so the caller sees no value and the
							// next access tries the file again.
							se = null;
							get_map().remove(path);
							if (logger.isLoggable(Level.FINER)) {
								logger.fine("Removed due to exception: " + path);
							}
						}
						try {
							if (reader != null) {
								reader.close();
							}
						} catch (IOException e) {
							if (logger.isLoggable(Level.FINER)) {
								logger.throwing(CLASS_NAME, "putExternal", e);
							}
						}
					}

				} else { // cached value is current
					if (logger.isLoggable(Level.FINER)) {
						logger.fine("Found: " + path + "=" + se);
					}
				}
			} else { // file not found
				if (logger.isLoggable(Level.FINER) && se.val != null) {
					logger.fine("Removing " + path + "=" + se);
				}
				se = null;
				value = null;
				get_map().remove(path);
			}
		}
		// Only mutable values are counted, because only those can be changed in place and need
		// writing out at request end.
		if (se != null && isMutable(se.val)) {
			refCounter.addRef(se, path);
		}
		return se;
	}

	private static final String CLASS_NAME = StorageZoneHandler.class.getCanonicalName();
	private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	@Override
	protected synchronized void registerEventHandlers() {
		ArrayList<String> operations = new ArrayList<String>();
		operations.add("storeExternal");
		operations.add("unlock");

		for (String eventName : StorageZoneEventHandler.supportedEvents) {

			Map<String, Object> instanceData = new HashMap<String, Object>();
			// The first character of the zone name, the leading separator, is dropped, so
			// "/storage" is passed as "storage".
			instanceData.put("zoneName", getName().substring(1));
			instanceData.put("operation", operations);
			EventEngine.register(eventName, new TrueCondition(), StorageZoneEventHandler.CLASS_NAME + ".class", instanceData);
		}
	}

	@Override
	public synchronized void loadExternal() {
		// nothing is loaded up front; the data is loaded lazily the first time it is requested
	}

	/**
	 * Writes out the keys referenced in the current thread that have no other
	 * references and unloads them, then clears the thread's list of keys.
	 */
	@Override
	public synchronized void storeExternal() {

		if (logger.isLoggable(Level.FINE)) {
			logger.fine("affected keys: " + refCounter.affectedKeys.get().size());
		}
		// The list holds only the keys this thread referenced during the request.
		for (String key : refCounter.affectedKeys.get()) {
			if (key.equals("")) {
				continue;
			}
			StorageWrapper se = (StorageWrapper) get_map().get(key);
			if (se == null) {
				// it has been deleted
				if (logger.isLoggable(Level.FINEST)) {
					logger.finest(key + " has been deleted");
				}
				continue;
			}

			if (logger.isLoggable(Level.FINEST)) {
				logger.finest("key=<" + key + ">, value=<" + se.val + ">");
			}

			try {
				// A count of 1 means only this thread holds the key, so the value is written and
				// unloaded; otherwise the reference is only released and the last holder writes
				// it.
				if (se.refcnt.intValue() == 1) {
					// last reference: write out the changes and unload the key
					putExternal(key, se.val);

					refCounter.releaseRef(se, key);
					get_map().remove(key);
					if (logger.isLoggable(Level.FINEST)) {
						logger.finest("unloaded key=<" + key + ">");
					}
				} else {
					refCounter.releaseRef(se, key);
					if (logger.isLoggable(Level.FINE)) {
						logger.info("Skipping.. other refs: " + se.refcnt.intValue() + " path: " + key);
					}
				}
			} catch (Throwable t) {
				if (logger.isLoggable(Level.SEVERE)) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "storeExternal", "UNABLE_TO_STORE_ZONE", "Storage", t);
				}
			}
		}
		// Clearing the list keeps keys from leaking into the next request handled by the same
		// pooled thread.
		this.refCounter.affectedKeys.remove();
	}

	/**
	 * Event handler that runs the zone's registered operations on the supported events.
	 */
	public static class StorageZoneEventHandler extends GenericHandler {
		public static final String CLASS_NAME = StorageZoneHandler.class.getCanonicalName() + "$StorageZoneEventHandler";
		public static String[] supportedEvents = { "requestEnd" };

		/**
		 * Called on the request's end event
		 */
		public void onRequestEnd() {
			defaultOnEvent();
		}
	}

	/**
	 * Used to get the local on-disk persistent store, a directory of files that is
	 * created on first use.
	 * 
	 * @return see description
	 */
	@Override
	public synchronized File getZoneStore() {
		// The directory is resolved and created on first use only.
		if (_zoneStore == null) {
			_zoneStore = Util.getZoneDir(getName(), this.getClass().getCanonicalName());
			_zoneStore.mkdirs();
		}
		return _zoneStore;
	}

	protected GCRef refCounter = new GCRef();

	private static final long serialVersionUID = -2977566960619727541L;

	public StorageZoneHandler() {
		super(zoneMap);
	}
}
