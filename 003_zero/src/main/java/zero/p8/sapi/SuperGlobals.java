/*
 * Builds the PHP super global variables of a request on demand from the request data held in
 * GlobalContext. The constructor binds each super global name in the SuperGlobal scope to this
 * callback object, and resolveValue builds the matching value (a string or a map) each time it is
 * called with a name. Values taken from the query string, POST parameters and cookies pass through
 * handleStringEscape, which asks get_magic_quotes_gpc once per instance and then applies
 * addslashes when that returned a positive integer. Array-style labels such as "a[b][]" are turned
 * into nested maps by SuperGlobalArrayGenerator. The static copy method moves stored raw post data
 * into another runtime manager.
 */
package zero.p8.sapi;

import com.ibm.phpj.reflection.XAPIPassSemantics;
import com.ibm.phpj.sapi.RuntimeManager;
import com.ibm.phpj.xapi.ConfigurationService;
import com.ibm.phpj.xapi.ErrorService;
import com.ibm.phpj.xapi.InvocationService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.ScriptVariables;
import com.ibm.phpj.xapi.VariableScope;
import com.ibm.phpj.xapi.VariableService;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueCallback;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.util.FirstElementList;

public class SuperGlobals implements XAPIValueCallback 
{
	private static final String CLASS_NAME = SuperGlobals.class.getCanonicalName();
	
	/**
	 * Uses the "zero.p8.sapi.messages" bundle, so message keys such as
	 * ZERO_RAW_POST_DATA_READ_FAILED are looked up there.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");
	
	/**
	 * At most this many bytes of the request body are read into HTTP_RAW_POST_DATA; anything past
	 * 8192 bytes is never read.
	 */
	private static final int MAX_RAW_POST_DATA_LEN = 8 * 1024; // 8K bytes
	/**
	 * GlobalContext prefix under which resolveValue stores the raw post data, so that copy can
	 * find it again.
	 */
	private static final String SUPER_GLOBAL_URL = "/request/phpsuperglobal/";
	private static final String SERVER_SOFTWARE_NAME = "ProjectZero";
	private static final String RAW_POST_DATA_VARIABLE_NAME = "HTTP_RAW_POST_DATA";

	private HandlerInfo handlerInfo;
	
	/**
	 * resolveValue maps a name with valueOf, so each constant must be spelled exactly as the PHP
	 * variable name it serves.
	 */
	private enum PHPSuperGlobals { _SERVER, _COOKIE, _GET, _POST,_ENV, _REQUEST, HTTP_RAW_POST_DATA, _FILES };
	
	/**
	 * The constant names are used as the $_SERVER keys exactly as written, including the
	 * lower-case argv.
	 */
	public enum ServerKeys { PHP_SELF,
	    			     argv,
	    			     SERVER_ADDR,
	    			     SERVER_NAME,
	    			     SERVER_SOFTWARE,
	    			     SERVER_PROTOCOL,
	    			     REQUEST_METHOD,
	    			     REQUEST_TIME,
	    			     QUERY_STRING,
	    			     DOCUMENT_ROOT,
	    			     HTTP_ACCEPT,
	    			     HTTP_ACCEPT_CHARSET,
	    			     HTTP_ACCEPT_ENCODING,
	    			     HTTP_ACCEPT_LANGUAGE,
	    			     HTTP_CONNECTION,
	    			     HTTP_HOST,
	    			     HTTP_REFERER,
	    			     HTTP_USER_AGENT,
	    			     HTTP_CONTENT_TYPE,
	    			     HTTP_SOAPACTION,
	    			     HTTPS,
	    			     REMOTE_ADDR,
	    			     REMOTE_HOST,
	    			     REMOTE_PORT,
	    			     SCRIPT_FILENAME,
	    			     SERVER_PORT,
	    			     SCRIPT_NAME,
	    			     REQUEST_URI
	};
	
	/**
	 * Seconds since the epoch, taken once in the constructor, so every $_SERVER map built by this
	 * instance reports the same REQUEST_TIME.
	 */
	private long requestTime;
	
	private VariableService variableSvc = null;
	private InvocationService invocationSvc = null;
	private ConfigurationService configurationSvc = null;
	private ErrorService errorSvc = null;

	/**
	 * Outcome of the get_magic_quotes_gpc query; stays false until that query returns a positive
	 * Integer.
	 */
	private boolean bMagicQuotes = false;
	private boolean setMagicQuotes = false; 	
	/**
	 * handleListEscape rewrites Cookie objects in place, and both $_COOKIE and $_REQUEST call
	 * buildCookieMap, so this flag stops a value from being escaped twice.
	 */
	private boolean cookiesEscaped = false;
	
	public SuperGlobals(RuntimeManager manager, HandlerInfo handlerInfo) {
		this.handlerInfo = handlerInfo;
		requestTime = System.currentTimeMillis()/1000L;
		variableSvc = manager.getRuntimeServices().getVariableService();
		invocationSvc = manager.getRuntimeServices().getInvocationService();
		ScriptVariables superGlobalVariables = variableSvc.getVariables(VariableScope.SuperGlobal);
		configurationSvc = manager.getRuntimeServices().getConfigurationService();
		errorSvc = manager.getRuntimeServices().getErrorService();
		for( PHPSuperGlobals  superGlobal : PHPSuperGlobals.values() ) {
			superGlobalVariables.set(superGlobal.name(), this, false, 0);
		}
	}


	/**
	 * The flag is set before the call, so if invocationSvc is null or the return value is not an
	 * Integer, the query is still treated as done and escaping stays off.
	 */
	void SetMagicQuotes()
	{
        /* Ask get_magic_quotes_gpc() once whether GPC input has to be escaped */
		Object[] arguments = new Object[0];
		setMagicQuotes = true;
		
		if (invocationSvc != null) {
			RuntimeContext newContext = invocationSvc.createRuntimeContext(arguments, null);
			invocationSvc.invokeFunction("get_magic_quotes_gpc", newContext);
			Object result = newContext.getReturnValue();
			if (result != null && result instanceof Integer) {
				bMagicQuotes =  ((Integer) result).intValue() > 0;
			}
		}
	}

	/**
	 * With magic quotes on, the input is passed by value to PHP's addslashes, so O'Reilly comes
	 * back as O\'Reilly; otherwise the input is returned unchanged.
	 */
	String handleStringEscape(String input)
	{
		if (setMagicQuotes == false ) { 
			SetMagicQuotes();
		}
		
		if (bMagicQuotes)
		{			
			Object[] arguments = new Object[1];
			arguments[0] = variableSvc.createString(input);
			XAPIPassSemantics[] semantics = new XAPIPassSemantics[1];
			for (int i=0; i < 1; i++) {
				semantics[i] = XAPIPassSemantics.ByValue;
			}
			RuntimeContext newContext = invocationSvc.createRuntimeContext(arguments, semantics);
			invocationSvc.invokeFunction("addslashes", newContext);
			XAPIString result = (XAPIString)newContext.getReturnValue();
			return result.getString();
		}
		else {
			return input;
		}
	}
	
	/**
	 * Escapes every non-null cookie value in every list of the map, replacing the value on the
	 * Cookie object itself.
	 */
	void handleListEscape(Map<String, List<Cookie> > input){
		if (setMagicQuotes == false ) { 
			SetMagicQuotes();
		}
	
		if (!bMagicQuotes) {
			return;
		}
		
		Set input_keys = input.keySet();
		for(Iterator input_iterator = input_keys.iterator(); input_iterator.hasNext(); ) {
			Object input_key = input_iterator.next();
			List<Cookie> input_value = input.get(input_key);
			for(Iterator cookie_iterator = input_value.iterator(); cookie_iterator.hasNext(); ) {
				Cookie cookie = (Cookie)cookie_iterator.next();
				if (cookie != null ) {
					cookie.setValue(this.handleStringEscape(cookie.getValue()));
				}
			}
		}
		
	}
	
	/**
	 * Reads the request input stream into a fixed buffer until end of stream or until the buffer
	 * is full, then returns a copy trimmed to the bytes read; a 3000-byte body gives a 3000-byte
	 * array. It returns null when there is no input stream or when reading throws.
	 */
	private static byte[] getHttpRawPostData() {
		byte rawBytes[] = new byte[MAX_RAW_POST_DATA_LEN];
		byte retBytes[];
		int postDataLen = 0;
		Arrays.fill(rawBytes, (byte)0);
		
		InputStream requestIs = (InputStream) GlobalContext.zget("/request/input");
		
		logger.logp(Level.FINE, CLASS_NAME, "getHttpRawPostData", "Setting up $HTTP_RAW_POST_DATA");
		
		if( requestIs == null ) {
			return null;
		}
		
		try {
			while( postDataLen < MAX_RAW_POST_DATA_LEN ) {
				int readLen = 0;
				// The length passed never goes past the free space left in the buffer, so
				// postDataLen stays within MAX_RAW_POST_DATA_LEN.
				readLen = requestIs.read(rawBytes, postDataLen, (MAX_RAW_POST_DATA_LEN - postDataLen));
				if( readLen < 0 ) break;
				postDataLen +=readLen;
			}
		} catch( Exception ex ) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getHttpRawPostData", "ZERO_RAW_POST_DATA_READ_FAILED",
					      ex);
			return null; 
		}

		if( postDataLen > MAX_RAW_POST_DATA_LEN ) {
			logger.logp(Level.SEVERE, CLASS_NAME, "getHttpRawPostData", "ZERO_RAW_POST_DATA_LIMIT_EXCEEDED", MAX_RAW_POST_DATA_LEN);
			return null;
		}
		
		logger.logp(Level.FINE, CLASS_NAME, "getHttpRawPostData", "Returning bytes " + postDataLen);
		retBytes = new byte[postDataLen];
		System.arraycopy(rawBytes, 0, retBytes, 0, postDataLen);
		return retBytes;
	}
	
	/**
	 * Builds a new map on each call; query-string and header entries are added only when the value
	 * is present, while the other entries are put even if GlobalContext returns null.
	 */
	private Map<String, Object> getServerGlobal() {
		String value;
		Map<String, Object> serverMap = new HashMap<String, Object>();
		serverMap.put(ServerKeys.PHP_SELF.name(), GlobalContext.zget("/request/path") );
		String queryString = (String) GlobalContext.zget("/request/queryString", null);
		if( queryString != null ) {
			serverMap.put(ServerKeys.argv.name(), GlobalContext.zget("/request/queryString", null));
			serverMap.put(ServerKeys.QUERY_STRING.name(), GlobalContext.zget("/request/queryString", null) );
		}
		serverMap.put(ServerKeys.SERVER_NAME.name(), GlobalContext.zget("/request/serverName"));
		serverMap.put(ServerKeys.DOCUMENT_ROOT.name(), GlobalContext.zget("/config/root"));

		GlobalContext.zlist("/request/headers/in");
		
		value = (String) GlobalContext.zget("/request/headers/in/Accept", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_ACCEPT.name(), value);
		}
		
		value = (String) GlobalContext.zget("/request/headers/in/Accept-Charset", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_ACCEPT_CHARSET.name(), value);
		}

		value = (String) GlobalContext.zget("/request/headers/in/Accept-Encoding", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_ACCEPT_ENCODING.name(), value);
		}

		value = (String) GlobalContext.zget("/request/headers/in/Accept-Language", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_ACCEPT_LANGUAGE.name(), value);
		}

		value = (String) GlobalContext.zget("/request/headers/in/Connection", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_CONNECTION.name(), value);
		}

		value = (String) GlobalContext.zget("/request/headers/in/Host", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_HOST.name(), value);
		}

		value = (String) GlobalContext.zget("/request/headers/in/Referer", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_REFERER.name(), value);
		}
		
		value = (String) GlobalContext.zget("/request/headers/in/User-Agent", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_USER_AGENT.name(), value);
		}
		
		value = (String) GlobalContext.zget("/request/headers/in/Content-Type", null);
		if( value != null ) {
			// The Content-Type header is stored under the literal key "HTTP_CONTENT-TYPE", not the
			// name of the HTTP_CONTENT_TYPE constant.
			serverMap.put("HTTP_CONTENT-TYPE", value);
		}
	
		value = (String) GlobalContext.zget("/request/headers/in/SoapAction", null);
		if( value != null ) {
			serverMap.put(ServerKeys.HTTP_SOAPACTION.name(), value);
		}

		value = (String) GlobalContext.zget("/request/scheme");
		// HTTPS is set only when the scheme equals "HTTPS" ignoring case, and its value is the
		// scheme string as given.
		if( value.equalsIgnoreCase("HTTPS") ) {
			serverMap.put(ServerKeys.HTTPS.name(), value);
		}
		value = (String) GlobalContext.zget("/request/protocol", null);
		if( value != null ) {
			serverMap.put(ServerKeys.SERVER_PROTOCOL.name(), value);
		}
		serverMap.put(ServerKeys.REMOTE_ADDR.name(), GlobalContext.zget("/request/remoteAddress"));
		serverMap.put(ServerKeys.REMOTE_HOST.name(), GlobalContext.zget("/request/remoteHost"));
		serverMap.put(ServerKeys.REMOTE_PORT.name(), GlobalContext.zget("/request/remotePort"));
		serverMap.put(ServerKeys.SCRIPT_FILENAME.name(), handlerInfo.handler);
		serverMap.put(ServerKeys.SCRIPT_NAME.name(), GlobalContext.zget("/request/path"));
		serverMap.put(ServerKeys.SERVER_PORT.name(), GlobalContext.zget("/request/serverPort"));
		serverMap.put(ServerKeys.REQUEST_METHOD.name(), GlobalContext.zget("/request/method"));
		serverMap.put(ServerKeys.REQUEST_URI.name(), GlobalContext.zget("/request/uri"));
		serverMap.put(ServerKeys.REQUEST_TIME.name(), requestTime);
		serverMap.put(ServerKeys.SERVER_SOFTWARE.name(), SERVER_SOFTWARE_NAME );
		return serverMap;
	}
	
	/**
	 * URLDecoder turns '+' into a space. Returns null if UTF-8 is unsupported or the parameter
	 * holds a malformed escape such as "%zz".
	 */
	private String decodeURLParameter(String param) {
		String decodedParam = null;
		
		try {
			decodedParam = URLDecoder.decode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Both failures are logged and yield null, and the callers then keep the raw,
			// undecoded text.
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "addParam", "DECODE_ERROR", "unable to decode parameter from request header", e);
		} catch (IllegalArgumentException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "addParam", "DECODE_ERROR", "unable to decode parameter from request header", e);
		}
		
		return decodedParam;
	}
	
	
	/**
	 * Splits the query string on '&' with a StringTokenizer, so empty segments as in "a=1&&b=2"
	 * are skipped. Each element is split at its first '=', so "a=b=c" gives label "a" and value
	 * "b=c". Labels are decoded but not escaped, and values are both decoded and escaped. A later
	 * plain key overwrites an earlier one. The generator is new on each call, so "x[]=1&x[]=2"
	 * gives x => {0:"1", 1:"2"} every time.
	 */
	private Map<String, Object> buildPHPQueryStringMap() {
		SuperGlobalArrayGenerator arrayGen = new SuperGlobalArrayGenerator(errorSvc);
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		String queryString = (String) GlobalContext.zget("/request/queryString", null);
		if( queryString != null ) {
			StringTokenizer st = new StringTokenizer( queryString, "&" );
			while( st.hasMoreTokens() ) {
				String element = st.nextToken();
				String label, value;
				
		       /*
		        *  Split the element into its label and value.
		        */
		 		int index = element.indexOf( "=" );
		 		if( index > - 1 ) {
		 			label = element.substring( 0, index );
		 			value = element.substring( index + 1 );
		 		}
		 		else {
		 			/* Elements without '=' use the whole element as
		 			* both label and value.
		 			*/
		 			label = element;
		 			value = element;
		 		}
		 		
		 		String decodedLabel = decodeURLParameter(label);
		 		if (decodedLabel != null) {
		 			label = decodedLabel;
		 		}
		 		
		 		String decodedValue = decodeURLParameter(value);
		 		if (decodedValue != null) {
		 			value = decodedValue;
		 		}
		 		
		 		value = handleStringEscape(value);
		 	
		 		if(arrayGen.isArrayParam(label)) {
		    		// Given parameter is an array
					Integer nesting = this.configurationSvc.getIntegerProperty(null, "max_input_nesting_level");
		    		arrayGen.addArrayParam(result, label, value, nesting);
		    	} else {
					result.put( label, value );
				}
			}
		}
		return result;
	}
	
	/**
	 * Collects the request parameters, skipping any key that appears in queryParams with the same
	 * value as its last request value, so parameters that came only from the query string are left
	 * out. Keys have a leading '/' removed before use.
	 */
	private Map<String, Object> buildPOSTGlobal(Map<String, Object> queryParams) {
		Map<String, Object> params = new HashMap<String, Object>();
		List<String> requestParamKeys = GlobalContext.zlist("/request/params", false);
		SuperGlobalArrayGenerator arrayGen = new SuperGlobalArrayGenerator(errorSvc);
		
		for (String key:requestParamKeys) {
			if( key.startsWith("/")) {
				key = key.substring(1);
			}
			
			boolean existsInQuery =  ((queryParams != null) && queryParams.containsKey(key));
			// The "#*" suffix fetches the whole list of values for the key, and the non-array
			// branches use only its last element.
			FirstElementList list = (FirstElementList)GlobalContext.zget("/request/params/" + key + "#*");
			if(existsInQuery)
			{
				Object queryParamValue = queryParams.get(key);
				// queryParams holds decoded and escaped values, while the list value compared here
				// has not been escaped.
				if (!queryParamValue.equals(list.get(list.size()-1))) {
					Object val = list.get(list.size()-1);
					if (val instanceof String) {
						val = this.handleStringEscape((String)val); 
					}
					params.put(key, val);
				}
			}
			else if( arrayGen.isArrayParam(key) )
		    {
		        // Given parameter is an array
		        Iterator<String> it = list.iterator();
				// Each value of an array-style key is added separately, so "x[]" posted twice
				// yields indexed entries 0 and 1.
				while( it.hasNext()) 
				{
					String value = it.next();
					value = this.handleStringEscape(value);
		           	Integer nesting = this.configurationSvc.getIntegerProperty(null, "max_input_nesting_level");
					arrayGen.addArrayParam(params, key, value, nesting);
				}
			} else {
			  Object val = list.get(list.size()-1);
			  if (val instanceof String) {
				val = this.handleStringEscape((String)val);
			  }
			  params.put(key, val);
			}
 		}
		
		return params;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> buildCookieMap() {
		// The cookie map from GlobalContext is escaped in place on the first call only, then
		// converted by PHPCookieUtils.
		Map<String, List<Cookie> > map = (Map<String, List<Cookie> >) GlobalContext.zget("/request/cookies/in",null);
		if (!cookiesEscaped) {
			this.handleListEscape(map);  
			cookiesEscaped = true;
		}
		return PHPCookieUtils.convertToMap(map);
	}
	
	private Map<String, Object> buildREQUESTGlobal() {
		Map<String, Object> result = new HashMap<String, Object>();
		
        // Earlier maps take precedence: POST values, then query string values, then cookies.
		Map<String, Object> queryStringParams = buildPHPQueryStringMap();
		// The query string map is built once and also passed to buildPOSTGlobal. For example, a
		// key present both in POST data and in a cookie takes the POST value. Unlike the _POST
		// case, POST values are included whatever the request method is.
		Map<String, Object> input[] = new Map[] { buildPOSTGlobal(queryStringParams), queryStringParams, buildCookieMap() };
		
		for( Map<String, Object> map : input) {
			Iterator<String> keys = map.keySet().iterator();
			while( keys.hasNext() ) {
				String key = keys.next();
				if( result.containsKey(key) ) continue;
				result.put(key, map.get(key) );
			}
		}
		
		return result;
	}
	
	/**
	 * Copies only HTTP_RAW_POST_DATA, and only if resolveValue has already stored it in
	 * GlobalContext; src is used only in the log message.
	 */
	public static void copy(RuntimeManager dest, RuntimeManager src) {
		logger.logp(Level.FINE, CLASS_NAME, "copy", "Copying superglobals from " + src + " to " + dest);
		String post_data = (String) GlobalContext.zget(SUPER_GLOBAL_URL + PHPSuperGlobals.HTTP_RAW_POST_DATA.name(), null);
		if( post_data != null ) {
			dest.getRuntimeServices().getVariableService().setString(VariableScope.SuperGlobal, RAW_POST_DATA_VARIABLE_NAME, post_data, 0);
		}
	}
	
	/**
	 * Resolves the value for the given super global variable.
	 */
	public Object resolveValue( String variableName )
	{
		// valueOf throws IllegalArgumentException for any name that is not one of the
		// PHPSuperGlobals constants.
		PHPSuperGlobals superGlob = PHPSuperGlobals.valueOf( variableName );
		switch( superGlob )
		{
		case HTTP_RAW_POST_DATA:
		{
			byte[] rawData = getHttpRawPostData();
			if (rawData != null && rawData.length > 0)
			{
				// Decodes the bytes with the platform default charset.
				String value = new String( rawData);
				// register the super global variable in the context
				GlobalContext.zput(SUPER_GLOBAL_URL + superGlob.name(), value); 
				return value;
			}
			else
			{
				// An empty body or a missing input stream gives a null $HTTP_RAW_POST_DATA, and
				// nothing is stored in GlobalContext.
				return null;
			}
		}
		case _SERVER:
			return getServerGlobal();
		case _GET:
			return buildPHPQueryStringMap();
		case _POST:
			// $_POST only holds values when the request method is POST.
			if ("POST".equals(GlobalContext.zget( "/request/method" )))
			{
				Map<String, Object> queryStringParams = buildPHPQueryStringMap();
				return buildPOSTGlobal(queryStringParams);
			}
			return new HashMap<String, Object>();
		case _REQUEST:
			return buildREQUESTGlobal();
		// $_FILES and $_ENV always resolve to a new empty map.
		case _FILES:
		   return new HashMap<String, Object>();
		case _COOKIE:
		{
			logger.fine( "Get Cookies from the global context" );
			return buildCookieMap();
		}
		case _ENV: {
			return new HashMap<String, Object>();
		}
		}
		// Every case above returns, so this line is reached only because Java requires a return
		// after the switch.
		return null;
	}
}
