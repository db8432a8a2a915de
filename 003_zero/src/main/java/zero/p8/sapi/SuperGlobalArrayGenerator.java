package zero.p8.sapi;

import com.ibm.phpj.xapi.ErrorService;
import com.ibm.phpj.xapi.XAPIErrorType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds nested LinkedHashMaps from labels like a[b][]. The "[]" counters live in the instance, so
 * one generator must serve every parameter of one source for the indices to continue.
 */
public class SuperGlobalArrayGenerator {

	/**
	 * cursor of indexed arrays
	 */
	private Map<String, Integer> indexedArrayCursor;
	/**
	 * error service
	 */
	private ErrorService errorSvc = null;

	/**
	 * the default nesting level
	 */
	private static final Integer defaultNesting = new Integer(64);

	/**
	 * Creates a generator for array style super global parameters.
	 * @param errorSvcParam
	 *            the error service object
	 */
	public SuperGlobalArrayGenerator(ErrorService errorSvcParam) {
		// Keys are an array path plus "[]", such as "a[]" or "a[x][]"; values are the next integer
		// index to hand out.
		this.indexedArrayCursor = new HashMap<String, Integer>();
		this.errorSvc = errorSvcParam;
	}

	/**
	 * Add an array style parameter to the result array.
	 * @param result
	 * 		The result array.
	 * @param label
	 * 		The label for the parameter (eg. param[subparam])
	 * @param value
	 * 		The string value of the parameter.
	 * @param nestingLevel
	 * 		Maximum depth of nested array variables.
	 */
	public boolean addArrayParam(Map<String, Object> result, String label, String value, Integer nestingLevel) {
		// Returns true only when the value was stored; on false, result is left untouched.
		boolean arrayPatternDetected = false;
		if( nestingLevel == null ) {
			nestingLevel = defaultNesting;
		}
		
		int arrayIndex = label.indexOf("[");
		// A '[' at position 0 fails this test, so "[x]" is not treated as an array.
		if(arrayIndex > 0 && label.endsWith("]")) {
			arrayPatternDetected = true;
			String arrayName = label.substring(0, arrayIndex);
			
			// Label is exactly "name[]", e.g. "list[]" has length 6 and '[' at 4.
			if(arrayIndex == label.length() - 2) {
				// Indexed array - just use the shorthand variant
				Integer indexedArrayIndex = this.indexedArrayCursor.get(arrayName + "[]");
				if(indexedArrayIndex == null) {
					indexedArrayIndex = 0;
				}
				
				addEncodedArrayParam(result, arrayName, indexedArrayIndex, value);
				// Each shorthand append advances the cursor, so "a[]=x&a[]=y" stores keys 0 and 1.
				this.indexedArrayCursor.put(arrayName + "[]", ++indexedArrayIndex);
			}
			else {
				int currentDepth = 0;
				ArrayList<Object> keys = new ArrayList<Object>();
				String cumulativeKeyString = arrayName;
				// For "a[b][c]" this leaves "b][c]"; each pass consumes one bracketed key.
				String keyString = label.substring(arrayIndex + 1);
				while(true) {
					++currentDepth;
					// Depth counts bracket pairs; with the default of 64, a 65th pair raises the
					// warning and the whole label is dropped.
					if(currentDepth > nestingLevel.intValue()) {
						// Request variable is nested too deep
						if(this.errorSvc != null){
							this.errorSvc.raiseError(XAPIErrorType.Warning, null, "Request.MaxNestingLevel", new Object[]{nestingLevel});
						}
						arrayPatternDetected = false;
						break;
					}
					
					int keyEnd = keyString.indexOf(']');
					if(keyEnd == -1) {
						// Not a valid label
						arrayPatternDetected = false;
						break;
					}
					else if(keyEnd == 0) {
						// Indexed array in a key map
						Integer indexedArrayIndex = this.indexedArrayCursor.get(cumulativeKeyString + "[]");
						if(indexedArrayIndex == null) {
							indexedArrayIndex = 0;
						}
						keys.add(indexedArrayIndex);
						this.indexedArrayCursor.put(cumulativeKeyString + "[]", indexedArrayIndex + 1);
						cumulativeKeyString += "[" + indexedArrayIndex + "]";
					}
					else {
						// Named keys stay Strings, so a[0] and a[] yield the distinct keys "0" and
						// 0.
						String keyName = keyString.substring(0, keyEnd);
						keys.add(keyName);
						cumulativeKeyString += "[" + keyName + "]";
					}
					
					if(keyEnd == keyString.length() - 1) {
						// End of the key string
						break;
					}
					else if(keyString.charAt(keyEnd + 1) != '[') {
						// Not a valid label
						arrayPatternDetected = false;
						break;
					}
					
					// Skips "][" to reach the start of the next key.
					keyString = keyString.substring(keyEnd + 2);
				}
				
				// Cursor increments made before a rejection are kept.
				if(arrayPatternDetected) {
					addEncodedArrayParam(result, arrayName, keys, value);
				}
			}
		}
		
		return arrayPatternDetected;
	}
	
	/**
	 * Returns a boolean to indicate if the passed key is an array variable
	 * 
	 * @param key the key string
	 * @return true if the key is a php array variable, false otherwise
	 */
	public boolean isArrayParam( String key )
	{
	    // Same test as the start of addArrayParam; true does not mean addArrayParam will accept
	    // the label, e.g. "a[b]c]".
	    boolean arrayPatternDetected = false;
	    int arrayIndex = key.indexOf("[");
        if(arrayIndex > 0 && key.endsWith("]")) {
            // array parameters are encoded as a composite string in this format:
            // $param1[key1] => param1[key1]
            // $param2[key1][key2] => param2[key1][key2]
            // $param3[] => param3[]
            // $param4[key1][] => param4[key1][]
            arrayPatternDetected = true;
        }
        return arrayPatternDetected;
	}
	
	/**
	 * Adds a leaf node to the multi-dimensioanl array in the given list of parameters
	 * 
	 * @param params the parameters (aka variable scope) to which the multi-dimensional array should 
	 *        be added to
	 * @param arrayName the array variable name
	 * @param key the key of the leaf node; either a String or an Integer instance, or a list of
	 *        keys describing the path to the leaf node
	 * @param value the leaf node value
	 */
	private void addEncodedArrayParam( Map<String, Object> params, String arrayName, Object key, String value )
	{
	    ArrayList<Object> keys = new ArrayList<Object>();
	    if( key instanceof String || key instanceof Integer )
	    {
	        keys.add( key );
	    }
	    else 
	    {
	        keys = (ArrayList)key;
	    }
        // check if the array is in params's top level
        Object paramValue = params.get( arrayName );
        // A plain value already stored under arrayName is replaced, so "a=1" followed by "a[x]=2"
        // leaves only the map.
        if( null == paramValue || !(paramValue instanceof Map) ) // not then add it
        {
            paramValue = new LinkedHashMap<String, Object>(); // maintain the insertion order
            params.put( arrayName, paramValue );
        }
            
        int ix = 0;
        // Every key but the last names an intermediate map, created or replaced as needed; keys is
        // never empty here.
        while (ix < keys.size()-1 ) {
            Object keyIndex = keys.get( ix );
            Object newValue = ((Map)paramValue).get(keyIndex);
            if ( null == newValue || !(newValue instanceof Map ))
            {
                newValue = new LinkedHashMap<String,Object>();
                ((Map)paramValue).put( keyIndex, newValue );
            }
            paramValue = newValue;
            ix++;
        }
        // The leaf overwrites whatever the last key held, including a sub-map.
        Object keyIndex = keys.get( ix );
        ((Map)paramValue).put( keyIndex, value );
	}
} // class SuperGlobalArrayGenerator
