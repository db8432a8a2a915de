package zero.json;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.array.XAPIArrayPosition;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A set of utility methods for transforming mixed P8/JSON/Java data
 * structures.
 *
 */
public class JSONUtils
{
    private static final String CLASSNAME = JSONUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger (CLASSNAME,
"zero.p8.sapi.messages");

    /**
     * Convert a P8 XAPIArray to a Java Object that can be serialized
     * into a JSON string.  This function is useful when preparing a
     * complex structure, such as the superglobal '$_SERVER', for the
     * various zero.io output facilities.
     *
     * Note that the returned Object will be one of:
     *
     * <UL>
     * <LI>java.util.List &ndash; when the $arrayObj contains an
     * indexed list, and does not include key-hash values
     * <LI>java.util.LinkedHashMap&lt;String, Object&gt;
     * <LI>The underlying java.util.Map
     * </UL>
     *
     * @param arrayObj The array object to process.
     * @param copyOut flag indicating that all elements in arrayObj
     *  should be copied into an alternate data structure before
     *  returning.
     *
     * @todo Investigate the possibilty of always setting $copyOut to true
     * @return Object containing a nested List, LinkedHashMap, or the
     * original underlying Map
     *
     */
    @SuppressWarnings("unchecked")
	public static Object makeJsonCompatible(final XAPIArray arrayObj,
      final boolean copyOut)
    {
        java.lang.Object retObj = null;

        // Arrays whose keys are not exactly 0..n-1 in order become maps; only strictly indexed
        // arrays become lists.
        if (!isIndexedArray(arrayObj))
        {
            /* Build a map */
            if ((copyOut == true) || (copyOptimize(arrayObj) == false))
            {
                // Build an iterator manually.  Processing is simplified
                // because we do not need to handle the case where all
                // keys are integers, then rebuild the entire map one value
                // at a time...
                logger.log (Level.FINEST, "Using suboptimal reference to map");
                LinkedHashMap<String, Object> arrMap =
                  new LinkedHashMap<String, Object>();
                // Every key is turned into a String because JSON object keys are strings, e.g.
                // integer key 3 becomes "3".
                for (Iterator keyIt = arrayObj.iterator();
                  keyIt.hasNext();)
                {
                    Object key = keyIt.next();
                    String keyStr;
                    if (key instanceof Integer)
                    {
                        keyStr = key.toString();
                    }
                    else if (key instanceof com.ibm.phpj.xapi.types.XAPIString)
                    {
                        // The key is replaced as well as keyStr so the later get uses the plain
                        // String form.
                        key = keyStr =
                          ((com.ibm.phpj.xapi.types.XAPIString) key).getString();
                    }
                    else if (key instanceof String)
                    {
                        keyStr = (String) key;
                    }
                    else
                    {
                        // A key that is none of the known types is assumed to be a byte array; any
                        // other type throws ClassCastException.
                        key = keyStr = new String((byte[]) key);
                    }

                    // Null values are stored as null entries rather than dropped.
                    Object value = arrayObj.get(key, false, XAPIValueType.Mixed);
                    if (value != null)
                    {
                        if (value instanceof XAPIArray)
                        {
                            value = makeJsonCompatible((XAPIArray) value, copyOut);
                        }
                        else if (value instanceof com.ibm.phpj.xapi.types.XAPIString)
                        {
                            value = ((com.ibm.phpj.xapi.types.XAPIString) value).getString();
                        }
                        else if (value.getClass().isArray())
                        {
                            // Byte array values are fetched again as a String so the result holds
                            // text, not raw bytes.
                            value = arrayObj.get(key, false, XAPIValueType.String);
                        }
                    }

                    arrMap.put(keyStr, value);
                }
                retObj = arrMap;
            }
            else
            {
                logger.log (Level.FINEST, "Using optimal reference to map");
                retObj = (Map) arrayObj.getMap();
            }
        }
        else
        {
            ArrayList<Object> arrList = new ArrayList<Object>();
            for (Iterator keyIt = arrayObj.iterator(); keyIt.hasNext();)
            {
                // The cast is safe because isIndexedArray has just confirmed every key is an
                // Integer.
                Integer key = (Integer) keyIt.next();
                Object value = arrayObj.get(key, false, XAPIValueType.Mixed);
                if (value != null)
                {
                    if (value instanceof XAPIArray)
                    {
                        arrList.add(makeJsonCompatible((XAPIArray) value,
                            copyOut));
                    }
                    else if (value instanceof com.ibm.phpj.xapi.types.XAPIString)
                    {
                        arrList.add(((com.ibm.phpj.xapi.types.XAPIString) value).getString());
                    }
                    else if (value.getClass().isArray())
                    {
                        arrList.add(arrayObj.get(key, false,
                            XAPIValueType.String));
                    }
                    else
                    {
                        arrList.add(value);
                    }
                }
                else
                {
                    // Nulls are kept so list positions still line up with the original indexes.
                    arrList.add(value);
                }
            }
            retObj = arrList;
        }

        return retObj;
    }

    /**
     * Convert a Java Object composited from a zero.json.Json object
     * via JSON deserialization.  This is useful when implementing
     * zero.json extensions, such as new JSON handlers for, say,
     * JsonInputStream, where a JSON string has already been
     * deserialized into a complex data structure, a mix of Java Lists
     * and Maps.
     *
     * This method will create an XAPIArray of the input, and, if the
     * element is an array, recursively fill the array with a deep
     * copy of the input.
     *
     * @param composite The Map or List containing elements to copy
     * into the new XAPIArray
     * @param ctx The runtime context used to create arrays
     * @return XAPIArray of the input, or the unmodifed $composite
     * (for a non-list/Map Object)
     */
    public static Object makeP8Compatible (final Object composite,
      final RuntimeContext ctx)
    {
        // A null input yields null; anything else that is not a Collection, array or Map is
        // returned unchanged.
        Object assignedVal = null;
        if (composite != null)
        {
            // The array is created up front and thrown away when the input turns out to be a
            // scalar.
            assignedVal = ctx.createArray();

            if (composite instanceof Collection)
            {
                Object value = null;
                int index = 0;
                Collection compColl = (Collection) composite;
                for (Iterator i = compColl.iterator();
                  i.hasNext(); index++)
                {
                    value = i.next();
                    updateXAPIArray(index, value,
                      (XAPIArray) assignedVal, ctx);
                }
            }
            else if (composite.getClass().isArray())
            {
                // Only object arrays are handled; a primitive array such as int[] throws
                // ClassCastException on this cast.
                Object[] compArr = (Object[]) composite;
                int index = 0;
                for (Object value : compArr)
                {
                    updateXAPIArray(index, value,
		      (XAPIArray) assignedVal, ctx);
                    index++;
                }
            }
            else if (composite instanceof Map)
            {
                Collection<Map.Entry> entries =
                  ((Map) composite).entrySet();
                // Map keys are passed through as is, so their type decides how the XAPIArray
                // stores them.
                for (Map.Entry<Object, Object> entry : entries)
                {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    updateXAPIArray(key, value,
		      (XAPIArray) assignedVal, ctx);
                }
            }
            else
            {
               assignedVal = composite;
            }
        }

        return assignedVal;
    }

    private static void updateXAPIArray (Object index, Object value,
      XAPIArray array, RuntimeContext ctx)
    {
        // Recursion makes a deep copy: nested Collections, arrays and Maps each become their own
        // XAPIArray.
        array.put(index, makeP8Compatible(value, ctx));
    }

    /**
     * Checks whether the array's keys are exactly the integers 0..n-1,
     * in order.
     *
     * @param arrayObj The array to check.
     */
    public static boolean isIndexedArray (final XAPIArray arrayObj)
    {
        boolean retval = true;
        XAPIArrayPosition pos = arrayObj.getPosition();
        pos.start();

        // An empty array counts as indexed and so becomes an empty list; keys 0,2 or 1,0 make it a
        // map.
        int count = arrayObj.count(false);
        for (int ix = 0; ix < count; ix++)
        {
            Object key = pos.key();
            if ((!(key instanceof Integer)) ||
              (!((Integer) key).equals(ix)))
            {
                retval = false;
                break;
            }

            pos.next();
        }

        return retval;
    }

    /**
     * True only when no key, here or in any nested array, is an Integer, meaning the map can be
     * handed out without rebuilding.
     */
    private static boolean copyOptimize(final XAPIArray arrayObj)
    {
        boolean retval = true;

        java.util.Map arrayMap = arrayObj.getMap();
        for (java.util.Iterator mapIt = arrayMap.keySet().iterator();
          mapIt.hasNext(); )
        {
           java.lang.Object key = mapIt.next();
           if (key instanceof Integer)
           {
               // Integer keys need a new map with string keys.
               retval = false;
               break;
           }

           java.lang.Object value = arrayObj.get(key, false,
             com.ibm.phpj.xapi.types.XAPIValueType.Mixed);
           // Nested arrays are checked recursively; one Integer key at any depth forces the
           // copying path.
           if ((value instanceof XAPIArray) &&
             (copyOptimize((XAPIArray) value) == false))
           {
               retval = false;
               break;
           }
        }

        return retval;
    }
}
