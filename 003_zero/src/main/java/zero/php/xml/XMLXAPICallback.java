package zero.php.xml;

import com.ibm.phpj.reflection.XAPIClass;
import com.ibm.phpj.reflection.XAPIObjectCallbackType;
import com.ibm.phpj.reflection.XAPIObjectCallbacksBaseImpl;
import com.ibm.phpj.xapi.ObjectClassService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.XAPIErrorType;
import com.ibm.phpj.xapi.XAPIException;
import com.ibm.phpj.xapi.XAPIExceptionCode;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIObject;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValue;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Presents a DOM node to PHP as a stdclass object whose field reads, undefined-method calls and []
 * reads are routed here; writes and unsets throw NotImplemented.
 */
public class XMLXAPICallback extends XAPIObjectCallbacksBaseImpl {
	private static String CLASS_NAME = XMLXAPICallback.class.getCanonicalName();
	private static final Logger _LOGGER = Logger.getLogger(CLASS_NAME, "zero.p8.sapi.messages");
	private static final String STD_CLASS_NAME = "stdclass";
	RuntimeServices rtSvc;
	Node xo;
	XAPIObject dynamicObj;

	/**
	 * Constuctor for the callback handler. Obtains the corresponding php class
	 * from the class service and creates a zend object that will receive the
	 * callback calls.
	 * 
	 * @param node -
	 *            root XML node
	 * @param rtSvc -
	 *            runtime services
	 */
	public XMLXAPICallback(Node node, RuntimeServices rtSvc) {
		this.rtSvc = rtSvc;
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
			// For a document, xo becomes its root element, so field lookups start at the root
			// element's children. A leading doctype, comment or processing instruction is skipped.
			this.xo = ((Document) node).getDocumentElement();
		} else {
			this.xo = node;
		}
		ObjectClassService objSvc = rtSvc.getObjectClassService();
		// get the class object for this
		XAPIClass stdClass = objSvc.getXAPIClass(STD_CLASS_NAME);
		// Each callback owns exactly one PHP object; onGetField builds a fresh callback, and so a
		// fresh object, for every matching child on every read.
		this.dynamicObj = objSvc.createObject(stdClass);
		// Only these callback types are routed here; onInvokeMethod is not in the list.
		dynamicObj.setObjectCallbacks(this, new XAPIObjectCallbackType[] { XAPIObjectCallbackType.GetField,
				XAPIObjectCallbackType.SetField, XAPIObjectCallbackType.UndefinedMethodInvoked,
				XAPIObjectCallbackType.IsDimensionSet, XAPIObjectCallbackType.ReadDimension,
				XAPIObjectCallbackType.UnsetDimension, XAPIObjectCallbackType.WriteDimension });
		// The native object is the node as passed, so for a document it is the document itself,
		// not xo.
		dynamicObj.setNativeObject((Object) node);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.phpj.reflection.XAPIObjectCallbacksBaseImpl#onGetField(com.ibm.phpj.xapi.types.XAPIObject,
	 *      java.lang.String)
	 */
	public Object onGetField(XAPIObject objectInstance, String fieldName) {
		_LOGGER.log(Level.FINE, "Got a request for " + fieldName);
		// we look at the children of the node to see if we have anything.
		XAPIArray nodeArr = rtSvc.getVariableService().createArray();
		if (xo.hasChildNodes()) {
			NodeList list = xo.getChildNodes();
			// All same-named element children are gathered, so a repeated tag yields several
			// entries in document order. Text, comment and other node kinds with a matching name
			// are skipped.
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				_LOGGER.log(Level.FINE, "Node name :" + n.getNodeName() + " type:" + n.getNodeType() + " value:"
						+ n.getNodeValue());
				if (n.getNodeName().equals(fieldName)) {
					// is this an element node
					switch (n.getNodeType()) {
					case Node.ELEMENT_NODE:
						XMLXAPICallback cb = new XMLXAPICallback(n, rtSvc);
						nodeArr.putAtTail(cb.getDynamicObject());
						break;
					default:
						// we ignore everything else

					}

				}
			}
		}
		// return the matching element children, if there are any.
		if (nodeArr.count(false) > 0)
			return nodeArr;
		// No match, or no children at all, gives null rather than an empty array.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.phpj.reflection.XAPIObjectCallbacksBaseImpl#onSetField(com.ibm.phpj.xapi.types.XAPIObject,
	 *      java.lang.String, com.ibm.phpj.xapi.types.XAPIValue)
	 */
	public void onSetField(XAPIObject objectInstance, String fieldName, XAPIValue fieldValue) {
		throw new XAPIException(XAPIExceptionCode.NotImplemented);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.phpj.reflection.XAPIObjectCallbacksBaseImpl#onInvokeMethod(com.ibm.phpj.xapi.types.XAPIObject,
	 *      java.lang.String, com.ibm.phpj.xapi.RuntimeContext)
	 */
	public void onInvokeMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext) {
		_LOGGER.log(Level.FINE, "Got a request for method:" + methodName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.phpj.reflection.XAPIObjectCallbacksBaseImpl#onInvokeUndefinedMethod(com.ibm.phpj.xapi.types.XAPIObject,
	 *      java.lang.String, com.ibm.phpj.xapi.RuntimeContext)
	 */
	public void onInvokeUndefinedMethod(XAPIObject objectInstance, String methodName, RuntimeContext runtimeContext) {
		_LOGGER.log(Level.FINE, "Got a request for undefined method:" + methodName);
		if (methodName.equals("toString")) {
			// we look for the first child.
			Node textNode = xo.getFirstChild();
			// Only a text node in first position counts; leading whitespace text is returned as
			// is, and an element or comment first leaves the return value unset.
			if (textNode != null && textNode.getNodeType() == Node.TEXT_NODE) {
				runtimeContext.setReturnValue(textNode.getNodeValue());
			}
		} else if (methodName.equals("getAttribute")) {
			NamedNodeMap map = xo.getAttributes();
			if (map != null) {
				// Only the first argument is read, as a string.
				String attributeName = runtimeContext.getStringArgument(0).getString();
				// lets see if the attribute exists.
				Node attribute = map.getNamedItem(attributeName);
				if ((attribute != null) && (attribute.getNodeValue() != null)) {
					runtimeContext.setReturnValue(attribute.getNodeValue());
				}
			}
		} else if (methodName.equals("getAttributes") || methodName.equals("attributes")) {
			NamedNodeMap map = xo.getAttributes();
			// Nodes other than elements have no attribute map and set no return value; an element
			// with zero attributes also returns nothing, not an empty array.
			if ((map != null) && (map.getLength() > 0)) {
				// we copy over the attributes to an array
				XAPIArray retArr = rtSvc.getVariableService().createArray();
				// The walk runs from last to first, so the PHP array's key order is the reverse of
				// the map's item order.
				for (int ix = map.getLength() - 1; ix >= 0; ix--) {
					Node attribute = map.item(ix);
					retArr.put(attribute.getNodeName(), attribute.getNodeValue());
				}
				runtimeContext.setReturnValue(retArr);
			}
		}
	}

	public Object onReadDimension(XAPIObject objectInstance, Object index) {
		NamedNodeMap map = xo.getAttributes();
		if (map != null) {
			// Here the index must arrive as an XAPIString; a non-string index on an element raises
			// a warning and reads as null.
			if (!(index instanceof XAPIString)) {
				rtSvc.getErrorService().raiseError(XAPIErrorType.Warning, _LOGGER.getResourceBundle(),
						"ARRAY_INDEX_NOT_STRING", new Object[0]);
				return null;
			}
			String attributeName = ((XAPIString) index).getString();
			// lets see if the attribute exists.
			Node attribute = map.getNamedItem(attributeName);
			if ((attribute != null) && (attribute.getNodeValue() != null)) {
				return attribute.getNodeValue();
			}
		}
		return null;
	}

	public void onWriteDimension(XAPIObject objectInstance, Object index, XAPIValue valueToAssign) {
		throw new XAPIException(XAPIExceptionCode.NotImplemented);
	}

	public boolean onIsDimensionSet(XAPIObject objectInstance, Object index, boolean ensureTrue) {
		boolean exists = false;
		NamedNodeMap map = xo.getAttributes();
		if (map != null) {
			// This accepts either a plain Java String or an XAPIString.
			if (!(index instanceof String) && !(index instanceof XAPIString)) {
				rtSvc.getErrorService().raiseError(XAPIErrorType.Warning, _LOGGER.getResourceBundle(),
						"ARRAY_INDEX_NOT_STRING", new Object[0]);
				return exists;
			}
			String attributeName = (index instanceof XAPIString) ? ((XAPIString) index).getString() : (String) index;
			// lets see if the attribute exists.
			Node attribute = map.getNamedItem(attributeName);
			// An attribute counts as set even when its value is null; ensureTrue is not consulted.
			if (attribute != null) {
				exists = true;
			}
		}
		return exists;
	}

	public void onUnsetDimension(XAPIObject objectInstance, Object index) {
		throw new XAPIException(XAPIExceptionCode.NotImplemented);
	}

	public XAPIObject getDynamicObject() {
		return this.dynamicObj;
	}

}
