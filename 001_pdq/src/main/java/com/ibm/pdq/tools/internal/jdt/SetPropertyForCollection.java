/*
 * Builds the "collection" String property information once, in the constructor, and keeps it in
 * the base class for later lookup.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyForCollection extends PropertySetter 
{

  public SetPropertyForCollection() 
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("collection",null,null,null,"collection name to bind the packages into that collection (default NULLID).",
      false, false, false, null, false, false, true, false, String.class));	  
  }
}
