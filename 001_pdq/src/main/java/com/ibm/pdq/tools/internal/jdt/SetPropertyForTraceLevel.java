/*
 * Builds the "traceLevel" String property information; its description lists the accepted level
 * names, from OFF and ALL down to FINEST.
 */
package com.ibm.pdq.tools.internal.jdt;

class SetPropertyForTraceLevel extends PropertySetter 
{

  public SetPropertyForTraceLevel() 
  {
    setDataPropertyInfo(new DataPropertyInfoImpl("traceLevel",null,null,null,"Trace/Log level for the generator. Level is one of OFF, ALL, SEVERE, WARNING, INFO, CONFIG, FINE, FINER, FINEST",
      false, true, false, null, false, false, false, false, String.class));	  
  }

}
