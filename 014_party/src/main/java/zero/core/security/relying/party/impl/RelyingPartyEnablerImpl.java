package zero.core.security.relying.party.impl;

import static zero.core.security.relying.party.Constants.OPTIONALCLAIMS;
import static zero.core.security.relying.party.Constants.REQUIREDCLAIMS;
import static zero.core.security.relying.party.Constants.TOKENTYPES;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.relying.party.AuthProtocolHandler;
import zero.core.security.relying.party.RelyingPartyEnabler;
import zero.core.security.relying.party.tokens.RPClaimType;
import zero.core.security.relying.party.util.RPClaimTypeImpl;

/**
 * 
 * Class to enable/support relying party functionality on the server.
 * 
 *
 */
public class RelyingPartyEnablerImpl implements RelyingPartyEnabler {

    private static final String CLASS_NAME = RelyingPartyEnablerImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Method name for handler init.
     */
    public static final String HANDLER_INIT_METHOD_NAME = "init";  

    /**
     * Method name for handler get token name.
     */
    public static final String HANDLER_TOKEN_NAME_METHOD_NAME = "getTokenName";

    private List<String> _registeredHandlers = null;
    private HashMap<String,String> _tokenNames = null;
    
    
    /**
     * Getter function for Protocol Handler Parameters
     * @param name the token name of the protocol handler
     * @return the configuration parameters of the protocol handler
     */
    private static Map<String, Object> getProtocolHandlerParameters(String name) {
        Map<String, Object> _mp = GCUtils.makeMapObject("/config/security/" + name);
        return _mp;
    }
    
    /**
     * Method to form claims list from a list of strings
     * @param strLst stringList
     * @return List of claims
     */
    private static List<RPClaimType> formClaimsList(List<String> strLst) {
        // Claims are converted in order; on the first claim that is not a valid URI the loop stops
        // and an IllegalArgumentException is thrown.
        List<RPClaimType> lst = new ArrayList<RPClaimType>();
        try {
            for (String s : strLst) {
                lst.add(new RPClaimTypeImpl(s));
            }
        } catch (URISyntaxException exc) {
            exc.printStackTrace();
            throw new IllegalArgumentException(exc);
        }
        return lst;
    }
    
	/**
     * Constructor to initialize the init parameters of the protocol handlers from Global Context.
     */
    @SuppressWarnings("unchecked")
    public RelyingPartyEnablerImpl()
    {
        // With no handlers configured the list is empty and the enabler can never match a policy.
        _registeredHandlers = (List<String>)GlobalContext.zget("/config/security/RP/protocolHandlers",new ArrayList<String>());
        _tokenNames = new HashMap<String,String>();
        
        
        for ( String hdlr : _registeredHandlers ) {
            try {
                Class hdlrClass = Class.forName(hdlr);
                Method initMethod = hdlrClass.getMethod(HANDLER_INIT_METHOD_NAME,Map.class);
                // Both static methods are resolved before instantiation so a handler lacking
                // either fails fast at construction time.
                Method tokenNameMethod = hdlrClass.getMethod(HANDLER_TOKEN_NAME_METHOD_NAME,(Class[]) null);
                
                // An instance is needed only to invoke the methods; since both are static, the
                // returned name and init effect do not depend on this object.
                Object hdlrObject = hdlrClass.newInstance();
                // The token name becomes the key for this handler's configuration under
                // "/config/security/<tokenName>" and for policy matching later.
                String tokenName = (String)tokenNameMethod.invoke(hdlrObject, (Object[]) null);
                _tokenNames.put(hdlr, tokenName);
                
                Map<String,Object> mp = getProtocolHandlerParameters(tokenName);
                // makeMapObject always returns a map, so init is called on every handler, possibly
                // with an empty map.
                if(mp != null){
                    initMethod.invoke(hdlrObject, mp);
                }
            }
            catch (NoSuchMethodException ex1) {
                logger.log(Level.FINE,"Method could not be found in subclass ");
                ex1.printStackTrace();
                // Any reflection failure aborts construction; one broken handler entry makes the
                // whole enabler unusable.
                throw new RuntimeException();
            } catch (InvocationTargetException ex2) {
                ex2.printStackTrace();
                throw new RuntimeException();
            } catch (ClassNotFoundException ex3) {
                logger.log(Level.FINE," Class could not be found ");
                ex3.printStackTrace();
                throw new RuntimeException();
            } catch (IllegalAccessException ex4) {
                logger.log(Level.FINE,"Illegal Access occured ");
                ex4.printStackTrace();
                throw new RuntimeException();
            } catch (InstantiationException ex5) {
                logger.log(Level.FINE,"Error occured in instantiation ");
                ex5.printStackTrace();
                throw new RuntimeException();
            }       
        }
    }
    
    
    /**
     * Method to create a new session to be authenticated and also make use of relying party functionality. 
     * Creates a new session id to be re-used in the given session context and returns a handler 
     * to handle the session. The handler is selected based on the given policy. Returns null if no protocol 
     * handler could be found with the specified criteria.
     *
     * @param policy The policy used to select a protocol handler to handle this session.
     * @return a newly constructed protocol-handler to be used for authentication of a request/user coming to this server
     */
    @Override
    public AuthProtocolHandler createNewSession(Map<String, List<String>> policy) {
        // Without a user agent; it is passed through as null and not used in selection.
        return findBestProtocolHandler(null, policy);
    }

  /**
   * Method to create a new session to be authenticated and also make use of relying party functionality. 
   * Creates a new session id to be re-used in the given session context and returns a handler 
   * to handle the session. The handler is selected based on the given policy. Returns null if no protocol 
   * handler could be found with the specified criteria.
   * @param userAgent The user agent to be authenticated using this request.
   * @param policy The policy used to select a protocol handler to handle this session.
   * @return a newly constructed protocol-handler to be used for authentication of a request/user coming to this server
   */
    @Override
    public AuthProtocolHandler createNewSession(String userAgent, Map<String, List<String>> policy) {
        return findBestProtocolHandler(userAgent,policy);
    }
   
    /**
     * Function used to find the best protocol handler
     * @param userAgent The useragent to be authentictaed
     * @param policy The policy for which the most correct protocol handler is to be chosen.
     * @return the best Protocol Handler, or null if there is no unique match
     */
    @SuppressWarnings("unchecked")
	private AuthProtocolHandler findBestProtocolHandler(String userAgent,
            Map<String, List<String>> policy) {
    	
        // The policy must contain a TokenTypes list; without it this throws NullPointerException
        // at the contains check below.
        List<String> tokenTypes = policy.get(TOKENTYPES);
    	
    	// Collect the protocol handlers supporting one of the requested token types
        List<AuthProtocolHandler> _matchingHandlers = new ArrayList<AuthProtocolHandler>();
        AuthProtocolHandler result = null;

        try {        
            for ( String hdlr:this._registeredHandlers ) {
                if ( tokenTypes.contains(_tokenNames.get(hdlr)) ) {
                    // A fresh handler instance is created for each session, so handler state is
                    // not shared between sessions.
                    AuthProtocolHandler apHdlr = (AuthProtocolHandler)Class.forName(hdlr).newInstance();
                    _matchingHandlers.add(apHdlr);
                }
            }    
        } catch (InstantiationException exc1) {
            exc1.printStackTrace();
            return null;
        } catch (ClassNotFoundException exc2) {
            exc2.printStackTrace();
            return null;
        } catch (IllegalAccessException exc3) {
            exc3.printStackTrace();
            return null;
        }
        
        // Selection requires exactly one matching handler; zero or several matches both yield null
        // rather than picking one.
        if(_matchingHandlers.size() == 1) {
            result = _matchingHandlers.get(0);
        } else {
            result = null;
        }
        
        // Claims are applied only when a unique handler was chosen and the policy supplies the
        // list; absent lists leave the handler's defaults untouched.
        List<String> tmp = (List<String>) policy.get(REQUIREDCLAIMS);
        if (tmp != null && result != null) {
            result.setRequiredClaims(formClaimsList(tmp));
        }
        tmp = (List<String>) policy.get(OPTIONALCLAIMS);
        if (tmp != null && result != null) {
            result.setOptionalClaims(formClaimsList(tmp));
        }
        
        return result;    
    }
}
