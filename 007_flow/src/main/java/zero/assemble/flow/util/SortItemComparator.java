/*
 * Orders SortItem rows by several sort keys in turn. The OrderItem at position i sets the
 * direction for the value at position i in each item's objects list. The first key whose two
 * values differ decides the result.
 */
package zero.assemble.flow.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class SortItemComparator implements Comparator<SortItem>, Serializable {
    /**
     * Sort keys in priority order. Their count bounds the loop, so each SortItem must hold at
     * least that many values.
     */
    private List<OrderItem> orders;

    public SortItemComparator(List<OrderItem> orders) {
        this.orders = orders;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compare(SortItem item1, SortItem item2) {
        int size = orders.size();
        for (int index = 0; index < size; index++) {
            Comparable value1 = item1.objects.get(index);
            Comparable value2 = item2.objects.get(index);
            boolean ascending = orders.get(index).isAscending();

            int result = 0;
            // A null value sorts after any non-null one, whatever the key's direction. For
            // example, comparing null with 5 returns 1.
            if (value1 == null) {
                if (value2 == null) {
                    return 0;
                } else {
                    return 1;
                }
            } else if (value2 == null) {
                return -1;
            } else {
                if (value1 instanceof String) {
                    String strA = (String) value1;
                    String strB = (String) value2;
                    result = strA.compareTo(strB);
                } else {
                    result = value1.compareTo(value2);
                }
                // The direction flips the sign of the outcome. For a descending key, a compareTo
                // result of 3 returns -1. A result of 0 falls through to the next key.
                if (ascending && result < 0 || !ascending && result > 0) {
                    return -1;
                } else if (ascending && result > 0 || !ascending && result < 0) {
                    return 1;
                }
            }
        }
        // Reached when every key compares equal.
        return 0;
    }
}
