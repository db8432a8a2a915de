/*
 * Builds the "rootPkgName" String property information; unlike the bindOptions-style setters, the
 * final boolean flag argument passed here is true.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyForRootPkgName extends PropertySetter 
{

  public SetPropertyForRootPkgName()
 
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("rootPkgName",null,null,null,"Root Package Name String to generate target Package Name(s) with the IsolationLevel",
        false,false, false, null, false,false, true, true, String.class));
     
  }
}
