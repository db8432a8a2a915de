/*
 * Keeps one zone's entries in a map where a stored null is replaced by the NULL_OBJECT sentinel,
 * so get can tell a stored null from a missing key, which yields Context.NO_VALUE. activate
 * installs a DefaultZoneCommandImpl under the empty key and marks the zone available. When
 * persistence is on, autoActivate merges the zone file into memory through loadExternal, and save
 * or deactivate writes it back through storeExternal. The file holds a version byte, then one
 * record per entry, each written by a fresh ObjectOutputStream and found again on reading by
 * scanning for the marker bytes. The dirty flag, set by put and loadExternal, decides whether
 * storeExternal writes anything.
 */
package zero.core.context.zones.support;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.types.commands.DefaultZoneCommandImpl;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.ZoneHandler;
import zero.core.logging.LogHelper;

/**
 * The base implementation for a ZoneHandler. The implementation is a
 * ConcurrentHashMap holding the data put inside the zone. By default the zone
 * is not persistent; when persistence is enabled the data is written to and
 * read from a zone store file through loadExternal and storeExternal.
 *
 * As the map is accessed by several threads there is a locking mechanism
 * offering synchronization on the zone.
 */
public class DefaultZoneHandlerImpl implements ZoneHandler, Cloneable {

    private static final long serialVersionUID = -2977566960619727541L;

    // For logging
    private static final String CLASS_NAME = DefaultZoneHandlerImpl.class
            .getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.kernel.messages");

    /**
     * Storage that is serialized
     */
    protected Map<String, Object> __map;

    /**
     * Store the zone name
     */
    protected String _zone;

    /**
     * Store the persistence
     */
    protected boolean _persist = false;

    /**
     * Flag to tell if values/keys must be serializable
     */
    protected boolean _serializable = false;

    /**
     * Nothing else in this class takes this lock, so get and put are not blocked by it; callers
     * that need exclusive access must pair lock() with unlock() themselves.
     */
    protected ReentrantLock _lock = new ReentrantLock();

    protected File _zoneStore = null;

    protected static final int buffSize = 4096;

    public synchronized File getZoneStore() {

        // The file is resolved once and cached: the zone's directory from Util, plus the zone name
        // followed by ".dat".
        if (_zoneStore == null) {
            File zoneRoot = Util.getZoneDir(getName(), getClass()
                    .getCanonicalName());
            _zoneStore = new File(zoneRoot, getName() + ".dat");
        }
        return _zoneStore;
    }

    /**
     * Holds the persistOnEvents list from the configuration; it stays null when that entry is
     * missing or is not a List.
     */
    protected List<String> events = null;

    /**
     * @param context the zone configuration (zone, persist, serializable,
     *                persistOnEvents)
     */
    public DefaultZoneHandlerImpl(Map<? extends Object, ? extends Object> context) {
        // "zone" must be present as a String, because the two-argument constructor calls
        // startsWith on it.
        this((String) context.get("zone"), new ConcurrentHashMap<String, Object>());
        // A missing or non-"true" value parses to false, so persistence and the Serializable check
        // stay off unless set explicitly.
        _persist = Boolean.parseBoolean((String) context.get("persist"));
        _serializable = Boolean.parseBoolean((String) context.get("serializable"));
        Object _events = context.get("persistOnEvents");
        // Only a List is accepted, and its elements are taken as Strings without being checked.
        if (_events != null && (_events instanceof List<?>)) {
            events = (List<String>) _events;
        } else if (logger.isLoggable(Level.FINE)) {
            logger.fine("Not processing persistOnEvents: " + _events);
        }
    }

    /**
     * Makes sure registerEventHandlers runs at most once per handler, even though activate can run
     * many times.
     */
    boolean registered = false;

    /**
     * DO NOTHING!
     */
    protected synchronized void registerEventHandlers() {

    }

    protected synchronized void _registerEventHandlers() {
        if (registered) {
            return;
        }
        registered = true;
        // register for the events
        registerEventHandlers();
    }

    public DefaultZoneHandlerImpl(String zone) {
        this(zone, null);
    }

    /**
     * Create a zone handler backed by the map given as parameter.
     *
     * @param zone the zone name.
     * @param map map content to add in to the zone
     */
    public DefaultZoneHandlerImpl(String zone, Map<String, Object> map) {
        // Zone names are kept absolute: "app" becomes "/app", while "/app" is left as it is.
        if (!zone.startsWith("/")) {
            zone = "/" + zone;
        }
        _zone = zone;
        if (map == null) {
            __map = new ConcurrentHashMap<String, Object>();
        } else {
            // The caller's map becomes the backing store without a copy, and its null values are
            // replaced in place by NULL_OBJECT.
            set_map(encodeNull(map));
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#getName()
     */
    @Override
    public String getName() {
        return _zone;
    }

    /**
     * Stands in for null values, because a ConcurrentHashMap cannot hold null.
     */
    protected static final Object NULL_OBJECT = GCNullObject.NULL_OBJECT;

    /*
     * (non-Javadoc)
     *
     * @see
     * zero.core.context.zones.ZoneHandler#get(java.lang.String)
     */
    @SuppressWarnings({"unchecked", "unchecked"})
    @Override
    public <T> T get(String name) {
        // Three outcomes are possible: a missing key gives Context.NO_VALUE, the sentinel gives
        // null, and anything else is returned as stored.
        T obj = (T) get_map().get(name);
        if (obj != null) {
            if (obj == NULL_OBJECT) {
                return null;
            }
            return obj;
        } else {
            return (T) Context.NO_VALUE;
        }
    }

    @Override
    public List<String> list(String path) {
        List<String> list = new ArrayList<String>();
        String pathPrefix = path;
        // The slash keeps sibling keys out: for path "a", the prefix is "a/", so "a" and "a/b"
        // match but "ab" does not; an empty path matches every key.
        if (pathPrefix.length() > 0) {
            pathPrefix += "/";
        }
        for (String key : get_map().keySet()) {
            if (key.equals(path) || key.startsWith(pathPrefix)) {
                // The empty key holds the zone command and is listed as the zone name itself;
                // other keys are appended to the zone name after URIParser.SEPARATOR.
                if (key.equals("")) {
                    list.add(_zone);
                } else {
                    list.add(_zone + URIParser.SEPARATOR + key);
                }
            }
        }
        return list;
    }

    /**
     * Returns the direct child of parent on the way to candidate, or null when candidate is not
     * longer than parent and prefixed by it; for example, parent "a" and candidate "a/b/c" give
     * "a/b", and parent "" and candidate "x/y" give "x".
     */
    String getChild(String parent, String candidate) {
        if (candidate.length() > parent.length() && candidate.startsWith(parent)) {
            int parentLength = parent.length();

            // adjust the parent start if the parent has more than a root
            // node slash
            if (parentLength > 0) {
                // Skips the slash that follows a non-empty parent, so the search starts at the
                // child's first character.
                parentLength += 1;
            }
            // get the path of the path which is necessarily a direct
            // node

            int index = candidate.indexOf('/', parentLength);
            if (index == -1) {
                return candidate;
            } else {
                return candidate.substring(0, index);
            }
        }
        return null;
    }

    /**
     * Null values are stored as NULL_OBJECT and are not checked for
     * serializability.
     *
     * @see zero.core.context.zones.ZoneHandler#put(java.lang.String, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T, V> T put(final String name, V value) {
        // The check runs only when the zone was configured as serializable.
        if (_serializable && value != null && !(value instanceof Serializable)) {
            throw new IllegalArgumentException(
                    getName()
                    + " zone can store only Serializable objects: "
                    + (value == null ? "" : value + " :: "
                    + value.getClass()));
        }

        Map<String, Object> map = get_map();
        T result = null;
        if (value != null) {
            // The previous value is returned as stored, so a replaced null comes back as
            // NULL_OBJECT, not null.
            result = (T) map.put(name, value);
        } else {
            result = (T) map.put(name, NULL_OBJECT);
        }

        // Every put marks the zone dirty, so the next storeExternal rewrites the file.
        setDirty(true);

        return result;

    }

    @Override
    public void delete(final String path) {
        // Only the exact key is removed; keys below it such as "path/x" stay, and the dirty flag
        // is not changed.
        get_map().remove(path);
    }

    /**
     * Set by activate and cleared by deactivate; it gates storeExternal and makes autoActivate a
     * no-op.
     */
    protected boolean available = false;

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#isAvailable()
     */
    @Override
    public boolean isAvailable() {
        return available;
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#activate()
     */
    @Override
    public void activate() {
        activate(new ConcurrentHashMap<String, Object>());
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#activate(java.util.Map)
     */
    @Override
    public synchronized void activate(Map<String, Object> map) {
        set_map(map);
        // The command entry is added only when it is absent, so reactivating an existing map keeps
        // its command.
        if (get("") == Context.NO_VALUE) {
            put("", new DefaultZoneCommandImpl(this));
        }
        _registerEventHandlers();
        available = true;
    }

    public void lock() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(getName() + " Acquiring lock for "
                    + Thread.currentThread());
        }
        // The lock is reentrant, so each lock() from a thread needs its own unlock().
        _lock.lock();

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(getName() + " Acquired lock for "
                    + Thread.currentThread());
        }
    }

    public void unlock() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(getName() + " Releasing lock for "
                    + Thread.currentThread());
        }
        // A call from a thread that does not hold the lock is only logged, not met with
        // IllegalMonitorStateException.
        if (_lock.isHeldByCurrentThread()) {
            _lock.unlock();
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(getName() + " Released lock for "
                        + Thread.currentThread());
            }
        } else {
            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(getName() + " lock not held by "
                        + Thread.currentThread());
            }
        }
    }

    protected boolean _dirty = false;
    /**
     * Written as the first byte of the zone file; loadExternal rejects a file with any other first
     * byte.
     */
    public static final int version = 1;

    public boolean isDirty() {
        return _dirty;
    }

    public void setDirty(boolean dirty) {
        this._dirty = dirty;
    }

    public synchronized void loadExternal() {
        // The file's content goes into a new map, so nothing from disk is mixed into the live map
        // until the final swap.
        Map<String, Object> sStore = new ConcurrentHashMap<String, Object>();
        if (_persist) {

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(getName());
            }
            try {
                File zs = getZoneStore();
                if (zs.exists()) {
                    RFInputStream rf = new RFInputStream(zs);
                    rf.setMarker(marker);
                    // On a mismatch, the exception is caught below, the file is left in place and
                    // only the in-memory content survives.
                    int ver = rf.read();
                    if (ver != version) {
                        throw new RuntimeException("Unable to read version: "
                                + ver + ", current version:" + version);
                    }
                    GCEntry entry = null;
                    //add to the new map the previous content
                    while ((entry = getExternal(rf)) != null) {
                        // Records whose key could not be read are dropped; values read as null
                        // were already turned into NULL_OBJECT.
                        if (entry.getKey() != null && entry.getValue() != null) {
                            sStore.put(entry.getKey(), entry.getValue());
                        }
                    }
                    rf.close();
                    // The file is deleted once it has been read, so its content is not merged a
                    // second time; the next storeExternal creates it again.
                    if (!zs.delete()) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.info(getName() + " unable to delete");
                        }
                    } else {
                        if (logger.isLoggable(Level.FINEST)) {
                            logger.finest(getName() + " loaded " + sStore);
                        }
                    }
                } else if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(getName() + " Unable to find " + zs);
                }
            } catch (Throwable e) {
                if (logger.isLoggable(Level.WARNING)) {

                    LogHelper.log(logger, Level.WARNING, CLASS_NAME,"loadExternal", "UNABLE_TO_LOAD_ZONE", getName(), e);
                }
            }
        }
        //add current content to the store
        Map<String, Object> currentMap = get_map();
        // Memory wins over disk: if the file holds a=1 and memory holds a=2, the result holds a=2.
        if (currentMap != null && sStore != null) {
            sStore.putAll(currentMap);
        }
        // Marking the merged map dirty makes the next storeExternal write it back, since the file
        // was deleted.
        setDirty(true);
        set_map(sStore);
    }

    protected GCEntry getExternal(RFInputStream is) throws IOException {

        //The entry to generate
        GCEntry ret = null;
        //skip to the next marker
        is.nextMarker(true);
        String key = null;
        try {
            // nextMarker has rewound the stream to the start of the marker, so the
            // ObjectInputStream reads from there; if the end of the file comes first, it throws
            // EOFException and null is returned, which ends the loading loop.
            ObjectInputStream ois = new ObjectInputStream(is);
            // Zeroes the byte count here, so a later reset moves back to just after the stream
            // header, and the next call scans forward to the following marker, skipping the bad
            // record.
            is.mark(0);
            ret = new GCEntry();
            //read the key
            key = ois.readUTF();
            if (key != null) {
                ret.setKey(key);
                //read the value
                Object value = ois.readObject();
                if (value == null) {
                    value = NULL_OBJECT;
                }
                ret.setValue(value);
            }
        } catch (EOFException e) {
            // do nothing
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME,"getExternal", "UNABLE_TO_LOAD_ZONE", getName() + ", key=" + key, e);
            }
            // Only failures other than end of file are logged and rewound; an empty entry with no
            // key is still returned, and the caller skips it.
            is.reset();

        }
        return ret;
    }

    public synchronized void storeExternal() {
        // All three conditions are needed: a clean, non-persistent or deactivated zone writes
        // nothing.
        if (_persist && isDirty() && available) {
            RFOutputStream fos = null;
            try {
                File zs = getZoneStore();
                fos = new RFOutputStream(zs);

                //the first byte will contain the version number
                fos.write(version);
                // clone the map
                ConcurrentHashMap<String, Object> hm = new ConcurrentHashMap<String, Object>();
                // The entries are copied first, and the command is removed, because activate
                // recreates it and it must not be written to the file.
                hm.putAll(get_map());
                //remove the command
                hm.remove("");
                for (Map.Entry<String, Object> entry : hm.entrySet()) {
                    putExternal(entry, fos);
                }
                // Reached only when every record was handed to putExternal without an exception
                // escaping.
                setDirty(false);
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME,"storeExternal", "UNABLE_TO_STORE_ZONE", getName(), e);
                }

            } finally // close the stream
            {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.throwing(CLASS_NAME, "storeExternal", e);
                        }

                    }
                }
            }
        }

    }
    /**
     * Byte sequence that RFInputStream scans for to find where each record begins.
     */
    static byte[] marker = {(byte) 0xAC, (byte) 0xED};

    protected void putExternal(Map.Entry<String, Object> entry, RFOutputStream os) {
        String key = entry.getKey();
        // The sentinel is written as a plain null; getExternal turns a null back into NULL_OBJECT.
        Object value = entry.getValue() == NULL_OBJECT ? null : entry.getValue();
        //add marker
        os.mark(0);

        // Each record gets its own ObjectOutputStream, so a failure in one value cannot corrupt
        // the next record; after the byte count was zeroed above, reset cuts the file back to the
        // record's start and drops the partial bytes.
        try {
            //marker set
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeUTF(key);
            oos.writeObject(value);
        } catch (Throwable e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME,"putExternal", "UNABLE_TO_SERIALIZE_ZONE", new Object[]{key, getName()}, e);
            }
            try {
                os.reset();
            } catch (IOException e1) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME,"putExternal", "UNABLE to reset stream", e);
                }

            }
        }
    }

    public synchronized void save() {
        storeExternal();
    }

    public void invalidateExternal() {
        storeExternal();
    }

    public void invalidate() {
        //clear the map
        if (isAvailable()) {
            get_map().clear();
        }
        //create the command
        activate(get_map());
        // activate stored the command and set the dirty flag, so this write leaves a file with the
        // version byte and no entries, because storeExternal removes the command.
        if (_persist) {
            invalidateExternal();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * zero.core.context.zones.ZoneHandler#autoActivate(zero.core.context.zones
     * .ZoneHandler.Operation)
     */
    @Override
    public synchronized void autoActivate(final Operation operation) {
        //don't autoactivate if already available
        if (isAvailable()) {
            return;
        }
        //read from external storage the data if needed
        if (_persist) {
            // Data is loaded before activate, so the command check runs on the merged map.
            loadExternal();
        }
        if (get_map() == null) {
            set_map(new ConcurrentHashMap<String, Object>());
        }
        //will activate the zone: the command
        activate(get_map());
    }


    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#deactivate()
     */
    @Override
    public void deactivate() {
        deactivate(ZoneHandler.DataSettlement.NO_RETURN);

    }


    /*
     * (non-Javadoc)
     *
     * @see
     * zero.core.context.zones.ZoneHandler#deactivate(zero.core.context.zones.ZoneHandler
     * .DataSettlement)
     */
    @Override
    public Map<String, Object> deactivate(DataSettlement request) {
        //store the zone if needed
        if (_persist) {
            // The zone is still marked available during this write, so a dirty zone is saved
            // before it is switched off.
            storeExternal();
        }
        //deactivate
        available = false;

        // The backing map stays in place after deactivation; RETURN hands back a HashMap copy in
        // which sentinels are turned back into null.
        if (request == DataSettlement.RETURN) {
            // A copy of the map is returned with NULL_OBJECT turned back into null.
            return decodeNull(get_map());
        }
        return null;
    }

    /**
     * Works in place and returns the same map instance.
     */
    private Map<String, Object> encodeNull(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() == null) {
                entry.setValue(NULL_OBJECT);
            }
        }
        return map;
    }

    /**
     * Copies into a HashMap, which accepts null values, so the zone's own map keeps its sentinels.
     */
    private Map<String, Object> decodeNull(Map<String, Object> map) {
        Map<String, Object> result = new HashMap<String, Object>(map);
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            if (entry.getValue() == NULL_OBJECT) {
                entry.setValue(null);
            }
        }
        return result;
    }

    public Map<String, Object> get_map() {
        return __map;
    }

    public void set_map(Map<String, Object> _map) {
        this.__map = _map;
    }

    @Override
    public void addData(Map<String, Object> dataMap) {
        // Skips put, so these values get no Serializable check, no null encoding and no dirty
        // flag.
        get_map().putAll(dataMap);
    }
}
