package zero.core.security.relying.party;

import java.util.List;
import java.util.Map;

/**
 * Interface implemented by the class used to enable/support relying party functionality on the server.
 * 
 *
 */

public interface RelyingPartyEnabler {
	
	/**
	 * Method to create a new session to be authenticated and also make use of relying party functionality.
	 * Creates a new session id to be re-used in the given session context and returns a handler 
	 * to handle the session. The handler is selected based on the given policy. Returns null if no protocol 
	 * handler could be found with the specified criteria.
	 * 
	 * @param policy The policy used to select a protocol handler to handle this session.
	 * @return a newly constructed protocol-handler to be used for authentication of a request/user coming to this server
	 */	
	public AuthProtocolHandler createNewSession(Map<String, List<String>> policy);

	/**
	 * Method to create a new session to be authenticated and also make use of relying party functionality.
	 * Creates a new session id to be re-used in the given session context and returns a handler 
	 * to handle the session. The handler is selected based on the given policy. Returns null if no protocol 
	 * handler could be found with the specified criteria.
	 * 
	 * @param userAgent The user agent to be authenticated using this request.
	 * @param policy The policy used to select a protocol handler to handle this session.
	 * @return a newly constructed protocol-handler to be used for authentication of a request/user coming to this server
	 */
    public AuthProtocolHandler createNewSession(String userAgent, Map<String, List<String>> policy);

}
