/*
 * Converts a PHP atom array into Java maps: an indexed array becomes a Map array with one map per
 * entry, and anything else becomes a single map. In each map the "updated" value is replaced by a
 * Date.
 */
package zero.p8.sapi;

import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import zero.json.JSONUtils;

public class PHPAtomUtils {
	private static final String UPDATED = "updated";
	
	/**
	 * SimpleDateFormat keeps mutable parse state, so each thread gets its own pair. The full
	 * date-time pattern comes first because parse may stop before the end of the text; tried
	 * first, the date-only pattern would accept a date-time string and drop the time. Both
	 * patterns parse as UTC.
	 */
	private static ThreadLocal<DateFormat[]> gDateFormats = new ThreadLocal<DateFormat[]>() {
		@Override
		protected DateFormat[] initialValue() {
			SimpleDateFormat[] formats = new SimpleDateFormat[] {
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), //$NON-NLS-1$ 
				new SimpleDateFormat("yyyy-MM-dd") //$NON-NLS-1$ 
			};
			
			for(SimpleDateFormat format:formats) {
				format.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$ 
			}
			
			return formats;
		}
	};
	
	public static Object convertArray(XAPIArray array) throws Exception {
		Object value = null;
		if(JSONUtils.isIndexedArray(array)) {
			Iterator<Object> iter = array.iterator();
			// Each element of an indexed array must itself be an array, since it is cast to
			// XAPIArray before conversion.
			Map[] entryArray = new Map[array.count(false)];
			Object k;
			Object v;
			Map entry;
			int i=0;
			while(iter.hasNext()) {
				k = iter.next();
				v = array.get(k,false,XAPIValueType.Mixed);
				entry = convertEntryMap((XAPIArray)v);
				entryArray[i] = entry;
				i++;
			}
			value = entryArray;
		} else {
			value = convertEntryMap(array);
		}
		return value;
	}

	/**
	 * Converts a single atom entry array to a map, replacing its "updated"
	 * value with a Date parsed from a string or a numeric timestamp.
	 * @param array
	 * @throws Exception
	 */
	private static Map convertEntryMap(XAPIArray array) throws Exception {
		Map<Object,Object> map = array.getMap(true);
		Object updatedValue = map.get(UPDATED);
		Date date = null;
		if(updatedValue instanceof String) {
			DateFormat[] formats = gDateFormats.get();
			
			for(DateFormat format:formats) {
				try {
					date = format.parse((String)updatedValue);
					if(date!=null) break;
				} catch(ParseException e) {
					/* Swallow */
				}
			}
		} else if(updatedValue instanceof Number) {
			Number timestamp = (Number)updatedValue;
			// A number is read as milliseconds since the epoch, so 1500 gives one and a half
			// seconds after it.
			date = new Date(timestamp.longValue());
		}
		
		// Written even when null, so an unparseable string, a missing key or any other type leaves
		// "updated" mapped to null.
		map.put(UPDATED,date);
		return map;
	}

}
