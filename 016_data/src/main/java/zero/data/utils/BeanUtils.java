package zero.data.utils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class BeanUtils {

    private static String CLASS_NAME = BeanUtils.class.getCanonicalName();
    /** logger setup **/
    private static final Logger logger = Logger.getLogger(CLASS_NAME, Messages.MESSAGES_NAME);

    /**
     * Find setXxx method in object and set the value of the passed parameter.
     * @param object    POJO whose value will be set using setXxx method
     * @param fieldName object field whose value we want to set
     * @param fieldValue identifies value we want to assign to field
     */
    public static void setValue(Object object, String fieldName, Object fieldValue) {
        final String METHOD_NAME = "setValue";
        // The guard avoids building the argument array when FINER is off.
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "setValue", new Object [] { object, fieldName, fieldValue });
        }

        Method method = null;
        Object [] args = { fieldValue };
        PropertyDescriptor propertyDescriptor = getPropertyDescriptor(object.getClass(), fieldName, Accessor.set);
        if (propertyDescriptor != null) {
            if ((method = propertyDescriptor.getWriteMethod()) != null) {
                try {
                    Class<?> [] parameters = method.getParameterTypes();
                    // isAssignableFrom(int.class) holds only for a primitive int parameter, so
                    // only int setters get this conversion; e.g. "42" or Integer 42 both become
                    // 42. A null or non-numeric value throws here and is logged below.
                    if (parameters.length == 1 && parameters[0].isAssignableFrom(int.class)) {
                        // need integer not string
                        args[0] = Integer.valueOf(args[0].toString());
                    }
                    method.invoke(object, args);
                } catch (Exception e) {
                    // Any invocation failure is logged at FINEST only and the object is left
                    // unchanged; the caller gets no signal.
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "setValue", Messages.PARAMETER_ERROR, new Object [] { fieldName, object.getClass().getCanonicalName() }, e);
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "setValue");
        }
    }

    /**
     * Find getXxx method in object and get the value of the passed parameter.
     * @param object    POJO whose value will be read using getXxx method
     * @param fieldName object field whose value we want to get
     * @return value in provided field
     */
    public static Object getValue(Object object, String fieldName) {
        final String METHOD_NAME = "getValue";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getValue", new Object [] { object, fieldName });
        }
        Method method = null;
        // Only a getXxx name is tried, so a property that has just an isXxx getter yields null.
        PropertyDescriptor propertyDescriptor = getPropertyDescriptor(object.getClass(), fieldName, Accessor.get);

        Object result = null;
        if (propertyDescriptor != null) {
            if ((method = propertyDescriptor.getReadMethod()) != null) {
                try {
                    result = method.invoke(object);
                } catch (Exception e) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getValue", Messages.PARAMETER_ERROR, new Object [] { fieldName, object.getClass().getCanonicalName() }, e);
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getValue", result);
        }
        // A null result means no getter, a failed call or a null property value alike.
        return result;
    }

    /**
     * Create a Property Descriptor for a prospective field
     * @param klass belonging to the passed class
     * @param paramName for which a PropertyDescriptor is requested
     * @param type prefix for distinguishing getter from setter
     * @return PropertyDescriptor for the prospective field by convention
     */
    public static PropertyDescriptor getPropertyDescriptor(Class klass, String paramName, Accessor type) {
        final String METHOD_NAME = "getPropertyDescriptor";

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getPropertyDescriptor", new Object [] { klass, paramName, type });
        }
        // Enum constants are lowercase, so this yields e.g. "setAge" for "age" with set, or
        // "isActive" for "active" with is. An empty name throws StringIndexOutOfBoundsException,
        // which the catch below does not handle.
        String method = type.name() + paramName.substring(0, 1).toUpperCase() + paramName.substring(1);
        PropertyDescriptor descriptor = null;
        try {
            // Both get and is look up a read method; only set looks up a write method.
            if (!Accessor.get.equals(type) && !Accessor.is.equals(type)) {
                // setter
                descriptor = new PropertyDescriptor(paramName, klass, null, method);
            } else {
                // getter
                descriptor = new PropertyDescriptor(paramName, klass, method, null);
            }
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, Messages.PARAMETER, new Object [] { paramName, klass.getCanonicalName(), method });
        } catch (IntrospectionException e) {
            // When the named method does not exist, null is returned and both callers then do
            // nothing.
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, METHOD_NAME, Messages.METHOD_ERROR, new Object [] { method, klass.getCanonicalName() });
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getPropertyDescriptor", descriptor);
        }
        return descriptor;
    }
}
