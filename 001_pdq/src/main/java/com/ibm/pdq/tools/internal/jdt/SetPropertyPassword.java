package com.ibm.pdq.tools.internal.jdt;

class SetPropertyPassword extends PropertySetter {

	/**
	 * Constructor for a SetPropertyPassword object that defines and stores the password.
	 *
	 */
	public SetPropertyPassword() {
		// Names url and user in its array argument. Those two name password and each other in the
		// same way.
		setDataPropertyInfo(new DataPropertyInfoImpl("password", null, null, new String[]{"url", "user"}, "password for user", true, false, false, null, false, true, false, false, String.class));
		
	}

}
