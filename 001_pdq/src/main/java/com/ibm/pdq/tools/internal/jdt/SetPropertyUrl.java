package com.ibm.pdq.tools.internal.jdt;

class SetPropertyUrl extends PropertySetter {

	/**
	 * Constructor for a SetPropertyUrl object that defines the property information for the
	 * URL to the database.
	 *
	 */
	public SetPropertyUrl() {
		// Names user and password in its array argument, forming the same three-property group as
		// the user and password setters.
		setDataPropertyInfo(new DataPropertyInfoImpl("url", null, null, new String[]{"user", "password"}, "valid url to be used to connect to the Database", true, false, false, null, false, true, false, false, String.class));
		
	}

}
