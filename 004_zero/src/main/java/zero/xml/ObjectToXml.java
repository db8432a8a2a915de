package zero.xml;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.json.converters.Converter;
import zero.json.internal.ConverterFactory;

/**
 * A serializer for the XML format
 */
public class ObjectToXml {

	private static final String CLAZZ_NAME = ObjectToXml.class.getCanonicalName();
	private static final Logger LOGGER = Logger.getLogger(CLAZZ_NAME, "zero.kernel.messages");
	
	/**
	 * Element name for every collection or array member. Each such element also carries an index
	 * attribute.
	 */
	private static final String ARRAY_LIST_ELEMENT_KEY = "item";
	private static final String IDREF_ATTR_NAME = "idref";
	private static final String ID_ATTR_NAME = "id";
	private static final String INDEX_ATTR_NAME = "index";


	/**
	 * Avoids creation of new instances of this class
	 */
	private ObjectToXml() { 
	}


	/**
	 * Creates an XML representation of a bean.
	 * 
	 * @param bean
	 * The object to serilization to XML format.
	 * 
	 * @return
	 * Returns the XML representation of the bean.
	 * 
	 * @throws IllegalArgumentException 
	 * If the conversion fails. 
	 * 
	 * @throws IntrospectionException 
	 * If the conversion fails. 
	 * 
	 * @throws IllegalAccessException 
	 * If the conversion fails. 
	 * 
	 * @throws InvocationTargetException 
	 * If the conversion fails. 
	 * 
	 * @throws IOException 
	 * If the conversion fails. 
	 * 
	 */
	public static Document toXml(Object bean) 
	throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
		// A null bean returns null. The root element is named after the lower-cased simple class
		// name, e.g. MyBean gives "mybean", and no id attributes are written.
		final String methodName = "toXML(Object)";
		if (bean != null)
			return (toXml(bean, false, ObjectToXml.getSimpleClazzNameforXml(bean.getClass())));
		else {
			if (LOGGER.isLoggable(Level.FINE))
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "The bean value is null");
			return null;    
		}
	}


	/**
	 * Creates an XML representation of a bean. 
	 * 
	 * @param bean
	 * The object to serilization to XML format.
	 * 
	 * @param idRefs 
	 * id attribute should be set for each element. idref attribute will be set 
	 * if multiple references(including circular reference) exist to the same object.
	 * 
	 * @return
	 * Returns the XML representation of the bean.
	 * 
	 * @throws IllegalArgumentException 
	 * If the conversion fails. 
	 * 
	 * @throws IntrospectionException 
	 * If the conversion fails. 
	 * 
	 * @throws IllegalAccessException 
	 * If the conversion fails. 
	 * 
	 * @throws InvocationTargetException 
	 * If the conversion fails. 
	 * 
	 * @throws IOException 
	 * If the conversion fails. 
	 * 
	 */
	public static Document toXml(Object bean, boolean idRefs) 
	throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
		final String methodName = "toXML(Object, boolean)";
		if (bean != null)
			return (toXml(bean, idRefs, ObjectToXml.getSimpleClazzNameforXml(bean.getClass())));
		else {
			if (LOGGER.isLoggable(Level.FINE))
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "The bean value is null");
			return null;    
		}
	}


	/**
	 * Creates an XML representation of a bean.
	 * 
	 * @param bean
	 * The object to serilization to XML format.
	 * 
	 * @param idRefs 
	 * id attribute should be set for each element. idref attribute will be set 
	 * if multiple references(including circular reference) exist to the same object.
	 * 
	 * @param rootElementName
	 * The name of the root element of the XML representation.
	 * 
	 * @return
	 * Returns the XML representation of the bean.
	 * 
	 * @throws IllegalArgumentException 
	 * If the conversion fails. 
	 * 
	 * @throws IntrospectionException 
	 * If the conversion fails. 
	 * 
	 * @throws IllegalAccessException 
	 * If the conversion fails. 
	 * 
	 * @throws InvocationTargetException 
	 * If the conversion fails. 
	 * 
	 * @throws IOException 
	 * If the conversion fails. 
	 * 
	 */	
	public static Document toXml(Object bean, boolean idRefs, String rootElementName) 
	throws IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
		final String methodName = "toXML(Object, String)";
		if (LOGGER.isLoggable(Level.FINE)) 
			LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, 
				"bean -> {0}, rootElementName -> {1}", new Object[] {bean, rootElementName});
		// rootElementName must be non-null. Otherwise createDocument returns null and
		// getDocumentElement throws NullPointerException.
		Document xmlDoc = createDocument(rootElementName, idRefs);
		// The root holds id "1", so numbering for its children starts at 2. objects is keyed by
		// identity, so only the very same bean counts as a repeat.
		toXml_r(bean, xmlDoc.getDocumentElement(), new IdentityHashMap<Object, String>(), 2, idRefs);
		return xmlDoc;
	}



	@SuppressWarnings("unchecked")
	private static void toXml_r(Object bean, Element parentElement, Map<Object, String> objects, int id, boolean idRefs) 
	throws IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
		final String methodName = "toXML_r";
		if (LOGGER.isLoggable(Level.FINE)) 
			LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, 
				"bean -> {0}, parentElement -> {1}", new Object[] {bean, parentElement});
		if (bean == null) {
			if (LOGGER.isLoggable(Level.FINE))
				LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "The bean value is null");
		}
		else {

			// The converter lookup runs first, so a registered converter overrides every built-in
			// case. The element text is then the JSON encoding of the bean.
			Converter customConverter;
			if (
				(customConverter = ConverterFactory.getConverter(bean)) != null
				) {
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Custom converter applied for {0}",new Object[] {bean}); 
				parentElement.setTextContent(Json.encode(bean));
			} else if(
					bean.getClass().isPrimitive() || 
					bean instanceof String || 
					bean instanceof Boolean || 
					bean instanceof Number)
			{
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Converted to string for {0}",new Object[] {bean}); 
				parentElement.setTextContent(bean.toString());
			} else if (bean instanceof Map) {
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting map for {0}",new Object[] {bean}); 
				// Only the bean branch below ever records entries in objects.
				String matchedIdRef = objects.get(bean);
				if (matchedIdRef != null) {
					if (LOGGER.isLoggable(Level.FINE))
						LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Circular reference detected at {0}", new Object[] {bean});
					appendChildElement(parentElement, ObjectToXml.getSimpleClazzNameforXml(bean.getClass()), 
							id++, matchedIdRef, idRefs);
					return;
				} else {
					Map map = (Map)bean; 
					for (Object entry : map.entrySet()) 
					{
						Object key = ((Map.Entry)entry).getKey();
						toXml_r(
								map.get(key), 
								appendChildElement(parentElement, key.toString(), id++, matchedIdRef, idRefs), 
								objects, id, idRefs
								);
						id += lastChildDescendants(parentElement);
					}
					if (LOGGER.isLoggable(Level.FINE))
						LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Done converting map for {0}",new Object[] {bean});                                    
				}
			} else if (bean instanceof Collection) {
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting collection for {0}",new Object[] {bean}); 
				Collection collection = (Collection)bean;
				// Positions follow the collection's iteration order and start at 0.
				int index = 0;
				for (Object item : collection) {
					toXml_r(
							item, 
							appendChildElement(parentElement, ARRAY_LIST_ELEMENT_KEY, id++, null, idRefs, index++), 
							objects, id, idRefs
							);
					id += lastChildDescendants(parentElement);
				}
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Done converting collection for {0}", new Object[] {bean});                                    
			} else if (bean.getClass().isArray()) {
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting array for {0}", new Object[] {bean});
				Object beanElement;
				for (int i = 0; i < Array.getLength(bean); i++) {
					beanElement = Array.get(bean, i);
					toXml_r(
							beanElement, 
							appendChildElement(parentElement, ARRAY_LIST_ELEMENT_KEY, id++, null, idRefs, i), 
							objects, id, idRefs
							);
					id += lastChildDescendants(parentElement);
				}
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Done converting array for {0}", new Object[] {bean});
			} else {
				if (LOGGER.isLoggable(Level.FINE))
					LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Start converting bean for {0}", new Object[] {bean});
				String matchedIdRef = objects.get(bean);
				// Entries are never removed from objects. Any second visit, not only a cycle,
				// emits a reference element and stops descending. It also skips the exit log
				// below.
				if (matchedIdRef != null) {
					if (LOGGER.isLoggable(Level.FINE))
						LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "Circular reference detected at {0}", new Object[] {bean});
					appendChildElement(parentElement, ObjectToXml.getSimpleClazzNameforXml(bean.getClass()), 
							id++, matchedIdRef, idRefs);
					return;
				} else {
					//id starts from 2 becuase it has already incremeted before.
					objects.put(bean, new Integer(id-1).toString());
					// Introspection stops at Object, so getClass never becomes an element.
					BeanInfo bi = Introspector.getBeanInfo(bean.getClass(), Object.class);
					Map<String, Field> publicFields = new HashMap<String, Field>();
					// getFields includes inherited public fields. Static non-final fields are kept
					// as well.
					for (Field field : bean.getClass().getFields())  
					{
						int mod = field.getModifiers();
						//Final fields are skipped.
						if ((Modifier.isPublic(mod) && !Modifier.isFinal(mod)))  {
							publicFields.put(field.getName(), field);
						}
					}

					// Getter properties come first, in descriptor order, followed by the remaining
					// public fields. A field with the same name as a readable property is emitted
					// once, through the getter. Exceptions thrown by a getter propagate as
					// InvocationTargetException.
					for (PropertyDescriptor pd : bi.getPropertyDescriptors()) 
					{
						Method getter =  pd.getReadMethod(); 
						if (getter != null && Modifier.isPublic(getter.getModifiers())) {
							Object value = getter.invoke(bean, (Object[]) null);
							toXml_r(value, appendChildElement(
									parentElement, 
									pd.getName(), 
									id++, 
									matchedIdRef, 
									idRefs) , 
									objects, 
									id, 
									idRefs);
							id += lastChildDescendants(parentElement);
							if (LOGGER.isLoggable(Level.FINE))
								LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
										"Converting bean property {0} for {1}", new Object[] {pd.getName(), bean});
							//If a public variable is referenced by getter method, don't treat it as a separately.
							publicFields.remove(pd.getName());
						}
					}

					// HashMap iteration makes the order of field elements unspecified.
					for (Map.Entry<String, Field> entry : publicFields.entrySet()) {
						String fieldName = entry.getKey();
						Field field = entry.getValue();
						if (LOGGER.isLoggable(Level.FINE))
							LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
									"Converting bean field {0} for {1}", new Object[] {fieldName, field});
						toXml_r(
								field.get(bean), 
								appendChildElement(parentElement, fieldName, id++, matchedIdRef, idRefs), 
								objects, 
								id, 
								idRefs
								);
						id += lastChildDescendants(parentElement);

					}
					if (LOGGER.isLoggable(Level.FINE))
						LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName,
								"Done converting bean for {0}", new Object[] {bean});                                    
				}
			}
		}
		if (LOGGER.isLoggable(Level.FINE)) LOGGER.exiting(CLAZZ_NAME, methodName, new Object[] {parentElement, id});
	}


	/**
	 * When idRefs is set, the root gets id "1", declared as an ID attribute so
	 * Document.getElementById can find it. A null name or a builder failure is logged and returns
	 * null.
	 */
	private static Document createDocument(String rootElementName, boolean idRefs) {
		final String methodName = "createDocument";
		if (rootElementName != null)
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder docBuilder = dbf.newDocumentBuilder();
				Document doc = docBuilder.newDocument();
				Element root = doc.createElement(rootElementName);
				if (idRefs) {
					root.setAttribute(ID_ATTR_NAME, "1");
					root.setIdAttribute(ID_ATTR_NAME, true);
				}
				doc.appendChild(root);
				return doc;
			} catch (DOMException de) {
				LogHelper.log(LOGGER, Level.SEVERE, CLAZZ_NAME, methodName, 
						"ERROR_DOCUMENT_CREATION", de);
			} catch (ParserConfigurationException pce) {
				LogHelper.log(LOGGER, Level.SEVERE, CLAZZ_NAME, methodName, 
						"ERROR_DOCUMENT_CREATION", pce);
			}
		else    
			LogHelper.log(LOGGER, Level.SEVERE, CLAZZ_NAME, methodName, "MISSING_ROOT");
		return null;
	}

	private static Element appendChildElement(Element parentElement, String childElementName, int childElementId, String matchedId, boolean idRefs) {
		return appendChildElement(parentElement, childElementName, childElementId, matchedId, idRefs, -1);
	}


	/**
	 * An index below 0 means no index attribute is written; the five-argument overload passes -1.
	 * With idRefs, every child gets a numeric id plus an idref to the earlier id for repeats.
	 * Without idRefs, a repeat gets idref="CIRCULAR_REFERENCE".
	 */
	private static Element appendChildElement(Element parentElement, String childElementName, int childElementId, String matchedId, boolean idRefs, int index) {
		final String methodName = "appendChildElement";
		if (LOGGER.isLoggable(Level.FINE))
			LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, 
					"parentElement -> {0}, childElementName -> {1}, childElementId -> {2}, matchedId -> {3}, idRefs -> {4}, index -> {5}", 
					new Object[] {parentElement, childElementName, childElementId, matchedId, idRefs, index});
		Document doc = parentElement.getOwnerDocument();
		Element child = doc.createElement(childElementName);
		if (idRefs) {
			child.setAttribute(ID_ATTR_NAME, new Integer(childElementId).toString());
			child.setIdAttribute(ID_ATTR_NAME, true);
			if (matchedId != null) {
				child.setAttribute(IDREF_ATTR_NAME, matchedId);
			}
		} else if (matchedId != null) {
				child.setAttribute(IDREF_ATTR_NAME, "CIRCULAR_REFERENCE");
			}
		if (index >= 0) {
			child.setAttribute(INDEX_ATTR_NAME, new Integer(index).toString());
		}
		parentElement.appendChild(child);
		return child;
	}


	private static int lastChildDescendants(Element parentElement) {
		return ((Element) parentElement.getLastChild()).getElementsByTagName("*").getLength();
	}


	private static String getSimpleClazzNameforXml(Class clazz) {
		final String methodName = "getSimpleClazzName";
		if (LOGGER.isLoggable(Level.FINE)) 
			LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "clazz -> {0}", clazz);
		// For arrays, the text from "[" on is cut, so String[] gives "string" and int[][] gives
		// "int".
		String simpleClazzName = clazz.getSimpleName().toLowerCase();
		if (simpleClazzName.length() == 0) {
			simpleClazzName = clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1).toLowerCase();
		}
		if (clazz.isArray()) {
			simpleClazzName = simpleClazzName.substring(0, simpleClazzName.indexOf("["));
		}
		//Need to do this because anonymous classes under a class will have '$' character which in not valid name of XML element.
		if (simpleClazzName.indexOf('$') != -1) {
			simpleClazzName = simpleClazzName.replace('$', '_');    
		}
		if (LOGGER.isLoggable(Level.FINE))
			LogHelper.log(LOGGER, Level.FINE, CLAZZ_NAME, methodName, "simpleClazzName -> {0}", simpleClazzName);
		return simpleClazzName;
	}

}
