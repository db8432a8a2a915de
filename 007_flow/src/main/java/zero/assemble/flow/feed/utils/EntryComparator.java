/*
 * Orders feed entries, ascending or descending, by a key that a subclass derives from each entry.
 * Each entry's key is computed once and kept in keymap for the comparator's lifetime, so a sort
 * calls getComparableValue at most once per distinct entry.
 */
package zero.assemble.flow.feed.utils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import zero.assemble.flow.feed.events.Entry;

public abstract class EntryComparator implements Comparator<Entry> {

    protected Map<Entry, Comparable> keymap = new HashMap<Entry, Comparable>();
    protected boolean asend;

    public EntryComparator(boolean asend) {
        this.asend = asend;
    }

    /**
     * @see java.util.Comparator#compare(T, T)
     */
    public int compare(Entry entry1, Entry entry2) {
        Comparable value1 = getValue(entry1);
        Comparable value2 = getValue(entry2);
        int result = 0;
        // Null keys sort after non-null keys in both directions, and two nulls compare equal.
        if (value1 == null) {
            if (value2 == null) {
                result = 0;
            } else {
                result = 1;
            }
        } else if (value2 == null) {
                result = -1;
        } else {
            if (asend) {
                result = value1.compareTo(value2);
            } else {
                // Descending order negates the result: keys 3 and 5 give a negative result
                // ascending and a positive one descending.
                result = -value1.compareTo(value2);
            }
        }
        return result;
    }

    private Comparable getValue(Entry entry) {
        Comparable value = null;
        // Uses containsKey rather than a null check, so an entry whose key is null is cached too
        // and not recomputed.
        if (keymap.containsKey(entry)) {
            value = keymap.get(entry);
        } else {
            value = getComparableValue(entry);
            keymap.put(entry,value);
        }
        return value;
    }

    protected abstract Comparable getComparableValue(Entry entry);
}
