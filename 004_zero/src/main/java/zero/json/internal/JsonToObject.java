/*
 * Converts a tree of parsed JSON values into an instance of a requested Java type. The parsed
 * values are Maps, Lists, Strings, Numbers, Booleans and null. The public entry point starts a
 * recursive walk. At each node it first looks for a converter registered under the target type's
 * name. Otherwise it picks a strategy from the node's runtime class and the target type:
 * pass-through, array building, numeric parsing, single-argument construction, enum lookup, or
 * filling a bean through getInstanceFromMap. Every recursive step extends a path string
 * ("$jref:this", then ".key" or "[k]"), and one map from paths to created instances is shared by
 * the whole walk so "$jref:" strings resolve to the same objects.
 */
package zero.json.internal;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.json.converters.Converter;

public class JsonToObject {
	private static String CLASS_NAME = JsonToObject.class.getCanonicalName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME,
			"zero.kernel.messages");

	/**
	 * Only static methods are offered; the private constructor keeps the class from being
	 * instantiated.
	 */
	private JsonToObject() {
	}

	@SuppressWarnings("unchecked")
	public static <T> T toObject(Object value, Class<T> argType) {
		// A fresh reference map per call keeps instances from one conversion out of the next; the
		// root path "$jref:this" is the key under which a top-level bean is recorded, so a nested
		// "$jref:this" string returns the root object itself.
		return (T) toObject_r(value, argType, new HashMap<String, Object>(),
				"$jref:this");
	}

	@SuppressWarnings("unchecked")
	private static <T> T toObject_r(Object json, Class<T> argType,
			Map<String, Object> objects, String jref) {

		Converter customConverter;
		// The lookup runs before the null check, so a registered converter also receives null
		// values and overrides every built-in rule for that exact type name.
		if ((customConverter = ConverterFactory.getConverterFromName(argType
				.getName())) != null) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
						"Custom converter applied for {0}",
						new Object[] { jref });
			}
			return (T) customConverter.toObject(json);
		}
		if (json == null) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
						"Null pass-through for {0}", new Object[] { jref });
			}
			return null;
		}

		// Compatible values are returned as they are, e.g. a List for a Collection target; an
		// Integer 5 for target int fails this test, because a primitive class is not assignable
		// from its wrapper, and falls through to the Number branch.
		if (argType.isAssignableFrom(json.getClass())) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
						"Direct pass-through for {0}", new Object[] { jref });
			}
			return (T) json;
		} else if (argType.isArray()) {
			// A List becomes an array of the same length, each element converted to the component
			// type; e.g. [1,2] for int[] converts element 0 under path "$jref:this[0]" to Integer
			// 1, which Array.set unboxes into the int slot.
			if (json instanceof List) {
				List arg = (List) json;
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Start converting JSONArray to array for {0}",
							new Object[] { jref });
				}
				Class<?> argComponentType = argType.getComponentType();
				Object array = Array.newInstance(argComponentType, arg.size());
				for (int k = 0; k < arg.size(); ++k) {
					Array.set(
							array,
							k,
							toObject_r(arg.get(k), argComponentType, objects,
									jref + "[" + k + "]"));
				}
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Done converting JSONArray to array for {0}",
							new Object[] { jref });
				}
				return (T) array;
			} else {
				// Any non-List value is wrapped as a one-element array, so "a" for a String[]
				// target yields {"a"}.
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Start converting to single-value array for {0}",
							new Object[] { jref });
				}
				Class<?> argComponentType = argType.getComponentType();
				Object array = Array.newInstance(argComponentType, 1);
				Array.set(array, 0,
						toObject_r(json, argComponentType, objects, jref
								+ "[" + 0 + "]"));
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(
							_logger,
							Level.FINE,
							CLASS_NAME,
							"toJava_r",
							"Done converting to single-value array for {0}",
							new Object[] { jref });
				}
				return (T) array;
			}
		} else if (json instanceof Boolean) {
			// Any primitive target gets the Boolean object itself, left for the caller's setter,
			// field or Array.set to unbox.
			if (argType.isPrimitive()) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Convert to primitive boolean for {0}",
							new Object[] { jref });
				}
				return (T) json;
			} else if (Boolean.class.isAssignableFrom(argType)) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Convert to Boolean for {0}", new Object[] { jref });
				}
				return (T) json;
			} else {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME,
							"getInstanceFromValue",
							"Convert via instantiation for {0}",
							new Object[] { jref });
				}
				// Non-enum targets need a public constructor taking exactly Boolean; see
				// getInstanceFromValue.
				return getInstanceFromValue(argType, json);
			}
		} else if (json instanceof Number) {
			if (argType.isPrimitive()) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Convert to primitive number for {0}",
							new Object[] { jref });
				}
				// Each primitive is produced by reparsing the number's string form: a Long 3 for
				// int gives Integer.valueOf("3") = 3, while a Double 3.0 gives "3.0" and throws
				// NumberFormatException; out-of-range values also throw.
				if (argType == byte.class) {
					return (T) Byte.valueOf(json.toString());
				} else if (argType == short.class) {
					return (T) Short.valueOf(json.toString());
				} else if (argType == int.class) {
					return (T) Integer.valueOf(json.toString());
				} else if (argType == long.class) {
					return (T) Long.valueOf(json.toString());
				} else if (argType == float.class) {
					return (T) Float.valueOf(json.toString());
				} else {
					return (T) Double.valueOf(json.toString());
				}
			} else if (Number.class.isAssignableFrom(argType)) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Convert to Number for {0}", new Object[] { jref });
				}
				// Number subclasses are built through a public String constructor, e.g. an Integer
				// 7 for target Long gives new Long("7"); failures are rethrown as RuntimeException
				// carrying only the message, without the original cause.
				try {
					Constructor<T> c = argType.getConstructor(String.class);
					return c.newInstance(json.toString());
				} catch (SecurityException e) {
					throw new RuntimeException(e.getMessage());
				} catch (NoSuchMethodException e) {
					throw new RuntimeException(e.getMessage());
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e.getMessage());
				} catch (InstantiationException e) {
					throw new RuntimeException(e.getMessage());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e.getMessage());
				} catch (InvocationTargetException e) {
					throw new RuntimeException(e.getMessage());
				}
			} else {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME,
							"getInstanceFromValue",
							"Convert via instantiation for {0}",
							new Object[] { jref });
				}
				return getInstanceFromValue(argType, json);
			}
		} else if (json instanceof String) {
			String s = (String) json;
			// Strings starting "$jref:" name a path in the shared map; if nothing is recorded
			// there yet, a no-arg instance is created and recorded, so a Map converted later at
			// that same path fills this instance rather than a new one.
			if (s.startsWith("$jref:")) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "toJava_r",
							"Restoring circular reference for {0}",
							jref);
				}
				Object returnInstance = objects.get(s);
				if (returnInstance == null) {
					try {
						returnInstance = argType.newInstance();
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e.getMessage(), e);
					} catch (InstantiationException e) {
						throw new RuntimeException(e.getMessage(), e);
					}

					objects.put(s, returnInstance);
				}
				return (T) returnInstance;
			} else {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME,
							"getInstanceFromValue",
							"Convert via instantiation for {0}",
							new Object[] { jref });
				}
				// Plain strings go through getInstanceFromValue, e.g. "RED" for an enum target
				// gives valueOf("RED"); other targets need a public String constructor.
				return getInstanceFromValue(argType, s);
			}
		} else if (json instanceof Map) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME,
						"getInstanceFromJsonObject",
						"Start converting bean for {0}",
						new Object[] { jref });
			}
			T instance = (T) getInstanceFromMap((Map) json, argType, objects,
					jref);
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME,
						"getInstanceFromJsonObject",
						"Done converting bean for {0}", new Object[] { jref });
			}
			return instance;
		} else {
			// Reached when the node is none of null, a target-compatible value, an array target,
			// Boolean, Number, String or Map.
			throw new RuntimeException(
					"Can't figure out how to create object from value: "
							+ json + ", desired type: " + argType);
		}
	}

	/**
	 * Builds a bean of argType from a JSON object map and returns it; the map's keys must be
	 * Strings, since each one is cast.
	 */
	private static Object getInstanceFromMap(Map input, Class argType,
			Map<String, Object> objects, String jref) {
		// Reuse the instance already created for this reference, or instantiate a new one
		Object returnInstance;

		// Collection targets are rejected before any instance is created; a Map target compatible
		// with the parsed map's class never reaches here, since it was passed through earlier.
		if (Collection.class.isAssignableFrom(argType)) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME,
						"getInstanceFromJsonObject",
						"Cannot convert a JSONObject to a Java Collection at {0}",
						new Object[] { jref });
			}
			throw new RuntimeException(
					"Cannot convert a Map to a Java Collection");
		}

		returnInstance = objects.get(jref);
		if (returnInstance == null) {
			try {
				returnInstance = argType.newInstance();
			} catch (IllegalAccessException e) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME,
							"getInstanceFromJsonObject", e.getMessage()
									+ " at " + jref, e);
				}
				throw new RuntimeException(e.getMessage(), e);
			} catch (InstantiationException e) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME,
							"getInstanceFromJsonObject",
							"Failed to instantiate " + argType.getName()
									+ " with a no-arg constructor at " + jref,
							e);
				}
				throw new RuntimeException("Failed to instantiate "
						+ argType.getName() + " with a no-arg constructor", e);
			}
			// Recording the instance before its members are converted lets a nested "$jref:"
			// string pointing back to this path, as in a cycle, resolve to this same partly filled
			// object.
			objects.put(jref, returnInstance);
		}

		// Get public fields which can be set directly
		Map<String, Field> publicFields = new HashMap<String, Field>();
		// getFields yields only public fields, inherited ones included.
		for (Field field : argType.getFields()) {
			if (Modifier.isPublic(field.getModifiers())) {
				publicFields.put(field.getName(), field);
			}
		}

		// Get properties which can be set through setter methods.
		BeanInfo beanInfo = null;
		try {
			// Introspection covers inherited properties too; "class" is one, but having no setter
			// it is dropped at the next filter.
			beanInfo = Introspector.getBeanInfo(argType);
		} catch (IntrospectionException e) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME,
						"getInstanceFromJsonObject", e.getMessage() + " at "
								+ jref, e);
			}
			throw new RuntimeException(e.getMessage(), e);
		}
		Map<String, PropertyDescriptor> pds = new HashMap<String, PropertyDescriptor>();
		for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
			// Read-only properties are skipped, so only keys with a setter can be written through
			// a property.
			if (pd.getWriteMethod() != null) {
				pds.put(pd.getName(), pd);
			}
		}

		// Iterate the keys of the map.
		// Search for a match in the property descriptor map,
		// otherwise search for a match in the public field map,
		// and set the converted value through it.
		Iterator iter = input.keySet().iterator();
		while (iter.hasNext()) {
			// Keys matching neither a writable property nor a public field are ignored; a name
			// that is both is set through the setter, because that test comes first.
			String key = (String) iter.next();
			if (pds.containsKey(key)) {
				PropertyDescriptor pd = (PropertyDescriptor) pds.get(key);
				Object jsonValue = input.get(key);
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper
							.log(_logger,
									Level.FINE,
									CLASS_NAME,
									"getInstanceFromJsonObject",
									"Start converting value of bean property {0} for {1}",
									new Object[] { key, jref });
				}
				// The value is converted to the setter's declared type under a path extended by
				// the key, e.g. key "age" on the root gives "$jref:this.age".
				Object instance = toObject_r(jsonValue,
						pd.getPropertyType(), objects, jref + "." + key);
				try {
					Method setter = pd.getWriteMethod();
					// An exception thrown by the setter arrives wrapped in
					// InvocationTargetException and is rethrown below as a RuntimeException.
					setter.invoke(returnInstance, instance);
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper
								.log(_logger, Level.FINE, CLASS_NAME,
										"getInstanceFromJsonObject",
										"CONVERSION_BEAN_PROPERTY_END",
										new Object[] { key, jref });
						LogHelper
								.log(_logger, Level.FINE, CLASS_NAME,
										"getInstanceFromJsonObject",
										"Set value of bean property {0} for {1}",
										new Object[] { key, jref });
					}
				} catch (IllegalAccessException e) {
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper.log(_logger, Level.FINE, CLASS_NAME,
								"getInstanceFromJsonObject",
								e.getMessage() + " at " + jref, e);
					}
					throw new RuntimeException(e.getMessage(), e);
				} catch (InvocationTargetException e) {
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper.log(_logger, Level.FINE, CLASS_NAME,
								"getInstanceFromJsonObject",
								e.getMessage() + " at " + jref, e);
					}
					throw new RuntimeException(e.getMessage(), e);
				}
			} else if (publicFields.containsKey(key)) {
				try {
					Field field = publicFields.get(key);
					Object jsonValue = input.get(key);
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper
								.log(_logger,
										Level.FINE,
										CLASS_NAME,
										"getInstanceFromJsonObject",
										"Start converting value of bean field {0} for {1}",
										new Object[] { key, jref });
					}
					Object instance = toObject_r(jsonValue, field.getType(),
							objects, jref + "." + key);
					// Field.set unboxes wrappers into primitive fields; a public final field makes
					// it throw IllegalAccessException, which is rethrown.
					field.set(returnInstance, instance);
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper
								.log(_logger,
										Level.FINE,
										CLASS_NAME,
										"getInstanceFromJsonObject",
										"Set value of bean field {0} for {1}",
										new Object[] { key, jref });
					}
				} catch (IllegalAccessException e) {
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper.log(_logger, Level.FINE, CLASS_NAME,
								"getInstanceFromJsonObject",
								e.getMessage() + " at " + jref, e);
					}
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		return returnInstance;
	}

	/**
	 * Creates argType from a scalar: enums through their static valueOf(String), other types
	 * through a public constructor whose parameter is exactly the value's runtime class, so a
	 * constructor taking int or Number is not found for an Integer value.
	 */
	private static <T> T getInstanceFromValue(Class<T> argType, Object value) {
		try {
			if (argType.isEnum()) {
				@SuppressWarnings("unchecked")
				Method method = argType.getMethod("valueOf", String.class);
				// An unknown constant name makes valueOf throw, which arrives as
				// InvocationTargetException and is wrapped by the generic catch below.
				return (T) method.invoke(null, value);
			} else {
				Constructor<T> c = argType.getConstructor(value.getClass());
				return c.newInstance(value);
			}
		} catch (NoSuchMethodException e) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME,
						"getInstanceFromValue", e.getMessage(), e);
			}
			// The message names the target type, the value's class and the value, to show which
			// constructor was expected.
			throw new RuntimeException("Attempting to instantiate "
					+ argType.getName() + " from a "
					+ value.getClass().getName() + " ('" + value
					+ "'):  Failed because " + argType.getSimpleName()
					+ " does not have a ctor(" + value.getClass().getName()
					+ ")");

		} catch (Exception e) {
			if (_logger.isLoggable(Level.FINE)) {
				LogHelper.log(_logger, Level.FINE, CLASS_NAME,
						"getInstanceFromValue", e.getMessage(), e);
			}
			throw new RuntimeException(e);
		}
	}
}
