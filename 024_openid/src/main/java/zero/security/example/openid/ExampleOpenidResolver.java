package zero.security.example.openid;

import zero.core.security.relying.party.openid.OpenidResolver;

public class ExampleOpenidResolver extends OpenidResolver
{
	/**
	 * Matched as a raw string prefix, so the scheme, host and trailing "user=" must match exactly;
	 * any other form passes through unchanged.
	 */
	private static final String TRUSTED_OPENID_SERVER = "http://idprovider.example/?user=";
	
	@Override
	public void onResolveFederatedId()
	{
		super.onResolveFederatedId();
	}

	/**
	 * If the OpenId provider returns us the user prefixed with the trusted
	 * provider's address, then transform it into a local userid. Otherwise,
	 * pass the fully qualified openid through.
	 * 
	 * @param userid The fully qualified openid
	 * @see zero.core.security.relying.party.openid.OpenidResolver#attachUserToken(java.lang.String)
	 */
	protected void attachUserToken(String userid)
	{
		// Strip off the trusted provider's prefix
		if (userid.startsWith(TRUSTED_OPENID_SERVER))
		{
			userid = userid.substring(TRUSTED_OPENID_SERVER.length());
		}
		super.attachUserToken(userid);
	}
}
