package zero.core.context.zones;

import java.util.ArrayList;
import java.util.List;

import zero.kernel.context.GlobalContextURIs;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

public class RequestZoneHandler extends ThreadLocalZoneHandlerImpl {

	public RequestZoneHandler() {
		super("/request");
	}
	
	/**
	 * Values put under /request/headers/out are always stored as a list: a List
	 * value is copied into a new list, any other value becomes a single-element list.
	 * 
	 * @param path
	 * @param value
	 * @return T
	 */
	@Override
	public <T, V> T put(String path, V value) {
		// Header values are normalised so readers always get a List.
		if(path != null && path.startsWith(GlobalContextURIs.getRelativeUri("/request", "/request/headers/out"))) {
			
			// Always a new list, so later changes to the caller's list do not reach the stored
			// header.
			List<Object> headerList = new ArrayList<Object>(10);
			
			if(value instanceof java.util.List) {
				headerList.addAll((java.util.List)value);
			}
			else {
				headerList.add(value);
			}
			
			return super.put(path, (V) headerList);
		}

		return super.put(path, value);
	}

}
