package zero.core.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.types.TypeHandler;
import zero.core.context.types.TypeRegistry;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneRegistry;
import zero.core.logging.LogHelper;

/**
 *
 * Main class which provides all the methods associated with interacting
 * with the model.
 *
 */
public class Context {

    private final static String CLASS_NAME = Context.class.getName();

    private final static Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

    private ZoneRegistry _zoneRegistry;
    private TypeRegistry _typeRegistry;

    /**
     * Creates a context with its own zone and type registries.
     */
    public Context() {
        _zoneRegistry = new ZoneRegistry();
        _typeRegistry = new TypeRegistry();
    }
    
    /**
     * Get the zone registry associated with this context.
     * @return The zone registry
     */
    public ZoneRegistry getZoneRegistry() {
        return _zoneRegistry;
    }

    /**
     * Get the type registry associated with this context.
     * @return The type handler registry
     */
    public TypeRegistry getTypeRegistry() {
        return _typeRegistry;
    }

    /**
     * Fetches a specific zone handler based on the name.
     * @param name The name of the zone handler (zone)
     * @return The zone handler or null if the zone handler doesn't exist.
     */
    public ZoneHandler getZoneHandler(String name) {
        ZoneHandler handler = getZoneRegistry().getZoneHandler(name);
        if (handler != null && !handler.isAvailable()) {
            handler.autoActivate(ZoneHandler.Operation.PUT);
        }
        return handler;
    }

    /**
     * Special object for the Context to indicate that no value was found.  Allows
     * further processing of the return object (without having looking specifically
     * for a value of false or null).
     */
    public static Object NO_VALUE = new Object() {
        @Override
        public String toString() {
            return "Context NO_VALUE object";
        }
    };

    /**
     * Gets a raw value from the Context.  No guarantee is made that it is safe to cast objects
     * to a specific type.
     *
     * @param uri The uri to fetch the data associated with.
     * @param <T> The type of the value
     * @return The value if any or null if no value pointed to by the URI.
     */
    public <T> T zget(String uri) {
        @SuppressWarnings("unchecked")
        T tempObj = (T)zget(uri, null);
        return tempObj;
    }

    /**
     * Gets a raw value from the Context._  No guarantee is made that it is safe to cast objects
     * to a specific type.
     *
     * @param uri The uri to fetch the data associated with.
     * @param defaultValue Default object to return
     * @param <T> The type of the value
     * @return The value if any or defaultValue.
     */
    public <T> T zget(String uri, T defaultValue) {
        return retrieve(uri, defaultValue, new StoredValueProcessor() {
            @Override
            public <X> X process(ParsedURI parsedUri, X storedValue) {
                X currentValue = storedValue;
                // Each type handler either returns the same object (the path resolved to it),
                // NO_VALUE (the path does not exist), or a nested object to descend into; the loop
                // walks down until one of the first two happens. A handler that keeps returning
                // new objects never ends the loop.
                while (true) {
                    X subValue;
                    TypeHandler typeHandler = _typeRegistry.getTypeHandler(currentValue);
                    subValue = (X)typeHandler.get(parsedUri, currentValue);
                    // Identity comparison is intended: a handler signals "done" by returning the
                    // very object it was given, not an equal one.
                    if (subValue == currentValue || subValue == NO_VALUE) {
                        return subValue;
                    }

                    currentValue = subValue;
                }
            }
        });
    }

    /**
     * Default processor returns the stored value unchanged; zget and zdump override it to walk
     * value paths through the type handlers.
     */
    class StoredValueProcessor {
        public <X> X process(ParsedURI parsedUri, X storedValue) {
            return storedValue;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> T retrieve(String uri, T defaultValue, StoredValueProcessor valueProcessor) {
        ParsedURI parsedUri = URIParser.parse(uri);
        // The handler may be returned even when it could not be auto-activated; only a null
        // handler short-circuits to the default here.
        ZoneHandler zoneHandler = getZoneHandler(parsedUri.getZone());
        if (zoneHandler == null) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Zone handler not found: {0}", new Object[]{parsedUri.getZone()});
            return defaultValue;
        }

        // A zone signals a missing path with NO_VALUE rather than null, so a stored null is
        // returned as null, not replaced by the default.
        T storedValue = (T)zoneHandler.get(parsedUri.getPath());
        if (storedValue == NO_VALUE) {
            return defaultValue;
        }

        try {
            // An IllegalArgumentException thrown while walking the value path is treated like a
            // missing path and yields the default.
            T subValue = valueProcessor.process(parsedUri, storedValue);
            if (subValue != NO_VALUE) {
               return subValue;
            }

            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[] { parsedUri.getUri() });
            }
            return defaultValue;
        } catch (IllegalArgumentException x) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[] { x });
            }
            return defaultValue;
        }
    }

    /**
     * Determines whether the Context contains the following uri or not.
     *
     * @param uri The uri in the context
     * @return true if the uri exists in the context.  false if it does not.
     */
    public boolean zcontains(String uri) {
        // NO_VALUE is used as the default so a stored null or false still counts as present.
        return zget(uri, NO_VALUE) != NO_VALUE;
    }

    /**
     * Returns a list of elements under a particular URI prefix.  Note: that list will only be one level
     * deep.  Recursion needs to be handled by the caller.
     *
     * @param uri The context URI prefix to list
     * @param includePrefix Whether to include the prefix in the result or not.
     * @return A list of the keys (if includePrefix is true) that exist under the
     *                   provided uri prefix
     */
    public List<String> zlist(String uri, boolean includePrefix) {
        List<String> list = zlistAll(uri, includePrefix);
        // Walks backwards over the sorted, recursive list so that trimming an entry to its first
        // child segment can be compared against the already-trimmed next entry and duplicates
        // removed. For example "/app/a/x" and "/app/a/y" under "/app" both become "/app/a", and
        // one is dropped.
        for (int i=list.size() - 1;i>=0;i--) {
            // Find the start offset
            int offset;
            if (!includePrefix) {
                offset = 0;
            }
            else if ("/".equals(uri)) {
                // Root pathing is special
                offset = uri.length();
            }
            else {
                // Skips the prefix plus its trailing separator, e.g. "/app" gives offset 5 so the
                // search starts at the child name.
                offset = uri.length() + 1;
            }

            int slashOffset = list.get(i).indexOf('/', offset);
            String s = list.get(i);
            if (slashOffset != -1) {
                s = list.get(i).substring(0, slashOffset);
            }
            if (i < list.size() - 1 && s.equals(list.get(i + 1))) {
                list.remove(i);
            }
            else {
                if (slashOffset != -1) {
                    list.set(i, s);
                }
            }
        }

        return list;
    }

    /**
     * Returns a list of elements under a particular URI prefix.  This is a
     * recursive method and will list all elements that exist under the provided
     * URI prefix.
     *
     * @param uri The context URI prefix to list
     * @param includePrefix Whether to include the prefix in the result or not.
     * @return A list of the keys (if includePrefix is true) that exist under the
     *                   provided uri prefix
     */
    public List<String> zlistAll(String uri, boolean includePrefix) {
        ParsedURI parsedUri = URIParser.parse(uri);
        ZoneHandler zoneHandler = getZoneHandler(parsedUri.getZone());
        List<String> list = null;
        // Listing works only on zone paths; a URI carrying a value path is rejected rather than
        // ignored.
        if (parsedUri.getValuePath() != null) {
            throw new IllegalArgumentException("value path is illegal for zlist:  " + uri);
        }
        else if (zoneHandler == null) {
            list = Collections.emptyList();
        }
        else if (zoneHandler.isAvailable()) {
            list = zoneHandler.list(parsedUri.getPath());
        }
        else {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zlist", "Zone handler not activated: {0}", new Object[] { parsedUri.getZone() });
            list = Collections.emptyList();
        }

        // Sorting here is what lets zlist collapse duplicates by looking only at neighbours. The
        // zone's list must therefore be mutable; the empty lists above are not, but sorting them
        // changes nothing.
        Collections.sort(list);

        if (includePrefix) {
            return list;
        }

        // Determine the common prefix and remove it.  Result should
        // be the entire prefix removed (uri)
        int offset = uri.length();
        if (!"/".equals(uri)) {
            offset++;
        }
        for (int i=0;i<list.size();i++) {
            String key = list.get(i);
            if (key.equals(uri)) {
                list.set(i, "");
            }
            else {
                list.set(i, list.get(i).substring(offset));
            }
        }
        return list;
    }

    /**
     * Posts a value to an existing URI path.
     * @param uri The URI path to apply the value too.
     * @param value The value to be applied to the URI.
     * @param <V> Type of the object being assigned.
     * @return True if the update was accepted if false if the update was denied by the TypeHandler.
     * @throws IllegalArgumentException if the path related to the URI did not exist in the context
     */
    public <V> boolean zpost(String uri, V value) {
        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zpost", "uri = " + uri);
        ParsedURI parsedUri = URIParser.parse(uri);
        ZoneHandler zoneHandler = getZoneHandler(parsedUri.getZone());
        if (zoneHandler == null) {
            throw new IllegalArgumentException("Zone handler not found:  " + parsedUri.getZone());
        }

        if (!zoneHandler.isAvailable()) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost", zoneHandler.getName() + " zone is not available. Attempting autoactivation");
            zoneHandler.autoActivate(ZoneHandler.Operation.PUT);
        }

        // zpost, unlike zput, tries auto-activation before reading, so the get below runs against
        // an activated zone where possible.
        Object storedValue = zoneHandler.get(parsedUri.getPath());

        // A missing entry is created only when the URI has no value path; intermediate nodes are
        // never created.
        if (storedValue == NO_VALUE) {
            if (!parsedUri.hasRemainingValuePath()) {
                zoneHandler.put(parsedUri.getPath(), value);
                return true;
            }
            throw new IllegalArgumentException("Cannot create new entry with value path (GC does not create intermediate nodes). " + parsedUri);
        }

        Object currentValue = storedValue;
        try {
            // Type handlers may change values in place as they walk down; once the walk ends on
            // the same object, the top-level stored value is written back so the zone sees the
            // change.
            while (true) {
                Object subValue;
                TypeHandler typeHandler = _typeRegistry.getTypeHandler(currentValue);
                subValue = typeHandler.post(parsedUri, value, currentValue);
                if (subValue == currentValue || subValue == NO_VALUE) {
                    if (subValue == NO_VALUE) {
                        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost", "Value path not found.");
                        return false;
                    }

                    zoneHandler.put(parsedUri.getPath(), storedValue);
                    return true;
                }

                // Use the recently created value until we're done
                currentValue = subValue;
            }
        }
        catch (UpdateDeniedException x) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost", "Update denied.", x);
            return false;
        }
    }

    /**
     * Puts a value to a new or existing URI path.
     * @param uri The URI path to apply the value too.
     * @param value The value to be applied to the URI.
     * @param <V> Type of the object being assigned.
     * @return True if the update was accepted if false if the update was denied by the TypeHandler.
     * @throws IllegalArgumentException if the path related to the URI did not exist in the context
     */
    public <V> boolean zput(String uri, V value) {
        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zput", "uri = " + uri);
        ParsedURI parsedUri = URIParser.parse(uri);
        ZoneHandler zoneHandler = getZoneHandler(parsedUri.getZone());

        if (zoneHandler == null) {
            throw new IllegalArgumentException("Zone handler not found:  " + parsedUri.getZone());
        }

        Object storedValue = zoneHandler.get(parsedUri.getPath());

        // Another way for creating
        if (storedValue == NO_VALUE) {
            if (!parsedUri.hasRemainingValuePath()) {
                zoneHandler.put(parsedUri.getPath(), value);
                return true;
            }
            throw new IllegalArgumentException("Cannot create new entry with value path (GC does not create intermediate nodes)." + parsedUri);
        }

        try {
            TypeHandler typeHandler = _typeRegistry.getTypeHandler(storedValue);
            Object subValue = typeHandler.put(parsedUri, value, storedValue);
            // If the handler hands back the new value itself, the whole entry is replaced at the
            // zone path.
            if (subValue == value) {
                // Update the object
                zoneHandler.put(parsedUri.getPath(), value);
                return true;
            }

            Object currentValue = storedValue;

            // Now play the get game until we get the value we need to set
            while (subValue != currentValue && subValue != NO_VALUE) {
                currentValue = subValue;
                typeHandler = _typeRegistry.getTypeHandler(currentValue);
                subValue = typeHandler.put(parsedUri, value, currentValue);
            }

            if (subValue == NO_VALUE) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost", "Value path not found.");
                return false;
            }

            zoneHandler.put(parsedUri.getPath(), storedValue);
            return true;
        }
        catch (UpdateDeniedException x) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost", "Update denied.", x);
            return false;
        }
    }

    /**
     * Puts a set of values in a map into the context based on the URI
     * as a prefix.
     *
     * @param uriPrefix The prefix to the map.
     * @param payload The parameters in the map which might each need to be
     *                converted to zputs.
     * @return For each key of the payload, whether its zput was accepted.
     */
    public Map<String, Object> zputs(String uriPrefix, Map<String, Object> payload) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, Object> entry : payload.entrySet()) {
            Object replacedValue;
            // Each key becomes a child path joined with "/", so a key containing slashes addresses
            // deeper entries. The result maps keys to Boolean acceptance, not to prior values.
            replacedValue = zput(uriPrefix + "/" + entry.getKey(), entry.getValue());
            map.put(entry.getKey(), replacedValue);
        }
        return map;
    }

    /**
     * Delete a value from the system.  Careful radicals pathing to zones with this
     * call.
     * @param uri The value being removed.  Zone handler specific deletion call is
     *            used when the value path is empty.
     * @return True if the object was deleted or false if it was not deleted.
     */
    public boolean zdelete(String uri) {
        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zdelete", "uri = " + uri);
        ParsedURI parsedUri = URIParser.parse(uri);
        ZoneHandler zoneHandler = getZoneHandler(parsedUri.getZone());
        if (zoneHandler == null) {
            return false;
        }
        Object storedValue = zoneHandler.get(parsedUri.getPath());
        if (storedValue == NO_VALUE) {
            return false;
        }

        try {
            Object currentValue = storedValue;
            // Counts handler calls so that NO_VALUE on the first call, meaning the URI addresses
            // the whole entry, deletes it from the zone; NO_VALUE deeper down, or a handler
            // returning its input, instead writes the modified top-level value back.
            int iteration = 0;
            while (true) {
                Object subValue;
                TypeHandler typeHandler = _typeRegistry.getTypeHandler(currentValue);
                subValue = typeHandler.delete(parsedUri, currentValue);
                ++iteration;
                if (subValue == currentValue || subValue == NO_VALUE) {
                    if (subValue == NO_VALUE && iteration == 1) {
                        zoneHandler.delete(parsedUri.getPath());
                        return true;
                    }
                    zoneHandler.put(parsedUri.getPath(), storedValue);
                    return true;
                }

                // Use the recently created value until we're done
                currentValue = subValue;
            }

        }
        catch (UpdateDeniedException x) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zdelete", "Update denied.", x);
            return false;
        }
    }

    /**
     * Delete a value from the system.  Careful radicals pathing to zones with this
     * call.
     * @param uri The value being removed.  Zone handler specific deletion call is
     *            used when the value path is empty.
     * @param deleteChildren Whether all entries listed under the uri are deleted too.
     * @return True if the object was deleted or false if it was not deleted.
     */
    public boolean zdelete(String uri, boolean deleteChildren) {
        // The entry itself is deleted first; the result is true only if it and every listed child
        // were deleted.
        boolean retval = zdelete(uri);
        if (deleteChildren) {
            List<String> children = zlistAll(uri, true);
            for (String child : children) {
                retval &= zdelete(child);
            }
        }
        return retval;
    }

    /**
     * Dumps the contents of a particular URI
     * @param uri The URI to dump
     * @return A string representation of the context starting at the uri provided.
     */
    public String zdump(String uri) {
        StringBuilder builder = new StringBuilder();
        List<String> keys = zlistAll(uri, true);
        for (final String key : keys) {
            builder.append(key).append(" : ");
            // Uses retrieve with a dump-walking processor so each key is rendered by its type
            // handler; missing values appear as "null".
            builder.append((Object) retrieve(key, null, new StoredValueProcessor() {
                @Override
                public <X> X process(ParsedURI parsedUri, X storedValue) {
                    X currentValue = storedValue;
                    while (true) {
                        X subValue;
                        TypeHandler typeHandler = _typeRegistry.getTypeHandler(currentValue);
                        subValue = (X)typeHandler.dump(parsedUri, currentValue);
                        if (subValue == currentValue || subValue == NO_VALUE) {
                            return subValue;
                        }

                        currentValue = subValue;
                    }
                }
            }));
            builder.append("\n");
        }
        return builder.toString();
    }
}
