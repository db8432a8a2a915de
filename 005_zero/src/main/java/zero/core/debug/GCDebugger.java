/*
 * Renders the children of a global-context key as lines of text, one char array per child.
 */
package zero.core.debug;

import java.util.ArrayList;
import java.util.List;

import zero.core.context.GlobalContext;

public class GCDebugger {
	public static char[][] list(String key) {
		char[][] retArray = null;
		List<String> nodes =  GlobalContext.zlist(key, false);
		List<String> rets = new ArrayList<String>();
		String nKey, n;
		for (Object kName : nodes) {
			n = (String) kName;
			// A child that holds a value becomes "name=value" or "name=null". A child for which
			// zcontains is false keeps its bare name.
			nKey = key + '/' + n;
			if (GlobalContext.zcontains(nKey)) {
				Object value = GlobalContext.zget(nKey);
				if (value != null) {
					n = n + '=' + value.toString();
				} else {
					n = n + "=null";
				}
			}
			rets.add(n);
		}
		
		retArray = new char[rets.size()][];
		for(int i=0; i<rets.size();i++) {
			retArray[i] = rets.get(i).toCharArray();
		}
		return retArray;
	}

}
