/*
 * Root zone "/" that holds no data of its own: get always yields Context.NO_VALUE, put always
 * throws, it is always available, and delete, activate, autoActivate and addData do nothing. list
 * gathers the full listings of the other zones found in the registry.
 */
package zero.core.context.zones.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneRegistry;

/**
 * Root zone handler. This is the default which exists in each context.
 *
 */
public class RootZoneHandler implements ZoneHandler {

    ZoneRegistry _zoneRegistry;

    public RootZoneHandler(ZoneRegistry zoneRegistry) {
        this._zoneRegistry = zoneRegistry;
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#getName()
     */
    @Override
    public String getName() {
        // A fixed name, which list uses to leave this handler out of its own aggregation.
        return "/";
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#delete(java.lang.String)
     */
    @Override
    public void delete(String path) {
        // do nothing for now
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * zero.core.context.zones.ZoneHandler#get(java.lang.String)
     */
    @Override
    public <T> T get(String path) {
        return (T) Context.NO_VALUE;
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#list(java.lang.String)
     */
    @Override
    public List<String> list(String path) {
        List<String> list = new ArrayList<>();
        // The path argument is ignored; each other zone contributes its complete listing, so the
        // result is every entry name across all zones.
        for (ZoneHandler handler : _zoneRegistry.getZoneHandlers()) {
            // Skipping "/" avoids recursing into this handler, and skipping unavailable zones
            // avoids listing data that is not active.
            if (!handler.getName().equals("/")
                    && handler.isAvailable())
            {
                // An empty path matches every key, so each zone returns its own name for the
                // command and its zone-qualified names for the entries.
                list.addAll(handler.list(""));
            }
        }
        return list;
    }

    /*
     * (non-Javadoc)
     *
     * @see zero.core.context.zones.ZoneHandler#put(java.lang.String,
     * java.lang.Object)
     */
    @Override
    public <T, V> T put(String name, V value) {
        // the root zone cannot hold values
        throw new IllegalArgumentException("Cannot put values to the root");
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void activate() {
    }

    @Override
    public void activate(Map<String, Object> map) {
    }

    @Override
    public void autoActivate(Operation operation) {
    }

    @Override
    public void deactivate() {
        deactivate(ZoneHandler.DataSettlement.NO_RETURN);
    }

    @Override
    public Map<String, Object> deactivate(DataSettlement request) {
        // There is never any data to hand back, so even a RETURN request yields null.
        return null;
    }

    @Override
    public void addData(Map<String, Object> dataMap) {
    }
}
