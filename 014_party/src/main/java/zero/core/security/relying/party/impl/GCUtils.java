package zero.core.security.relying.party.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Class to define convenient commonly used utility functions to access the GlobalContext.
 *
 */
public class GCUtils{
    /**
     * Returns the request parameters from the Global Context.
     * @return A java.util.Map containing all request parameters.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String,String[]> getRequestParams(){
        // Lists the parameter names under "/request/params"; each name is then read with the "#*"
        // suffix, which yields all its values as a list, so multi-valued parameters keep every
        // value.
        List<String> paramList = (List<String>)GlobalContext.zlist("/request/params",false);
        Map<String,String[]> _mp = new HashMap<String,String[]>();
        for(String paramName:paramList){
            List<String> valList = (List<String>)GlobalContext.zget("/request/params/"+paramName+"#*");
            // Example: a parameter sent as "a=1&a=2" ends up as the array {"1","2"}.
            String[] val = valList.toArray(new String[]{});
            _mp.put(paramName,val);
        }
        return _mp;
    }

    /**
     * Returns the map stored in the Global Context under the specified URI prefix.
     * @param uriPrefix the prefix of the URI, relative to the root URI, which stores the map.
     * @return a map where the Keys are the elements under the uriPrefix and the values are their corresponding values
     * in the Global Context.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String,String> makeMap(String uriPrefix){
        Map<String,String> _mp = new HashMap<String,String>();
        // Only the direct children of the prefix are listed; each value is cast to String, so a
        // non-string entry fails with ClassCastException.
        List<String> paramList = (List<String>)GlobalContext.zlist(uriPrefix,false);
        for(String paramName:paramList){
            String val = (String)GlobalContext.zget(uriPrefix+"/"+paramName);
            _mp.put(paramName,val);
        }
        return _mp;
    }  

    /**
     * Returns the map stored in the Global Context under the specified URI prefix, with values of any type.
     * @param uriPrefix The prefix of the URI, relative to the root URI, which stores the map.
     * @return a map where the Keys are the elements under the uriPrefix and the values are their corresponding values
     * in the Global Context.
     */
    @SuppressWarnings("rawtypes")
    public static Map<String,Object> makeMapObject(String uriPrefix){
        Map<String,Object> _mp = new HashMap<String,Object>();
        // Same as makeMap but keeps values uncast, for configuration entries that are not strings.
        List<String> paramList = (List<String>)GlobalContext.zlist(uriPrefix,false);
        for(String paramName:paramList){
            Object val = (Object)GlobalContext.zget(uriPrefix+"/"+paramName);
            _mp.put(paramName,val);
        }
        return _mp;
    }
    
    /**
     * Returns all the request headers from the Global Context.
     * @return a Map where the key is the name of a header parameter and the corresponding value is its value.
     */
    Map<String,String> getRequestHeaders() {
        // Header names are the keys as stored under "/request/headers/in", with one string value
        // each.
        return makeMap("/request/headers/in");
    }
}
