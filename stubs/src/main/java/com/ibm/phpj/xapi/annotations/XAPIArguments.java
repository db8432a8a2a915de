/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.xapi.annotations;

import java.lang.annotation.*;

import com.ibm.phpj.xapi.types.XAPIValueType;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD)
public @interface XAPIArguments {
	XAPIValueType[] DefaultValueTypes() default {};
	String[] DefaultValues() default {};
	int MandatoryArguments() default 0;
	int MaximumArguments() default -1;
}
