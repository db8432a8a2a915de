package com.ibm.pdq.tools.internal.jdt;

class SetPropertyRootPath extends PropertySetter {

	/**
	 * Constructor for a SetPropertyRootPath object that defines property information for the
	 * root path for generated source code.
	 *
	 */
	public SetPropertyRootPath() {
		// Defines the String property rootPath, passing "./src" where driverName passes its
		// default driver class.
		setDataPropertyInfo(new DataPropertyInfoImpl("rootPath", null, null, null, "root path to save generated source code into. This is typically the root source folder", false, false, true, "./src", false, false, false, false, String.class));
		
	}

}
