/*
 * Holds a verified OpenID identity as a security token; getAsString returns it as given, and no
 * claims are offered.
 */
package zero.core.security.relying.party.openid.joid;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import zero.core.security.relying.party.tokens.RPClaim;
import zero.core.security.relying.party.tokens.RPSecurityToken;

public class OpenIDToken implements RPSecurityToken {

	String _id = null;

	public String getAsString() {
		return _id;
	}

	public List<RPClaim> getClaims() {
		return null;
	}

	/**
	 * The type URI is built from the handler's token name; null is returned if that name cannot be
	 * parsed.
	 */
	public java.net.URI getTokenType() {
		try {
			URI result = new URI(OpenIDProtocolHandler.getTokenName());
			return result;

		} catch (URISyntaxException exc) {
			exc.printStackTrace();
		}
		return null;
	}

	public OpenIDToken(String openId) {
		_id = openId;
	}
}
