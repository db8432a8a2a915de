/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi;

public enum XAPIExceptionCode { NotImplemented, InvalidArgument }
