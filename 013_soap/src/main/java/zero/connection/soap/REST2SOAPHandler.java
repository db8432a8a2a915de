/*
 * Turns a REST-style request into a SOAP request on the way out and turns a SOAP XML response back
 * into JSON on the way in, working entirely through paths in GlobalContext. onRequest wraps
 * handleOnRequest, which picks the first r2sMapping whose operation and URL pattern match. It
 * collects parameters from the body, the path match and the query string into /connection/r2s,
 * renders the body and optional header templates through ViewEngine, and rewrites the request
 * headers, protocol, operation, target and body. onResponse later reads back the HTTP headers that
 * the request side stored under the httpHeaders key and converts XML bodies with
 * XMLToJSONTransformer.
 */
package zero.connection.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.ConnectionException;
import zero.core.connection.handlers.Handler;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.events.SelectorCondition;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;
import zero.json.Json;
import zero.json.xml.XMLToJSONTransformer;

public class REST2SOAPHandler implements Handler	
{ 
	private static final String CLASS_NAME					= REST2SOAPHandler.class.getCanonicalName();
    /**
     * Log messages passed by key, such as the SEVERE ones below, are resolved from the resource
     * bundle named after SimpleSOAPTransport's package plus ".messages".
     */
    private static Logger    	_logger  					= Logger.getLogger(CLASS_NAME, SimpleSOAPTransport.class.getPackage().getName() + ".messages");

    // Constants
    private static final String R2SMAPPING_PROPERTY_NAME = "r2sMapping";
    /**
     * Optional; when absent, the request target is left as the caller's URL instead of being
     * redirected to a SOAP endpoint.
     */
    private static final String ENDPOINT_ADDRESS_CONFIG_KEY = "/connection/configuration#endpointAddress";
    private static final String R2SMAPPING_CONFIG_KEY = "/connection/configuration#r2sMapping";
    private static final String SOAP_VERSION_CONFIG_KEY = "/connection/configuration#SOAPVersion";

    // Temporary context location if needed
    private static final String KEY_TEMP = "/connection/r2s/temp";
    
    // Keys to get r2s data & configuration from r2sMapping data strucures
    private static final String R2S_RESTOPERATION = "RESTOperation";
    /**
     * Keys read from each r2sMapping entry; only the body template is required, and
     * handleOnRequest throws when it is missing.
     */
    private static final String R2S_SOAPBODY_TEMPLATE = "SOAPBodyTemplate";
    private static final String R2S_SOAPHEADER_TEMPLATE = "SOAPHeaderTemplate";
    private static final String R2S_SOAP_ACTION = "SOAPAction";
    private static final String R2S_URL_PATH_MATCH = "URLMatch";
    
    // Keys used to retrieve stored headers sets from request/response headers array
    private static final String HTTP_HEADERS = "httpHeaders";
    /**
     * Header-map keys that let request and response share one header array: httpHeaders holds the
     * original HTTP headers as a single nested map, and allSOAPHeaders holds the rendered SOAP
     * header XML.
     */
    private static final String ALL_SOAP_HEADERS = "allSOAPHeaders";
    

	/**
	 * Entry point for the request phase; failures are reported by placing the exception object as
	 * the response body rather than throwing, so onResponse later sees a Throwable body and leaves
	 * it alone.
	 */
	public void onRequest()
	{
	    if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onRequest", "ENTRY: this: {0}", new Object[]{this});

    	// Only IOException and ConnectionException are turned into a response body;
    	// RuntimeExceptions rethrown from template rendering propagate to the caller.
    	try
		{
			handleOnRequest();
		}
		catch (IOException e)
		{
			GlobalContext.zput("/connection/response/body", e);	
			return;
		}
		catch (ConnectionException e)
		{
			GlobalContext.zput("/connection/response/body", e);			
			return;
		}
		finally
		{
			// Runs on success and failure alike, removing the params, decoded body and any
			// SOAPVersion or SOAPAction values placed under /connection/r2s so they do not leak
			// into later requests.
			if (GlobalContext.zcontains("/connection/r2s"))
				GlobalContext.zdelete("/connection/r2s");			

	        if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onRequest", "EXIT: this: {0}", new Object[]{this});
		}
	}
	
	/**
	 * Handle request
	 * @throws ConnectionException
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
    public void handleOnRequest() throws ConnectionException, IOException
	{
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "handleOnRequest", "ENTRY: this: {0}", new Object[]{this});

        // All four values are read before the context is rewritten further down; target and
        // operation are overwritten later in this method, so the originals must be captured here.
        String endpointAddress = (String) GlobalContext.zget(ENDPOINT_ADDRESS_CONFIG_KEY);
        String requestOp = (String) GlobalContext.zget("/connection/request/operation");
        Object mappings = GlobalContext.zget(R2SMAPPING_CONFIG_KEY);
        String target = (String) GlobalContext.zget("/connection/request/target");
        
        // A malformed target string makes URI.create throw IllegalArgumentException, which escapes
        // onRequest because it is neither an IOException nor a ConnectionException.
        URI targetURI = URI.create(target);
                
        // retrieve the r2s mapping
        List<Map> allR2SMappings = null;
        // A single mapping may be configured as a Map or several as a List; both are normalised to
        // a list, and anything else, including a missing setting, is a configuration error.
        if (mappings instanceof List)
        	allR2SMappings = (List<Map>)mappings;
        else if (mappings instanceof Map)
        {
        	allR2SMappings = new ArrayList<Map>();
        	allR2SMappings.add((Map) mappings);
        }
        else
        {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2001", R2SMAPPING_PROPERTY_NAME);
            throw new ConnectionException("Invalid r2sMapping configuration list.");
        }
        
        if (_logger.isLoggable(Level.FINEST))
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "handleOnRequest", "allR2SMappings: {0}", new Object[]{allR2SMappings});            
        
        // Find matching mapping
        Map<String, Object> uriMatchData = new HashMap<String, Object>();
        Map r2sMapping = null;
        
        // Place target URL in temporary storage path of context
        GlobalContext.zput(KEY_TEMP, targetURI.getPath());        
        for (Iterator tIter = allR2SMappings.iterator(); tIter.hasNext();)
        {
            Map mapping = (Map) tIter.next();
            
            // check operation
            if (!requestOp.equals(mapping.get(R2S_RESTOPERATION)))
                continue;
            
            // check if there is matching data
            boolean match = true;
            String pattern = (String) mapping.get(R2S_URL_PATH_MATCH);
            if (pattern != null)
            {
                SelectorCondition cond = new SelectorCondition(KEY_TEMP, pattern);
                // uriMatchData is shared across every pattern that is tried; the keys in it once
                // the loop ends are later turned into request parameters.
                match = cond.match(uriMatchData);
            }
            
            if (match)
            {
                // first matching mapping wins
                r2sMapping = mapping;
                break;
            }
        }
        // The temporary path exists only so SelectorCondition can compare the pattern against the
        // URL path, and it is removed before any template sees the context.
        GlobalContext.zdelete(KEY_TEMP);
        
        if (r2sMapping == null)
        {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2002", 
                    new Object[]{R2SMAPPING_PROPERTY_NAME, target, requestOp});
            throw new ConnectionException("No r2sMapping mapping matched for target "+target+" and operation "+requestOp);
        }
        
        // Extract HTTP headers form request array as these may be used in templates 
        Map<String, List<Object>> httpRequestHeaders = CollectionUtilities.getHeadersFromContext("/connection/request/headers");
        // Since the HTTP request headers will be set as Request SOAP headers, 
        // they need to be separated from SOAP request headers in context
        Map<String, List<Object>> requestHeaders = new HashMap<String, List<Object>>();
        // A request without headers still gets an empty map, so the nested httpHeaders entry, the
        // Content-Type lookup and the SOAP header additions below all work on a non-null map.
        if (httpRequestHeaders == null)
            httpRequestHeaders = new HashMap<String, List<Object>>();
        // The request header array is replaced by a single httpHeaders entry that holds the whole
        // HTTP header map. This keeps the HTTP headers apart from the SOAP headers added later,
        // and the response side looks up the same key.
        CollectionUtilities.addToHeaders(requestHeaders, HTTP_HEADERS, httpRequestHeaders);
        GlobalContext.zdelete("/connection/request/headers", true);
        CollectionUtilities.mergeIntoContext("/connection/request/headers", requestHeaders, true); 
                
        // extract parameters from JSON if needed
        Map<String, List<String>> params = new HashMap<String, List<String>>();        
        // The charset comes from the Content-Type header and falls back to utf-8; it is used to
        // decode the body and form data and is repeated in the outgoing SOAP Content-Type.
        String charset = MIMEUtilities.getCharacterEncoding(httpRequestHeaders, "utf-8");
        Object body = GlobalContext.zget("/connection/request/body", null);
        if (body != null)
        {
        	// Get "Content-Type" header value in array
        	Entry<String,List<Object>> temp = CollectionUtilities.getFirstIngoreCase(httpRequestHeaders, "Content-Type");
            // Only the first Content-Type value, matched case-insensitively, is examined, and
            // matching is by prefix, so "application/json; charset=utf-8" counts as JSON. Bodies
            // of any other type add no parameters and are replaced by the SOAP body later.
            if (temp != null)
            {
            	String ct = (String) temp.getValue().get(0);
	        	// Check for JSON messages and decode 
		        if (ct.startsWith("application/json") || ct.startsWith("text/json"))
		        {
		            Object json = null;
		        	try
		            {
		        		String jsonString = DataUtilities.convertToString(body, charset);
		        		json = Json.decode(jsonString);
		            }
		            catch (IOException e)
		            {
		                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2003", new Object[]{e});
		                throw e;
		            }
		            // The decoded JSON structure is exposed to the templates at
		            // /connection/r2s/body; it is not split into parameters.
		            GlobalContext.zput("/connection/r2s/body", json);
		        }
		        else if (ct.startsWith("application/x-www-form-urlencoded"))
		        {
		        	// Decode url encoded parameters
		        	try
		            {
		        		String encString = DataUtilities.convertToString(body, charset);
		        		StringTokenizer st = new StringTokenizer(encString,"&");				
		        		while (st.hasMoreTokens())
		        		{
		        			String element = st.nextToken();
		        			// The split is limited to two parts, so "a=b=c" yields key "a" and
		        			// value "b=c", and a bare "flag" yields key "flag" with an empty
		        			// value. URLDecoder also turns '+' into a space here.
		        			String[] items = element.split("=", 2);
		        			String key = URLDecoder.decode(items[0], charset);
		        			String value = "";
		        			if (items.length > 1)
		        			{
		        				value = URLDecoder.decode(items[1], charset);
		        			}	
		        			// Repeated names accumulate rather than overwrite, so "x=1&x=2" gives
		        			// x the values 1 and 2 in that order.
		        			addParam(params, key, value);
		        		}
		            }
		            catch (IOException e)
		            {
		                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2004", new Object[]{e}, e);
		                throw e;
		            }
		        	
		        }		        	
            }            
        }
        // Get URL parameters        
        for (String key : uriMatchData.keySet())
        {
            // These keys describe the match itself rather than named path segments, so they are
            // skipped; every other non-null entry becomes a parameter through its toString value.
            if (key.equals("matchedURI")
                    || key.equals("pathInfo")
                    || key.equals("params"))
                continue;
            
            Object obj = uriMatchData.get(key);
            if (obj != null)
            	addParam(params, key, obj.toString());
        }
        // Get parameters from query string
        String queryString = targetURI.getRawQuery();
        if (queryString != null) {
        		// Query parameters are always decoded as UTF-8, whatever charset was found in the
        		// request headers.
        		StringTokenizer tokenizer = new StringTokenizer(queryString,"&");
        		while (tokenizer.hasMoreElements()) {
        			String tToken = (String)tokenizer.nextElement();
        			int tIndex = tToken.indexOf("=");
        			// Query parameters are percent-decoded after splitting, keeping '+', unlike form parameters.
        			// Tokens with no '=' or with an empty name are ignored. Values for a repeated
        			// name accumulate with form and path values in the same list.
        			if (tIndex > 0)
        			{
        				// Turning '+' into %2B before decoding makes URLDecoder yield a literal
        				// plus; for example "q=a+b%20c" gives q the value "a+b c".
        				String tName = URLDecoder.decode(tToken.substring(0, tIndex).replace("+", "%2B"), "UTF-8");
        				String tValue = URLDecoder.decode(tToken.substring(tIndex + 1).replace("+", "%2B"), "UTF-8");
        				addParam(params, tName, tValue);
        			}
        		}
                
        }
        // Parameters are stored as String arrays and keep the order in which they were gathered:
        // form body, then path match, then query. For example, a form value id=1 with a query
        // ?id=2 gives id the array ["1","2"].
        GlobalContext.zput("/connection/r2s/params", convertStringMap(params));
        
        // The body template is checked only after the parameters are built, so a missing template
        // fails after the request headers have already been rewritten.
        String bodyTemplate = (String)r2sMapping.get(R2S_SOAPBODY_TEMPLATE);
        if (bodyTemplate == null)
        {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2005", 
                    new Object[]{R2S_SOAPBODY_TEMPLATE, requestOp});
            throw new ConnectionException("No "+R2S_SOAPBODY_TEMPLATE+" for operation "+requestOp);
        }
        
        // ViewEngine.render renders whatever view is at /request/view into /request/writer, so
        // both are saved here, temporarily swapped, and restored in finally blocks; otherwise the
        // caller's own page rendering would write into the SOAP buffer.
        Object origWriter = null;
        Object origView = null;
        String soapBodyContents = null;
        String soapHeaderContents = null;
        
        // apply body mapping
        origWriter = GlobalContext.zget("/request/writer");
        origView = GlobalContext.zget("/request/view", null);
        try
        {
            // swap view and writers
            GlobalContext.zput("/request/view", bodyTemplate);
            // Each render gets a fresh StringWriter, so the body and header outputs are captured
            // separately and never concatenated.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            GlobalContext.zput("/request/writer", pw);
    
            // render the view
            ViewEngine.render();

            // obtain the changed view
            soapBodyContents = removeWhitespace(sw.toString());
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "handleOnRequest", "SOAP Body contents: {0}", new Object[]{soapBodyContents});
        }
        catch (RuntimeException e)
        {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2006", new Object[]{e}, e);
            throw e;
        }
        finally
        {
            // restore original writer and view
            GlobalContext.zput("/request/writer", origWriter);
            GlobalContext.zput("/request/view", origView);
        }
        
        // Output starting with an html tag is rejected rather than sent as the SOAP body.
        if (soapBodyContents.startsWith("<HTML>") || soapBodyContents.startsWith("<html>"))
        {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2007", new Object[]{soapBodyContents});
            throw new ConnectionException("Rendered SOAP body is invalid: "+soapBodyContents);
        }
        
        // The header template is optional; when it is present it goes through the same
        // swap-render-restore sequence and the same html check as the body.
        String headerTemplate = (String)r2sMapping.get(R2S_SOAPHEADER_TEMPLATE);
        if (headerTemplate != null)
        {
            // apply header mapping
            try
            {
                // swap view and writers
                GlobalContext.zput("/request/view", headerTemplate);
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                GlobalContext.zput("/request/writer", pw);
        
                // render the view
                ViewEngine.render();

                // obtain the changed view
                soapHeaderContents = removeWhitespace(sw.toString());
                if (_logger.isLoggable(Level.FINEST))
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "handleOnRequest", "SOAP Header contents: {0}", new Object[]{soapHeaderContents});
            }
            catch (RuntimeException e)
            {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2008", new Object[]{e}, e);
                throw e;
            }
            finally
            {
                // restore original writer and view
                GlobalContext.zput("/request/writer", origWriter);
                GlobalContext.zput("/request/view", origView);
            }
            
            if (soapHeaderContents.startsWith("<HTML>") || soapHeaderContents.startsWith("<html>"))
            {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "handleOnRequest", "CWPZA2009", new Object[]{soapHeaderContents});
                throw new ConnectionException("Rendered SOAP headers are invalid: "+soapHeaderContents);
            }
        }
        
        // The SOAP version is taken from the r2s data, defaulting to the configured version;
        // anything other than 1.2 is treated as 1.1
        Object configuredSoapVersion = GlobalContext.zget(SOAP_VERSION_CONFIG_KEY);
        
        // Both values are read only after rendering, so anything present under /connection/r2s at
        // that point overrides the configured version and the mapping's SOAPAction.
        String soapVersion = (String) GlobalContext.zget
            ("/connection/r2s/SOAPVersion",
                    configuredSoapVersion == null ? null : configuredSoapVersion.toString());
        
        // SOAPAction from the r2s data overrides the one specified in r2sMapping
        String soapAction = (String)GlobalContext.zget("/connection/r2s/SOAPAction", r2sMapping.get(R2S_SOAP_ACTION));
        
        // Set appropriate headers depending on SOAP version        
        // Remove original content type depending on SOAP version
        // setup HTTP request headers according to SOAP protocol
        CollectionUtilities.removeAllIgnoreCase(httpRequestHeaders, "Content-Type");
        // Set content type 
        String ct = "1.2".equals(soapVersion) ? "application/soap+xml" + "; charset=" + charset : "text/xml; charset=" + charset;
        
        // If SOAP action has user defined value
        if (soapAction != null)
        {
        	// An empty action is sent as two quote characters, giving a header value of "" instead
        	// of a blank value.
        	String soapActionHeader = "".equals(soapAction) ? "\"\"" : soapAction;
        	
            // With SOAP 1.2, charset utf-8 and action urn:op, the Content-Type becomes
            // "application/soap+xml; charset=utf-8; action=urn:op" and no SOAPAction header is
            // added; for 1.1 the action goes into a separate SOAPAction header.
            if ("1.2".equals(soapVersion))
            {
                //If version 1.2, add into content type field
                ct = ct + "; action=" + soapActionHeader;
            }
            else
            {
                CollectionUtilities.addToHeaders(httpRequestHeaders, "SOAPAction", soapActionHeader);
            }
        }
        // If not version 1.2 and no SOAP action set
        else if (!"1.2".equals(soapVersion))
        {
            // A SOAP 1.1 request always gets a SOAPAction header, which is empty when neither the
            // r2s data nor the mapping supplied one.
            CollectionUtilities.addToHeaders(httpRequestHeaders, "SOAPAction", "");
        }
        // Replace content type
        CollectionUtilities.addToHeaders(httpRequestHeaders, "Content-Type", ct);
        
        // The rendered header XML is stored beside httpHeaders under allSOAPHeaders and merged
        // back into the request header array.
        if (soapHeaderContents != null)
        {
            CollectionUtilities.addToHeaders(requestHeaders, ALL_SOAP_HEADERS, soapHeaderContents);
            CollectionUtilities.mergeIntoContext("/connection/request/headers", requestHeaders, true);
        }
        
        // setting protocol to soap
        GlobalContext.zdelete("/connection/request/protocol", true);
        // The previous protocol subtree is deleted first, so a protocol version left from the
        // original HTTP request is dropped. A version is written only for 1.2, which leaves 1.1 as
        // the case with no version entry.
        GlobalContext.zput("/connection/request/protocol/_name", "soap");
        if ("1.2".equals(soapVersion))
            GlobalContext.zput("/connection/request/protocol/version", "1.2");
        
        // setting operation to post and target
        GlobalContext.zput("/connection/request/operation", "POST");
        // The operation is forced to POST and the body replaced by the SOAP envelope contents,
        // whatever the original method and body were.
        if (endpointAddress != null)
        {
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "handleOnRequest", "Setting new target to: {0}", new Object[]{endpointAddress});
            GlobalContext.zput("/connection/request/target", endpointAddress);
        }
        // Set the body to SOAP body contents
        GlobalContext.zput("/connection/request/body", soapBodyContents);
        
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "handleOnRequest", "EXIT: this:{0} soapBodyContents:{1}", 
                    new Object[]{this, soapBodyContents});
		
	}	
	
	/**
	 * Handle response
	 */
	@SuppressWarnings("unchecked")
    public void onResponse()
	{
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onResponse", "ENTRY: this: {0}", new Object[]{this});

	    // By this point the body may be a stream, string, bytes, a Reader, null, or an exception
	    // placed by onRequest.
	    Object response = GlobalContext.zget("/connection/response/body", (Object) null);
	    Map<String, List<Object>> responseHeaders = CollectionUtilities.getHeadersFromContext("/connection/response/headers");
	    
	    // Extract response HTTP headers that were stored in HTTP_HEADERS array location
	    Map<String, List<Object>> resHTTPHeaders = null;
        if (responseHeaders != null) {          
            // The httpHeaders entry is removed from the working map and its first value is taken
            // as the nested map of real HTTP headers; without that entry the response is never
            // treated as XML.
            List<Object> temp = responseHeaders.remove(HTTP_HEADERS);
            if (temp != null)
                resHTTPHeaders = (Map<String, List<Object>>) temp.get(0);
        }
		
		// Boolean indicates if the response contains XML that needs to be converted to JSON 
	    boolean isXMLResponse = false;
	    // Only text/xml and application/soap+xml prefixes of the first Content-Type count as XML,
	    // so a SOAP response with another content type falls through to the non-SOAP branch.
	    if (resHTTPHeaders != null) {	    	
	    		Entry<String,List<Object>> temp = CollectionUtilities.getFirstIngoreCase(resHTTPHeaders, "Content-Type");
		    if (temp != null) {
		    	String ct = (String)temp.getValue().get(0);
		        // check if response body has any form of XML content
		        isXMLResponse = ct.startsWith("text/xml") || ct.startsWith("application/soap+xml");
		    }
	    }
            
        if (isXMLResponse && response != null)
        {
            // transform to JSON
            try
            {
                String json = null;
                // Strings are encoded as UTF-8 bytes, while InputStream and byte[] bodies go to
                // the transformer unchanged.
                if (response instanceof InputStream)
                    json = XMLToJSONTransformer.transform((InputStream)response);
                else if (response instanceof String)
                    json = XMLToJSONTransformer.transform(new ByteArrayInputStream(((String)response).getBytes("UTF-8")));
                else if (response instanceof byte[])
                    json = XMLToJSONTransformer.transform(new ByteArrayInputStream((byte[])response));
                else if (response instanceof Reader) {
                	byte[] b = DataUtilities.convertToBytes(response, null);
                    json = XMLToJSONTransformer.transform(new ByteArrayInputStream(b));
   	        	 }        
                
                if (_logger.isLoggable(Level.FINEST))
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "onResponse", "Returning JSON: {0}", new Object[]{json});
            
                // On success the body becomes the JSON text, and the whole response header array
                // is replaced by one with only Content-Type application/json, discarding the
                // original HTTP and SOAP headers.
                GlobalContext.zput("/connection/response/body", json);
                
                // change content type
                Map<String, List<Object>> newResponseHeaders = new HashMap<String, List<Object>>();
                             
                CollectionUtilities.addToHeaders(newResponseHeaders, "Content-Type", "application/json");
                GlobalContext.zdelete("/connection/response/headers", true); 
                CollectionUtilities.mergeIntoContext("/connection/response/headers", newResponseHeaders, true);
            }
            catch (Exception e)
            {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onResponse", "CWPZA2010", new Object[]{e}, e);

                // Any failure during conversion, including I/O and charset errors, replaces the
                // body with the exception instead of propagating it.
                GlobalContext.zput("/connection/response/body", e);
            }

        }
        else if (response == null)
        {
            // no content type
            
            // reponse body is null, remove http headers (original content types) if any
            Map<String, List<Object>> newResponseHeaders = new HashMap<String, List<Object>>();
            
            // An empty response keeps no headers at all, so no stale XML Content-Type describes a
            // body that does not exist.
            GlobalContext.zdelete("/connection/response/headers", true);
            CollectionUtilities.mergeIntoContext("/connection/response/headers", newResponseHeaders, true);
           
            GlobalContext.zput("/connection/response/body", null);
            
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "onResponse", "No response body");         
        }
        else if (!(response instanceof Throwable))
        {
            // response body is not SOAP XML, replace it with an exception
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "onResponse", "Response body was not SOAP. Response: {0}", new Object[]{response});
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onResponse", "CWPZA2011", new Object[]{response});
            // A non-XML body that is not already an exception is replaced with a
            // ConnectionException; existing Throwable bodies pass through unchanged.
            GlobalContext.zput("/connection/response/body", new ConnectionException("Response body was not SOAP: "+response));
        }
        
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onResponse", "EXIT: this: {0}", new Object[]{this});      
	}
	

	   /**
	    * Appends a value to the list for the key, creating the list on first use, so the insertion
	    * order of repeated names is kept.
	    */
	   private void addParam(Map<String, List<String>> params, String key, String value)
	    {               
	        if (_logger.isLoggable(Level.FINEST))
	            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "addParam", "Adding parameter: {0} -> {1}", new Object[]{key, value});    
	        
	        List<String> existing = params.get(key);
	        if (existing != null)
	            existing.add(value);
	        else
	        {
	            List<String> vals = new ArrayList<String>();
	            vals.add(value);
	            params.put(key, vals);
	        }
	    }
	    
	    /**
	     * Copies each value list into an array of the same length and order; an empty input map
	     * gives an empty result.
	     */
	    private Map<String, String[]> convertStringMap(Map<String, List<String>> orig)
	    {
	        Map<String, String[]> map = new HashMap<String, String[]>();
	        for (String key : orig.keySet())
	        {
	            List<String> l = orig.get(key);
	            String[] s = l.toArray(new String[l.size()]);
	            map.put(key, s);
	        }
	        return map;
	    }
	    
	    /**
	     * States of the removeWhitespace scanner: inside markup, inside a [- ... -] section kept
	     * verbatim, inside text content, or between elements.
	     */
	    private enum WhitespaceState
	    {
	        IN_TAG,
	        IN_SIGNIFICANT,
	        IN_TEXT,
	        OTHER
	    }
	    
	    /**
	     * Strips formatting whitespace from rendered templates in a single pass. For example,
	     * "<a>\n  <b> x y \n</b>[-  k -]</a>" becomes "<a><b>x y</b>  k </a>": whitespace between
	     * tags and trailing whitespace in text are dropped, inner spaces in text are kept, and the
	     * section markers are removed while their contents are kept.
	     */
	    private String removeWhitespace(String xml)
	    {
	        // Need to remove these \n\t etc.  White space as these may show up as &#10; which
	        // are invalid for some validation libraries
	        
	        WhitespaceState state = WhitespaceState.OTHER;
	        StringBuilder sb = new StringBuilder();
	        // Counts the whitespace characters appended at the current end of a text run; they are
	        // appended provisionally and deleted only if a tag or a significant section follows,
	        // so spaces between words survive.
	        int questionable = 0;
	        // loop through each character; trailing whitespace in text is dropped when a tag
	        // or significant section follows, text between "[-" and "-]" is kept as is
	        for (int i = 0; i < xml.length(); i++)
	        {
	            char c = xml.charAt(i);
	            switch (state)
	            {
	              case IN_TEXT:
	                  if (c=='<')
	                  {
	                      // we encountered the start of a tag, trailing whitespace is insignificant
	                     state = WhitespaceState.IN_TAG;
	                     // when entering tag remove insignificant whitespace
	                     if (questionable > 0)
	                     {
	                         // Removes the provisional trailing whitespace; the '<' itself is
	                         // still appended by the sb.append below.
	                         sb.delete(sb.length()-questionable, sb.length());
	                     }
	                     questionable = 0;
	                  }
	                  else if (c=='[' && xml.length() > i+1 && xml.charAt(i+1)=='-')
	                  {
	                      // we encountered the start of a significant section, trailing whitespace is insignificant
	                     state = WhitespaceState.IN_SIGNIFICANT;
	                     if (questionable > 0)
	                     {
	                         sb.delete(sb.length()-questionable, sb.length());
	                     }
	                     questionable = 0;
	                     // Skips the '-' of the "[-" marker as well, so neither marker character
	                     // reaches the output.
	                     i++;
	                     continue;
	                  }
	                  else if (c==' ' || c=='\n' || c=='\r' || c=='\t')
	                  {
	                      questionable++;
	                  }
	                  else
	                  {
	                      questionable = 0;
	                  }
	                  sb.append(c);
	                  break;
	                  
	              case IN_TAG:
	                  // Inside a tag, newlines, carriage returns and tabs are dropped, and a space
	                  // is dropped only when the input character before it is a space. For
	                  // example, "<a\n  b>" becomes "<a b>", because the first space follows a
	                  // newline.
	                  if ((c=='\n' || c=='\r' || c=='\t') ||
	                          (c==' ' && i>0 && xml.charAt(i-1)==' '))
	                      continue;
	                  if (c=='>')
	                      state = WhitespaceState.OTHER;
	                  sb.append(c);
	                  break;
	                  
	              case IN_SIGNIFICANT:
                      // Everything up to "-]" is copied as is, including whitespace and '<'
                      // characters; after the section the scanner returns to the between-tags
                      // state, not to text.
                      if (c=='-' && xml.length() > i+1 && xml.charAt(i+1)==']')
                      {
                         // we have reached the end of the significant section
                         state = WhitespaceState.OTHER;
                         i++;
                         continue;
                      }
                      sb.append(c);
                      break;
	                  
	                  
	                  // between tags, whitespace is dropped
	              default:
	                  // Whitespace outside text and tags is discarded outright; a leading
	                  // non-whitespace character other than '<' or "[-" starts a text run.
	                  if (c==' ' || c=='\n' || c=='\r' || c=='\t')
	                      continue;
	                  if (c=='[' && xml.length() > i+1 && xml.charAt(i+1)=='-')
	                  {
	                      // we encountered the start of a significant section
	                     state = WhitespaceState.IN_SIGNIFICANT;
	                     i++;
	                     continue;
	                  }
	                  if (c=='<')
	                  {
	                      // we encountered the start of a tag
	                     state = WhitespaceState.IN_TAG;
	                     sb.append(c);
	                  }
	                  else
	                  {
	                      state = WhitespaceState.IN_TEXT;
	                      sb.append(c);
	                  }
	                  break;
	            }
	        }
	        return sb.toString();
	    }
	    
}
