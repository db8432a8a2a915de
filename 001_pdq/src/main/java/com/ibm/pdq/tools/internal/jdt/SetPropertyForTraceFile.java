/*
 * Builds the "traceFile" String property information, using the same flag arguments as the
 * traceLevel and xmlFile setters.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyForTraceFile extends PropertySetter 
{

  public SetPropertyForTraceFile() 
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("traceFile",null,null,null,"Trace/Log file name for the generator.",
      false, true, false,null, false, false, false, false, String.class));	  
  }

}
