/*
 * Copies a service link's target, media type and HTTP method out of an Abdera link so they can be
 * serialized with the service metadata.
 */
package zero.assemble.flow.metadata;

import java.io.Serializable;

import org.apache.abdera.model.Link;

import zero.assemble.flow.metadata.fom.Constants;

public class ServiceURL implements Serializable{
    public ServiceURL(Link link) {
	url = link.getAttributeValue("href");
	type = link.getMimeType().toString();
	// The method attribute is optional and leaves the GET default when absent; a present value is
	// trimmed and upper-cased, so " post " becomes POST, and anything other than GET or POST is
	// rejected.
	String method = link.getAttributeValue(Constants.QN_HTTP_METHOD_ATTR);
	if (method != null) {
	    method = method.trim().toUpperCase();
	    if (method.equals("GET") || method.equals("POST")) {
		httpMethod = method;
	    } else {
		throw new RuntimeException("Unsupport HTTP methode \"" + method + "\": GET and POST are supported.");
	    }
		
	}
    }
    public String getHttpMethod() {
        return httpMethod;
    }
    public String getType() {
        return type;
    }
    public String getUrl() {
        return url;
    }
    private static final long serialVersionUID = -5496444360938933900L;

    private String httpMethod = "GET";
    private String type;
    private String url;
}
