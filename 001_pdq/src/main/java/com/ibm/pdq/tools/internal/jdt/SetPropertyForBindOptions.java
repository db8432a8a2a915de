/*
 * Builds the "bindOptions" String property information; its flag arguments match those of the
 * collection, longPkgName and pkgVersion setters.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyForBindOptions extends PropertySetter 
{

  public SetPropertyForBindOptions() 
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("bindOptions",null,null,null,"bindOptions expects Bind Options String to used for the Bind",
      false, false, false, null, false, false, true, false, String.class));	  
  }
}
