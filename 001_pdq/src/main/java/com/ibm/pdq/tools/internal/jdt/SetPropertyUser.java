package com.ibm.pdq.tools.internal.jdt;

class SetPropertyUser extends PropertySetter {
	
	/**
	 * Constructor for a SetPropertyUser object that defines property information for the user.
	 *
	 */
	public SetPropertyUser() {
		// Names url and password in its array argument, mirroring the url and password setters.
		setDataPropertyInfo(new DataPropertyInfoImpl("user", null, null, new String[]{"url", "password"}, "valid userid on the Database server that can access the required tables", true, false, false, null, false, true, false, false, String.class));
		
	}

}
