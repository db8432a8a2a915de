/*
 * Builds the "pkgVersion" String property information; its description accepts either a version
 * string or the word AUTO for binding packages.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyForPkgVersion extends PropertySetter 
{

  public SetPropertyForPkgVersion() 
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("pkgVersion",null,null,null,"Package BuildVersion String  or \"AUTO\" to bind the packages with the specified BuildVersion (no deafult).",
      false, false, false, null, false, false, true, false, String.class));	  
  }
}
