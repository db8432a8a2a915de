/*
 * Layers an ordered list of maps so that lookups search from index 0 to the end. Maps are pushed
 * at either end but removed only from the end. Writes go only to the first or last map, and keySet
 * merges the keys of every layer.
 */
package zero.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapStack<K, V> {

	protected List<Map<K, V>> stack;
	
	public MapStack(int initialCapacity) {
		if (initialCapacity < 0) throw new IllegalArgumentException("Illegal initial capacity: " + initialCapacity);
		stack = new ArrayList<Map<K,V>>(initialCapacity);
	}
	
	public void addFirst(Map<K, V> map) {
		stack.add(0, map);
	}
	
	public void addLast(Map<K, V> map) {
		stack.add(map);
	}
	
	public Map<K, V> removeLast() {
		return stack.remove(stack.size() - 1);
	}	

	public Map<K,V> set(int index, Map<K, V> map) {
		Map<K,V> oldValue = stack.set(index, map);
		return oldValue;
	}
	
	/**
	 * Stops at the first map that contains key, even when that map holds null for it. A null in an
	 * earlier layer therefore hides a value in a later one.
	 */
	public V get(K key) {
		V result = null;
		for (Map<? extends K, ? extends V> curMap : stack) {
			result = curMap.get(key);
			if (result != null || curMap.containsKey(key)) break;
		}
		return result;
	}
	
	public boolean containsKey(K key) {
		for (Map<? extends K, ? extends V> curMap : stack) {
			if (curMap.containsKey(key)) return true;
		}
		return false;
	}
	
	public Set<K> keySet() {
		Set<K> keySet = new HashSet<K>();
		for (Map<? extends K, ? extends V> curMap : stack) {
			keySet.addAll(curMap.keySet());
		}
		return keySet;
	}
	
	/**
	 * The stack must hold at least one map; on an empty stack get(0) throws.
	 */
	public V putFirst(K key, V value) {
		return stack.get(0).put(key, value);
	}
	
	public V putLast(K key, V value) {
		return stack.get(stack.size() - 1).put(key, value);
	}
	
	public void putAllFirst(Map<? extends K, ? extends V> data) {
		stack.get(0).putAll(data);
	}
	
	public void putAllLast(Map<? extends K, ? extends V> data) {
		stack.get(stack.size() - 1).putAll(data);
	}
	
}
