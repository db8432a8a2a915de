package zero.core.context.zones;

import java.util.List;
import java.util.Map;

/**
 * Handles the data access operations (get, put, list, delete) of one zone of the context.
 */
public interface ZoneHandler {
	
	/**
	 * Tells deactivate whether to return the zone's data.
	 */
	public enum DataSettlement {
		RETURN, NO_RETURN
	}
	
	public enum Operation {
		DELETE, GET, LIST, PUT, NONE;
	}

	/**
	 * Returns the zone name this handler was assigned to manage.
	 * 
	 * @return The zone name
	 */
	public abstract String getName();

	/**
	 * Returns the value at the given path in the zone.
	 * 
	 * @param <T>
	 * @param absPath absolute path in the zone of the item of interest
	 * @return value associated to the absPath in the zone.
	 */
	<T> T get(String absPath);

	/**
	 * Lists the paths in the zone for the given path.
	 * 
	 * @param absPath
	 * @return List of strings representing the paths in the zone
	 */
	List<String> list(String absPath);

	/**
	 * Stores the value at the given path in the zone.
	 * 
	 * @param <T>, <V>
	 * @param absPath, the path to the item in the zone
	 * @param value, the new value for absPath
	 */
	<T, V> T put(String absPath, V value);

	/**
	 * Removes the item at the given path from the zone.
	 * 
	 * @param absPath
	 */
	void delete(String absPath);

	/**
	 * Determines if the underlying data store is available or not.
	 * 
	 * @return boolean - <code>true</code> if the zone handler believes the data store is available, otherwise
	 * <code>false</code> is returned.
	 */
	boolean isAvailable();

	/**
	 * Add data to the zone.
	 * 
	 * @param data
	 */
	void addData(Map<String, Object> data);

	/**
	 * Activates the zone.
	 */
	void activate();

	/**
	 * Activates the zone with the given data.
	 * 
	 * @param data
	 */
	void activate(Map<String, Object> data);

	/**
	 * Activates the zone, if needed, for the operation about to be executed.
	 * 
	 * @param operationType the operation about to be executed
	 */
	void autoActivate(Operation operationType);

	/**
	 * Deactivates the zone.
	 */
	void deactivate();

	/**
	 * Deactivates the zone and returns a map of the data in the zone, depending on the
	 * given settlement.
	 *
	 * @return Map&lt;K, V&gt; of the data in the zone
	 */
	Map<String, Object> deactivate(DataSettlement dataSettlement);

}
