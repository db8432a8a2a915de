/*
 * Keeps static synchronized maps from Java streams to runtime resources. lookupInputStream returns
 * the resource mapped to a given input stream, or null when none is mapped.
 */
package zero.io;

import com.ibm.phpj.resources.Resource;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZeroStreamFactory {

	/**
	 * Shared by all callers across threads, hence the synchronized wrapper.
	 */
	private static Map<InputStream, Resource> istreamLookupTable = Collections.synchronizedMap( new HashMap<InputStream, Resource>());
	private static Map<OutputStream, Resource> ostreamLookupTable = Collections.synchronizedMap( new HashMap<OutputStream, Resource>());
	
	public static Resource lookupInputStream(InputStream is) {
		Resource r = null;
		r = istreamLookupTable.get(is);
		return r;
	}
	
	public static Resource lookupOutputStream(OutputStream os) {
		Resource r = null;
		return r;
	}
	
}
