/*
 * Collects an activity's attribute values and fills missing call parameters from metadata. Values
 * come either straight from the activity or from getters derived from the attribute names that its
 * type's metadata declares. checkParams fills gaps from global configuration or defaults and
 * rejects missing required attributes.
 */
package zero.assemble.flow.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.core.Activity;
import zero.assemble.flow.metadata.Attribute;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.splice.ActivitySupport;
import zero.core.context.GlobalContext;

public class AttributeUtils {

	private static final String CLASS_NAME = AttributeUtils.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private static final Class[] EMPTY_PARAMETER_CLASSES = {};

	private static final Object[] EMPTY_PARAMETER_LIST = {};

	public static Map<String, Object> getAttributes(Activity activity) {
		Map<String, Object> attributesMap = null;
		String type = activity.getType();
		QName qname = new QName(type);
		// ActivitySupport instances supply their own map, which is returned as given without
		// reading metadata.
		if (activity instanceof ActivitySupport) {
			attributesMap = ((ActivitySupport) activity).getAttributes();
		} else {
			attributesMap = new HashMap<String, Object>();
			Metadata data = MetadataHelper.getMetadata(qname);
			if (data != null) {
				List<Attribute> actAttrs = data.getAttributes();
				if (actAttrs != null) {
					// read each declared attribute through its bean-style getter
					for (Attribute attr : actAttrs) {
						// A missing getter, or one that throws, is logged and skipped, so the map
						// holds only attributes that could be read and were non-null.
						String getterName = getAttributeGetterName(attr.getName());
						try {
							Method method = activity.getClass().getMethod(getterName, EMPTY_PARAMETER_CLASSES);
							Object value = method.invoke(activity, EMPTY_PARAMETER_LIST);
							if (value != null) {
								attributesMap.put(attr.getName(), value);
							}
						} catch (Exception ex) {
							logger.logp(Level.WARNING, CLASS_NAME, "getAttributes", ex.getMessage(), ex);
						}
					}
				}
			}
		}
		return attributesMap;
	}

	/**
	 * Turns a hyphenated name into a getter name by capitalizing each segment; for example,
	 * max-retry-count becomes getMaxRetryCount.
	 */
	private static String getAttributeGetterName(String attrName) {
		String[] names = attrName.split("-");
		StringBuilder buffer = new StringBuilder("get");
		for (String name : names) {
			buffer.append(name.substring(0, 1).toUpperCase());
			buffer.append(name.substring(1));
		}
		return buffer.toString();
	}

	public static void checkParams(Metadata metadata, Map params) {
		for (Attribute attribute : metadata.getAttributes()) {
			String name = attribute.getName();
			// Keys already present are kept as they are, even with a null value; only absent keys
			// are filled.
			if (params.containsKey(name) == false) {
				Object value = null;
				String config = attribute.getConfig();
				// A config-backed attribute must resolve in the global context, so a missing value
				// fails even when the attribute is optional.
				if (config != null) {
					value = GlobalContext.zget(config);
					if (value == null) {
						throw new RuntimeException("Missing configuation for attribute \"" + name + "\" of \"" + metadata.getName() 
								+ "\", please add the value for \"" + config + "\" into zero.config");
					}
				} else {
					value = attribute.getDefaultValue();
				}
				if (value != null) {
					// Stored as a string whatever the source type; for example, an Integer default
					// of 5 becomes the text 5.
					params.put(name, value.toString());
				} else if (attribute.isRequired()) {
					throw new RuntimeException("Missing attribute \"" + name + "\" of \"" + metadata.getName()
							+ "\"");
				}
			}
		}
	}

}
