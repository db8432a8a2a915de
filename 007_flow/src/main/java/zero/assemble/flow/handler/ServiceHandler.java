/*
 * Forwards an incoming HTTP request to a named REST service and writes that service's response
 * back to the caller. Each verb handler passes through handleRequest, which reads the path and
 * query parameters from GlobalContext, builds a parameter map, resolves the service metadata and
 * calls invokeService. invokeService sets the status, then either runs the body through an XSLT
 * stylesheet picked by the "format" parameter or copies headers and body unchanged.
 */
package zero.assemble.flow.handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.metadata.Transform;
import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.URIUtils;
import zero.assemble.flow.util.XSLTUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.util.FirstElementList;

public class ServiceHandler {
	private static final String CLASS_NAME = ServiceHandler.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ServiceHandler.class.getPackage().getName() + ".messages");
	
	public void onGET() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("GET");
	}
	
	public void onPOST() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("POST");
	}
	
	public void onPUT() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("PUT");
	}
	
	public void onDELETE() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("DELETE");
	}
	
	private void handleRequest(String httpMethod) throws FileNotFoundException, NoSuchMethodException {
		String path = (String) GlobalContext.zget("/request/path");
		// The leading "/" yields an empty segment 0, so segment 2 is the service name; a path with
		// fewer than three segments throws ArrayIndexOutOfBoundsException.
		String[] pathSegments = path.split("/");
		String serviceName  = pathSegments[2];
		Map<String, Object> params = new HashMap<String, Object>();
		List<String> paramURIs = GlobalContext.zlist("/request/params", false);
		for (String param: paramURIs) {
			// Only the first value of a repeated query parameter is kept.
			FirstElementList<String> v = (FirstElementList) GlobalContext.zget("/request/params/" + param + "#*");
			params.put(param, v.get(0));
		}
		// A "-" segment marks a category before the id: "/x/orders/-/books/42" gives service
		// "orders", category "books" and id "42", while "/x/orders/42" gives just id "42".
		int idIndex = 3;
		if ((pathSegments.length > idIndex) && pathSegments[idIndex].equals("-") 
				&& pathSegments.length > idIndex+1) {
			params.put("category", pathSegments[idIndex+1]);
			idIndex += 2;
		}
		if ((pathSegments.length > idIndex))
			params.put("id",  pathSegments[idIndex]);
		
		Metadata metadata = MetadataHelper.resolveService(serviceName);
		invokeService(serviceName, metadata, params, null);
	}
	
	public void invokeService(String serviceName, Metadata metadata, Map<String, Object> params, Object input) {
		try {
			Connection.Response resp = RESTUtils.invokeService(serviceName, metadata, params, input);
			OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
			// A non-numeric status makes parseInt throw, which is rewrapped below.
			GlobalContext.zput("/request/status", Integer.parseInt(resp.getResponseStatus()));
			// The transform runs only for a 200 response with a "format" parameter; any other
			// status is passed through unchanged even when a format is requested.
			if (params.containsKey("format") && "200".equals(resp.getResponseStatus())) {
				//Using XSLT in the metadata
				String format = params.get("format").toString();
				Transform transform = metadata.getTransform(format);
				if (transform == null) {
					throw new RuntimeException("Could not find the defined format \""+ format + "\" for \"" + serviceName + "\" under app/assemble/services");
				}
				String mimeType = transform.getType();
				if (mimeType == null) {
					mimeType = "text/xml";
				}
				// On this branch the service's own response headers are not copied; only this
				// Content-Type is set.
				GlobalContext.zput("/request/headers/out/Content-Type", mimeType);
				Source source = new StreamSource(resp.getResponseBodyInputStream());
				Result result = new StreamResult(os);
				String stylesheetURL = URIUtils.generateAbsolutePath(transform.getStylesheet());
				Transformer transformer = XSLTUtils.createTransformer(stylesheetURL);
				transformer.transform(source, result);
			} else {
				//copy the response headers
				Set<String> respHeaders = resp.getResponseHeaderKeys();
				for (String headerName : respHeaders) {
					// Only the first value of each multi-valued header is forwarded.
					GlobalContext.zput("/request/headers/out/"+headerName, resp.getResponseHeader(headerName).get(0));
				}
				InputStream is = resp.getResponseBodyInputStream();
				byte[] buffer = new byte[4096];
				// The body is copied in 4096-byte chunks until read returns -1; a null body writes
				// nothing.
				if (is != null) {
					while (true) {
						int n = is.read(buffer);
						if (n < 0) break;
						os.write(buffer, 0, n);
					}
					os.flush();
				}
			}
		} catch (Exception ex) {
			// Checked I/O and XSLT exceptions are wrapped, so callers see only RuntimeException.
			throw new RuntimeException(ex);
		}
	}
}
