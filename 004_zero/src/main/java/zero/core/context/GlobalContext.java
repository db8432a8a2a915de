package zero.core.context;

import java.util.List;
import java.util.Map;

/**
 * Provides global static access to a central context as a singleton
 * object.
 */
public class GlobalContext {

    /**
     * Shared by all static methods here; every one of them calls getContext() without a null
     * check, so setContext must run first or they throw NullPointerException.
     */
    static Context _context = null;

    /**
     * Sets a context for global use.  There can only be one primary context
     * that this can go to
     * @param context The main context to set (singleton).
     */
    public static void setContext(Context context) {
        // Replaces any previous context; there is no synchronization, so set it before other
        // threads use these methods.
        GlobalContext._context = context;
    }

    /**
     * Gets the context provided by the singleton access hook
     * @return The context provided to the singleton
     */
    public static Context getContext() {
        return _context;
    }

    /**
     * Gets a value from the global context
     * @param uri The uri for fetching the value
     * @param <T> The type of the object being fetched.
     * @return The object found as a result of the URI
     */
    public static <T> T zget(String uri) {
        // The null default is cast to T so the two-argument overload is chosen and the call does
        // not recurse.
        return getContext().zget(uri, (T)null);
    }

    /**
     * Gets a value from the global context
     * @param uri The uri for fetching the value
     * @param defaultValue Default object to return
     * @param <T> The type of the object being fetched.
     * @return The object found as a result of the URI
     */
    public static <T> T zget(String uri, T defaultValue) {
        return getContext().zget(uri, defaultValue);
    }

    /**
     * Determines whether the Context contains the following uri or not.
     *
     * @param uri The uri in the context
     * @return true if the uri exists in the context.  false if it does not.
     */
    public static boolean zcontains(String uri) {
        return getContext().zcontains(uri);
    }

    /**
     * Returns a list of elements under a particular URI prefix.  Note: that list will only be one level
     * deep.  Recursion needs to be handled by the caller.
     *
     * The prefix is included in the response.
     *
     * @param uri The context URI to list
     * @return A list of the keys that exist under the provided uri prefix
     */
    public static List<String> zlist(String uri) {
        // Defaults to including the prefix in each returned key.
        return zlist(uri, true);
    }

    public static List<String> zlist(String uri, boolean includePrefix) {
        return getContext().zlist(uri, includePrefix);
    }

    /**
     * Returns a list of elements under a particular URI prefix recursively.  Note:  If you
     * only want the top-level, use zlist instead.
     *
     * The prefix is included in the response.
     *
     * @param uri The context URI prefix to list
     * @return A list of the keys that exist under the provided uri prefix
     */
    public static List<String> zlistAll(String uri) {
        // Defaults to including the prefix in each returned key.
        return zlistAll(uri, true);
    }

    public static List<String> zlistAll(String uri, boolean includePrefix) {
        return getContext().zlistAll(uri, includePrefix);
    }

    /**
     * Posts a value to an existing URI path.
     * @param uri The URI path to apply the value too.
     * @param value The value to be applied to the URI.
     * @param <V> Type of the object being assigned.
     * @return True if the update was accepted if false if the update was denied by the TypeHandler.
     * @throws IllegalArgumentException if the path related to the URI did not exist in the context
     */
    public static <V> boolean zpost(String uri, V value) {
        return getContext().zpost(uri, value);
    }

    /**
     * Puts a value to a new or existing URI path.
     * @param uri The URI path to apply the value too.
     * @param value The value to be applied to the URI.
     * @param <V> Type of the object being assigned.
     * @return True if the update was accepted if false if the update was denied by the TypeHandler.
     * @throws IllegalArgumentException if the path related to the URI did not exist in the context
     */
    public static <V> boolean zput(String uri, V value) {
        return getContext().zput(uri, value);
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
    public static Map<String, Object> zputs(String uriPrefix, Map<String, Object> payload) {
        return getContext().zputs(uriPrefix, payload);
    }

    /**
     * Delete a value from the system.  Careful radicals pathing to zones with this
     * call.
     * @param uri The value being removed.  Zone handler specific deletion call is
     *            used when the value path is empty.
     * @return True if the object was deleted or false if it was not deleted.
     */
    public static boolean zdelete(String uri) {
        return getContext().zdelete(uri);
    }

    /**
     * Delete a value from the system.  Careful radicals pathing to zones with this
     * call.
     * @param uri The value being removed.  Zone handler specific deletion call is
     *            used when the value path is empty.
     * @param deleteChildren Whether all entries listed under the uri are deleted too.
     * @return True if the object was deleted or false if it was not deleted.
     */
    public static boolean zdelete(String uri, boolean deleteChildren) {
        return getContext().zdelete(uri, deleteChildren);
    }

    /**
     * Dumps the contents of a particular URI
     * @param uri The URI to dump
     * @return A string representation of the context starting at the uri provided.
     */
    public static String zdump(String uri) {
        return getContext().zdump(uri);
    }
}
