/*
 * Builds the "xmlFile" String property information, which names a file to load queries from, and
 * stores it on construction.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyXmlFile extends PropertySetter
{

  public SetPropertyXmlFile()
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("xmlFile", null, null, null,
        "xml file name to load queries from", false, true, false, null, false, false, false,
        false, String.class));
  }

}
