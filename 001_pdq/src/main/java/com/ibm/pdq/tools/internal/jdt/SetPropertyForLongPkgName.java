/*
 * Builds the "longPkgName" String property information in the constructor, passing null for every
 * array and object argument except the description.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyForLongPkgName extends PropertySetter 
{

  public SetPropertyForLongPkgName() 
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("longPkgName",null,null,null,"use this option if you want to generate package names greated than 8 bytes (upto 128 bytes)",
      false, false, false, null, false, false, true, false, String.class));	  
  }
}
