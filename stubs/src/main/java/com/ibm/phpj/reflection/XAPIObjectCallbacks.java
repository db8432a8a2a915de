/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.reflection;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIValue;

public interface XAPIObjectCallbacks {
	Object onGetField(XAPIObject objectInstance, String fieldName);

	void onSetField(XAPIObject objectInstance, String fieldName, XAPIValue fieldValue);

	void onInvokeMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext);

	void onInvokeUndefinedMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext);

	Object onReadDimension(XAPIObject objectInstance, Object index);

	void onWriteDimension(XAPIObject objectInstance, Object index, XAPIValue value);

	boolean onIsDimensionSet(XAPIObject objectInstance, Object index, boolean checkEmpty);

	void onUnsetDimension(XAPIObject objectInstance, Object index);
}
