/*
 * Exposes the URIUtils URI builders to scripts as MethodClosures, and each overload forwards its
 * arguments unchanged, with Groovy choosing the overload from the arguments.
 * getRelativeCollectionUri is the only method with its own logic: it trims the current request
 * path using event data from GlobalContext.
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;
import zero.core.utils.URIUtils;

public class URIUtilsBindings implements BindingHandler {

	@SuppressWarnings("unchecked")
	@Override
	public void addVariables(Map<String, Object> variables) {
		variables.put("getAbsoluteUri", new MethodClosure(this, "getAbsoluteUri"));
		variables.put("getRelativeUri", new MethodClosure(this, "getRelativeUri"));
		variables.put("getRelativeCollectionUri", new MethodClosure(this, "getRelativeCollectionUri"));
		variables.put("getRequestedUri", new MethodClosure(this, "getRequestedUri"));
	}

	public String getAbsoluteUri(String path) {
		return URIUtils.getAbsoluteUri(path);
	}
	
	public String getAbsoluteUri(String path, Map<String,String> parameters) {
		return URIUtils.getAbsoluteUri(path, parameters);
	}
	
	public String getAbsoluteUri(String path, Map<String,String> parameters, String fragment) {
		return URIUtils.getAbsoluteUri(path, parameters, fragment);
	}

	public String getRelativeUri(String path) {
		return URIUtils.getRelativeUri(path);
	}
	
	public String getRelativeUri(String path, Map<String,String> parameters) {
		return URIUtils.getRelativeUri(path, parameters);
	}
	
	public String getRelativeUri(String path, Map<String,String> parameters, String fragment) {
		return URIUtils.getRelativeUri(path, parameters, fragment);
	}
	
	/**
	 * For a resource request, the relative URI of the collection it is on: the request path
	 * without the path info and the member id, so /resources/people/12 gives the URI of
	 * /resources/people.
	 */
	public String getRelativeCollectionUri() {
		String uri = (String) GlobalContext.zget("/request/path");
		String pathInfo = (String) GlobalContext.zget("/event/pathInfo", null);
		// pathInfo is stripped only when it is a real suffix of the path. For example,
		// /resources/people/12/x with pathInfo /x becomes /resources/people/12.
		if (pathInfo != null && uri.endsWith(pathInfo)) {
			uri = uri.substring(0, uri.length() - pathInfo.length());
		}
		String memberId = (String) GlobalContext.zget("/event/collectionInfo#0/memberId", null);
		// The member id must follow a slash. For /resources/people/12 with memberId 12, the id's
		// length 2 plus 1 for the slash is cut, giving /resources/people, while
		// /resources/people12 is left alone.
		if (memberId != null && uri.endsWith("/" + memberId)) {
			uri = uri.substring(0, uri.length() - memberId.length() - 1);
		}
		// URIUtils turns the trimmed path into a relative URI, just as getRelativeUri does.
		return URIUtils.getRelativeUri(uri);
	}

	public String getRequestedUri() {
		return URIUtils.getRequestedUri();
	}
	
	public String getRequestedUri(boolean includeParameters) {
		return URIUtils.getRequestedUri(includeParameters);
	}
}
