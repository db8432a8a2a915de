// Stand-in for the data-access runtime's iterator (that runtime cannot be had): rows read as iterated; close releases the result set.
package com.ibm.pdq.runtime;

import java.util.Iterator;

public interface ResultIterator<T> extends Iterator<T> {
    void close();
}
