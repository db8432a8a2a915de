/*
 * Pairs an element's original position with its list of comparable sort keys.
 */
package zero.assemble.flow.util;

import java.util.List;

public class SortItem {

    List<Comparable> objects;

    int index;

    public SortItem(int index, List<Comparable> objects) {
        this.index = index;
        this.objects = objects;
    }

    public int getIndex() {
        return index;
    }

}
