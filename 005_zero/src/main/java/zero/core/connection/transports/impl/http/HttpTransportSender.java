package zero.core.connection.transports.impl.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.Base64;
import zero.core.security.util.XOREncoder;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.framework.OutboundVirtualConnection;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.genericbnf.exception.UnsupportedMethodException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

/**
 * This class is used to issue an HTTP connection and send an HTTP request.
 */
public class HttpTransportSender
    {
    private static final String CLASS_NAME = HttpTransportSender.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(
            CLASS_NAME, Connection.class.getPackage().getName()+".messages");

    public static final String 
        CONNECT_TIMEOUT          = "connectionTimeout",
        READ_TIMEOUT             = "readTimeout",
        WRITE_TIMEOUT            = "writeTimeout",
        PROXY_HOST               = "proxyHost",
        PROXY_PORT               = "proxyPort",
        PROXY_USERID             = "proxyUserid",
        PROXY_PASSWORD           = "proxyPassword",
        USERID                   = "userid",
        PASSWORD                 = "password",
        HTTPS_CONFIG             = "httpsConfig",
        TRUSTSTORE               = "trustStore",
        TRUSTSTORE_PASSWORD      = "trustStorePassword",
        TRUSTSTORE_TYPE          = "trustStoreType",
        KEYSTORE                 = "keyStore",
        KEYSTORE_PASSWORD        = "keyStorePassword",
        KEYSTORE_TYPE            = "keyStoreType",
        DISABLE_TRUST_VERIFICATION = "disableTrustVerification",
        AUTHORIZATION            = "Authorization",
        PROXY_AUTHORIZATION      = "Proxy-Authorization",
        BASIC                    = "Basic",
        HOST                     = "Host";

    private int connectTimeout, writeTimeout, readTimeout;
    private String httpsConfig;
    private boolean hasAuthorizationCredentials, hasProxyAuthorizationCredentials;
    
    
    private String resource;
    private OutboundVirtualConnection  outboundVirtualConnection;
    private HttpTransportAddress       httpAddress;
    private HttpOutboundServiceContext outboundContext;
    private HttpRequestMessage         requestMessage;
    private HttpResponseMessage        responseMessage;
    private HttpTransportCallback      callbackHandler;
    private HttpTransportResponseInputStream  responseInputStream;
    private HttpTransportRequestOutputStream  requestOutputStream;
        
    /**
     * Constructor.
     * 
     * @param resource to be used in the HTTP request.
     * @throws Exception
     */
    public HttpTransportSender(String resource) throws Exception
        {
        this.resource = resource;

        if (_logger.isLoggable(Level.FINER))
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportSender", "ENTRY this:{0} resource:{1}", new Object[] { this, resource });
        
        // Configuration values are in seconds and stored in milliseconds. The default "15" becomes
        // 15000. A non-integer value throws ConnectionException, so construction fails.
        connectTimeout = readIntegerParameter(CONNECT_TIMEOUT, "15", "CWPZC1170") * 1000; // seconds -> miliseconds
        readTimeout    = readIntegerParameter(READ_TIMEOUT,    "60", "CWPZC1171") * 1000; // seconds -> miliseconds
        writeTimeout   = readIntegerParameter(WRITE_TIMEOUT,   "60", "CWPZC1172") * 1000; // seconds -> miliseconds
        
        if (_logger.isLoggable(Level.FINEST))
           LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "HttpTransportSender", "this:{0} connectTimeout:{1} readTimeout:{2} writeTimeout:{3}", 
                                                                             new Object[] { this, connectTimeout, readTimeout, writeTimeout });
        
        // establish outbound connection 
        String  proxyHost = readStringParameter(PROXY_HOST, null);
        // The proxy port is parsed even when no proxy host is set, so an invalid proxyPort fails
        // construction regardless.
        int proxyPort = readIntegerParameter(PROXY_PORT, "8080", "CWPZC1173");
        
        // A null httpsConfig is passed through as is to the channel chain.
        httpsConfig = readStringParameter(HTTPS_CONFIG, null);
        
        httpAddress = new HttpTransportAddress(resource, connectTimeout, proxyHost, proxyPort);
        outboundVirtualConnection = HttpTransportChannelChain.createOutboundConnection(httpAddress, httpsConfig);
        
        if (_logger.isLoggable(Level.FINEST))
           LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "HttpTransportSender", "this:{0} outboundVirtualConnection:{1}", 
                                                                               new Object[] { this, outboundVirtualConnection });
        // The connection must be established before the channel accessor is fetched. The read and
        // write timeouts are applied to that context afterwards.
        outboundVirtualConnection.connect(httpAddress);
        outboundContext = (HttpOutboundServiceContext) outboundVirtualConnection.getChannelAccessor();
        outboundContext.setReadTimeout (readTimeout);
        outboundContext.setWriteTimeout(writeTimeout);
        
        if (_logger.isLoggable(Level.FINEST))
           LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "HttpTransportSender", "this:{0} outboundContext:{1} httpAddress:{2}", 
                                                                               new Object[] { this, outboundContext, httpAddress });
        // save request message and initialize required headers
        requestMessage = outboundContext.getRequest();
        requestMessage.setRequestURL(resource);
        // The Host header comes from the address, not the caller; see addRequestHeader.
        requestMessage.appendHeader(HOST, httpAddress.getHostHeaderValue());
 
        // These run only after requestMessage is assigned, because they append to it. The returned
        // flags decide which caller headers addRequestHeader later drops.
        hasAuthorizationCredentials      = setAuthorizationHeader(  AUTHORIZATION,       USERID,       PASSWORD);
        hasProxyAuthorizationCredentials = setAuthorizationHeader(  PROXY_AUTHORIZATION, PROXY_USERID, PROXY_PASSWORD);
        
        // initialize the callback used to wait for the response
        callbackHandler = new HttpTransportCallback(this, 2*readTimeout);
        
        if (_logger.isLoggable(Level.FINER))
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportSender", "EXIT this:{0} requestMessage:{1}", 
                                                                               new Object[] { this, requestMessage });
        }
    
    /**
     * {@inheritDoc}
     *
     * @see java.lang.Object#toString()
     */
    public String toString()
        {
        return super.toString() + "{" + resource + "}";
        }
    
    /**
     * Add a Basic Authorization header to the request.
     * @return true if the header was added, or false if the
     * userid configuration value was not specified.
     */
    private boolean setAuthorizationHeader(String headerName, String useridParm, String passwordParm) throws UnsupportedEncodingException
        {
        final String METHOD_NAME = "getBasicAuthorizationString";
        
        String userid = readStringParameter(useridParm, null);
        
        if (_logger.isLoggable(Level.FINER))
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, METHOD_NAME, "this:{0} useridParm:{1} userid:{2}", 
                                                                         new Object[] { this, useridParm, userid });
        
        // With no userid configured, no header is added. Returning false lets addRequestHeader
        // pass through a caller's header of this name.
        if (userid == null) 
            return false;
        
        // A missing password defaults to empty, giving "userid:" before encoding.
        String password = readStringParameter(passwordParm, "");
        
        // Basic credentials are "userid:password" with the configured password XOR-decoded first,
        // then ISO-8859-1 bytes, then Base64. Example: userid "u" and a password decoding to "p"
        // give "u:p", bytes 0x75 0x3A 0x70, header "Basic dTpw".
        String credentials = BASIC + ' ' + Base64.encode((userid + ':' + XOREncoder.decode(password)).getBytes("ISO-8859-1"));
        requestMessage.appendHeader(headerName, credentials);
        
        return true;
        }

    /**
     * Set the request method.
     *  
     * @param operation to be used for the request.
     * @throws UnsupportedMethodException 
     */
    public void setRequestMethod(Connection.Operation operation) throws UnsupportedMethodException
        {
        if (_logger.isLoggable(Level.FINER))           
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setRequestMethod", "this:{0} operation:{1}",
                                                                                new Object[] { this, operation });
        
        // The method string is the operation's toString(). isResponseBodyExpected compares against
        // HEAD's toString() in the same way, so both must stay consistent.
        requestMessage.setMethod(operation.toString());
        }
    
    /**
     * Add a string value to the request header.
     * 
     * @param name  The key for this header field.
     * @param value The value for this header field.
     */
    public void addRequestHeader(String name, String value)
        {
        if (_logger.isLoggable(Level.FINER))
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addRequestHeader", "this:{0} name:{1} value:{2}",
                                                                              new Object[] { this, name, value });
        // Caller-supplied Authorization and Proxy-Authorization headers are dropped only when
        // configured credentials already produced that header, so the request never carries two.
        // Host is always dropped because the constructor set it from the transport address. Name
        // matching ignores case.
        if ((!name.equalsIgnoreCase(AUTHORIZATION)     || !hasAuthorizationCredentials)  &&
            (!name.equalsIgnoreCase(PROXY_AUTHORIZATION) || !hasProxyAuthorizationCredentials)  &&
            (!name.equalsIgnoreCase(HOST))) 
            requestMessage.appendHeader(name, value);
        }

    /**
     * Called before a request body is written; nothing needs to be prepared.
     */
    public void prepareForBody()
        {
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "prepareForBody", "this:{0}", new Object[] { this });
        }

    /**
     * Obtain the output stream that can be used to write the request body to the HTTP server.
     * 
     * @return OutputStream The output stream used to write the request body bytes.
     */
    public OutputStream getRequestOutputStream()
        {
        if (_logger.isLoggable(Level.FINER))          
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRequestOutputStream", "ENTRY this:{0}", new Object[] { this });
        
        // The stream is created lazily, once. Later calls return the same instance until discard()
        // clears it.
        if (requestOutputStream == null)
            requestOutputStream = new HttpTransportRequestOutputStream(this, outboundContext, requestMessage);
               
        if (_logger.isLoggable(Level.FINER))          
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRequestOutputStream", "EXIT this:{0} result:{1}", new Object[] { this, requestOutputStream });
        
        return requestOutputStream;
        }

    /**
     * Send the HTTP request when it has no body.
     * 
     * @throws IOException If the request has already been sent or an I/O error occurs.
     */
    public void sendRequestWithEmptyBody() throws MessageSentException, IOException, ConnectionException
        {
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "sendRequestWithEmptyBody", "this:{0}", new Object[] { this });
        
        // A null buffer array means the request is finished with no body bytes.
        sendRequestMessage(null);
        }
    
    /**
     * Send the complete HTTP request message.
     * 
     * @param finalBuffer optional buffer containing first or last part of body.
     * @throws IOException
     */
    protected void sendRequestMessage(ZeroByteBuffer[] finalBuffer) throws IOException
        {
        if (_logger.isLoggable(Level.FINER))          
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "sendRequestMessage", "ENTRY: this:{0} finalBuffer:{1}", new Object[] { this, finalBuffer });
        
        try 
            {
            // Once the request is complete, the callback handler is notified when the response
            // arrives. getResponse() waits on it.
            outboundContext.finishRequestMessage(finalBuffer, callbackHandler, true);
            } 
        catch (MessageSentException e) 
            {
            // A second attempt to finish an already sent message surfaces as MessageSentException.
            // It is logged and rethrown as an IOException with the original as cause, so callers
            // only handle IOException.
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "sendRequestMessage", "CWPZC1182", e, e);
            IOException ioe = new IOException("Internal error: " + e.toString());
            ioe.initCause(e);
            throw ioe;
            }
        
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "sendRequestMessage", "EXIT: this:{0}", new Object[] { this });
        }
    
    /**
     * Ensure the response has been received from the server.
     * 
     * @throws IOException
     * @throws ConnectionException 
     */
    private void getResponse() throws IOException, ConnectionException
        {
        if (_logger.isLoggable(Level.FINEST))          
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResponse", "ENTRY: this:{0} responseMessage:{1}", new Object[] { this, responseMessage });

        // The response is fetched once and cached. Only the first call blocks in
        // waitForResponse(). Every response accessor goes through here, so they can be called in
        // any order.
        if (responseMessage == null)
            {
            callbackHandler.waitForResponse();            
            responseMessage = outboundContext.getResponse();
            }

        if (_logger.isLoggable(Level.FINEST))          
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getResponse", "EXIT: this:{0} responseMessage:{1}", new Object[] { this, responseMessage });
        }
    
    /**
     * Obtain all HTTP headers received from the server.
     * 
     * @return List<String> of header names.
     * @throws IOException
     * @throws ConnectionException 
     */
    public List<String> getResponseHeaderNames() throws IOException, ConnectionException
        {
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaderNames", "ENTRY: this:{0}", new Object[] { this });

        getResponse();
        
        List<String> result = responseMessage.getAllHeaders();
        
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaderNames", "EXIT: this:{0} result:{1}", new Object[] { this, result });
        
        return result;
        }
    
    /**
     * Obtain all values of a specific HTTP header received from the server.
     * 
     * @param name name of the header.
     * @return List<String> of header values.
     * @throws IOException
     * @throws ConnectionException 
     */
    public List<String> getResponseHeaderValues(String name) throws IOException, ConnectionException
        {
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaderValues", "ENTRY: this:{0} name:{1}", new Object[] { this, name });
        
        getResponse();
        
        List<String> result = responseMessage.getHeaderStringValues(name);
        
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaderValues", "EXIT: this:{0} result:{1}", new Object[] { this, result });
        
        return result;
        }
    
    /**
     * Get the status line response code.
     * 
     * @return int status line response code.
     * @throws IOException
     * @throws ConnectionException 
     */
    public int getResponseCode() throws IOException, ConnectionException
        {
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseCode", "ENTRY: this:{0}", new Object[] { this });

        getResponse();
        
        int result = responseMessage.getStatusCodeAsInt();
        
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseCode", "EXIT: this:{0} result:{1}", new Object[] { this, result });
        
        return result;
        }
    
    /**
     * Obtain the input stream that may be used to read the response body.
     * 
     * @return InputStream the input stream containing response body data, or null if no input is possible.
     * @throws IOException
     * @throws ConnectionException 
     */
    public InputStream getResponseInputStream() throws IOException, ConnectionException
        {
        if (_logger.isLoggable(Level.FINER))          
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseInputStream", "ENTRY: this:{0}", new Object[] { this });
        
        getResponse();
        
        // A null result means no body is expected. It does not mean an error. The stream is built
        // once and reused.
        if (responseInputStream == null && isResponseBodyExpected())
            responseInputStream = new HttpTransportResponseInputStream(this, outboundContext);
        
        if (_logger.isLoggable(Level.FINER))          
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseInputStream", "EXIT: this:{0} responseInputStream:{1}", 
                                                                          new Object[] { this, responseInputStream });
        return responseInputStream;
        }
    
    /**
     * Return true iff this response is expected to have a message body.
     */
    private boolean isResponseBodyExpected()
        {
        // The channel's own judgement is trusted first. Content-Length is only a fallback.
        if (responseMessage.isBodyExpected())
            return true;
        else if (responseMessage.containsHeader("Content-Length"))
            {
            // A Content-Length header alone does not mean a body follows. A HEAD request or a
            // status that forbids a body still has none, so no stream is built and callers get
            // null.
            return 
                (!Connection.Operation.HEAD.toString().equals(requestMessage.getMethod())) &&
                (responseMessage.getStatusCode().isBodyAllowed());
            }
       
        return false;
        }
    
    /**
     * Discard the current sender instance.
     * The input and output streams are closed and the connection is terminated.
     * 
     * This method is idempotent.
     */
    public void discard()
        {
        if (_logger.isLoggable(Level.FINER))          
           LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", 
                   "ENTRY: this:{0} outboundVirtualConnection:{1} responseInputStream:{2} requestOutputStream:{3}", new Object[] { 
                                        this, outboundVirtualConnection, responseInputStream, requestOutputStream });
        
        // Each field is nulled after it is released, so repeated calls, including the one from
        // finalize(), do nothing more. The connection is closed before the streams are discarded.
        if (outboundVirtualConnection != null) 
            {
            outboundVirtualConnection.close(null);
            outboundVirtualConnection = null;
            }

        if (responseInputStream != null)
            {
            responseInputStream.discard();
            responseInputStream = null;
            }
        if (requestOutputStream != null)
            {
            requestOutputStream.discard();
            requestOutputStream = null;
            }
        
        if (_logger.isLoggable(Level.FINER))          
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "EXIT: this:{0}", new Object[] { this });
        }
    
    /**
     * Finalize the sender; used in case the discard method wasn't called.
     */
    protected void finalize() { discard(); }
        
    /**
     * Read the value of the requested integer parameter,
     * or default it to the specified value if none was found.
     * 
     * @param parmName         Name of the parameter to be read.
     * @param defaultValue     Value to be used by default.
     * @param errorMessageKey  Key of the message logged if the value is invalid.
     * @return int Value from configuration else default.
     * @throws ConnectionException Iff the parameter value was found in an invalid format.
     */
     private int readIntegerParameter(String parmName, String defaultValue, String errorMessageKey) throws ConnectionException
        {
        // Every parameter lives under "/connection/request/protocol/". The default is passed as a
        // string so that a configured value and the default both go through the same toString()
        // and parse.
        Object value = GlobalContext.zget("/connection/request/protocol/"+parmName, defaultValue);

        try  
            { 
            // An Integer stored in configuration parses through its toString(). A value such as
            // "60s" or an empty string does not.
            return Integer.parseInt(value.toString()); 
            } 
        catch (NumberFormatException e) 
            {
            // The message key passed in identifies which parameter was bad. The protocol name,
            // defaulting to "http", is logged with the rejected value.
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "HttpTransportSender", errorMessageKey, new Object[] { value, GlobalContext.zget("/connection/request/protocol/_name", "http") }, e);
            throw new ConnectionException("Invalid " + parmName + " property:" + value);
            }
        }
    
    /**
     * Read the value of the requested string parameter,
     * or default it to the specified value if none was found.
     * 
     * @param parmName      Name of the parameter to be read.
     * @param defaultValue  Value to be used by default.
     * @return String Value from configuration else default.
     */
     private String readStringParameter(String parmName, String defaultValue)  
        {
        Object value = GlobalContext.zget("/connection/request/protocol/" + parmName, defaultValue);
        
        // A missing value with a null default stays null rather than becoming the text "null".
        // Callers test for null to mean "not configured".
        return (value == null) ? null : value.toString();
        }


    }
