package zero.core.context.zones.support;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.zones.ZoneHandler;

/**
 * The thread zone. Allows to declare zones for the same execution thread.
 *
 */
public class ThreadLocalZoneHandlerImpl implements ZoneHandler {

    /**
     * The zone name managed by this zone handler
     */
    String _zone;

    /**
     * @param zone the zone name managed by this zone handler
     */
    public ThreadLocalZoneHandlerImpl(String zone) {
        this._zone = zone;
    }
    /**
     * The thread zone. Stored into an thread local variable because a thread
     * can have several thread zones.
     */
    protected static ThreadLocal<Map<String, ZoneHandler>> threadLocal
            = new ThreadLocal<Map<String, ZoneHandler>>() {
                @Override
                protected Map<String, ZoneHandler> initialValue() {
                    return new HashMap<String, ZoneHandler>();
                }
            };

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

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#delete(java.lang.String)
     */
    @Override
    public void delete(String path) {
        ZoneHandler zoneHandler = getThreadLocalZoneHandler(ZoneHandler.Operation.DELETE);
        if (zoneHandler != null) {
            zoneHandler.delete(path);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * zero.core.context.zones.ZoneHandler#get(java.lang.String)
     */
    @Override
    public <T> T get(String path) {
        ZoneHandler zoneHandler = getThreadLocalZoneHandler(ZoneHandler.Operation.GET);
        if (zoneHandler != null) {
            return zoneHandler.get(path);
        } else {
            return (T) Context.NO_VALUE;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#list(java.lang.String)
     */
    @Override
    public List<String> list(String path) {
        ZoneHandler zoneHandler = getThreadLocalZoneHandler(ZoneHandler.Operation.LIST);
        if (zoneHandler != null) {
            return zoneHandler.list(path);
        } else {
            return Collections.emptyList();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#put(java.lang.String,
     * java.lang.Object)
     */
    @Override
    public <T, V> T put(String name, V value)
            throws IllegalArgumentException {
        ZoneHandler zoneHandler = getThreadLocalZoneHandler(
                ZoneHandler.Operation.PUT);
        // like the put on the context
        if (zoneHandler != null) {
            return zoneHandler.put(name, value);
        } else {
            // the zone is not available
            throw new IllegalArgumentException("ZoneHandler " + getName() +
                    " is not activated.");
        }

    }

    /**
     * Fetch a zone handler for the related zone
     *
     * @param operation the operation resquested
     *
     * @return the ZoneHandler or null if not found
     */
    protected ZoneHandler getThreadLocalZoneHandler(
            final ZoneHandler.Operation operation) {
        // A missing handler triggers autoActivate, so any operation, including get and delete,
        // creates an empty zone for this thread.
        ZoneHandler zoneHandler = threadLocal.get().get(getName());
        if (zoneHandler == null) {
            autoActivate(operation);
            zoneHandler = threadLocal.get().get(getName());
        }
        return zoneHandler;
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

    @Override
    public void deactivate() {
        deactivate(ZoneHandler.DataSettlement.NO_RETURN);
    }

    @Override
    public Map<String, Object> deactivate(DataSettlement request) {
        Map<String, ZoneHandler> handlerMap = threadLocal.get();
        ZoneHandler zoneHandler = handlerMap.remove(getName());
        // Needed only if the stored map were replaced; removal already changes the shared
        // per-thread map.
        threadLocal.set(handlerMap);
        if (zoneHandler != null) {
            return zoneHandler.deactivate(request);
        }
        return null;
    }

    @Override
    public void activate() {
        activate(new HashMap<String, Object>());
    }

    @Override
    public void activate(Map<String, Object> map) {
        // Each activation replaces this thread's handler, dropping any data it held.
        ZoneHandler zoneHandler = new DefaultZoneHandlerImpl(getName(), map);
        Map<String, ZoneHandler> handlerMap = threadLocal.get();
        handlerMap.put(getName(), zoneHandler);
        threadLocal.set(handlerMap);
        // Registers once per ThreadLocalZoneHandlerImpl instance, not once per thread.
        _registerEventHandlers();
    }

    @Override
    public void autoActivate(ZoneHandler.Operation operation) {
        activate(new HashMap<String, Object>());
    }

    @Override
    public boolean isAvailable() {
        return (threadLocal.get().get(getName()) != null);
    }

    @Override
    public void addData(Map<String, Object> dataMap) {
    }
}
