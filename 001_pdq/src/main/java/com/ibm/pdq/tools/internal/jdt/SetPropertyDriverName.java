/*
 * Builds the "driverName" String property information, including a driver class name argument, and
 * stores it through the inherited setter on construction.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyDriverName extends PropertySetter {

	public SetPropertyDriverName() {
		setDataPropertyInfo(new DataPropertyInfoImpl("driverName", null, null,null, "database jdbc driver name", false, false, false, "com.ibm.db2.jcc.DB2Driver",false, true, false, false, String.class));
		
	}

}
