/* Stand-in for the PHP engine API the PHP bridge plugs into; the work is handed on to Quercus (com.caucho:quercus). */
package com.ibm.phpj.reflection;

import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIValue;

public class XAPIObjectCallbacksBaseImpl implements XAPIObjectCallbacks {
	public Object onGetField(XAPIObject objectInstance, String fieldName) { return null; }
	public void onSetField(XAPIObject objectInstance, String fieldName, XAPIValue fieldValue) { }
	public void onInvokeMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext) { }
	public void onInvokeUndefinedMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext) { }
	public Object onReadDimension(XAPIObject objectInstance, Object index) { return null; }
	public void onWriteDimension(XAPIObject objectInstance, Object index, XAPIValue value) { }
	public boolean onIsDimensionSet(XAPIObject objectInstance, Object index, boolean checkEmpty) { return false; }
	public void onUnsetDimension(XAPIObject objectInstance, Object index) { }
}
