/*
 * Calls a public static method chosen by class identifier and method name with a flexible argument
 * list, and wraps the outcome in an InvocationResult. Class names go through a shared alias map
 * seeded with primitive names and a few java.lang classes. Names missing from the map are loaded
 * with Class.forName and then cached there. doInvoke calls invokeStaticMethod, which flattens the
 * arguments, picks a method by name, staticness and argument count, prefers an overload whose
 * parameter types accept the runtime values, and invokes it with a null receiver.
 */
package zero.assemble.flow.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.splice.InvocationResult;
import zero.core.logging.LogHelper;

/**
 * This class is used when a Java service call is to be invoked.
 * It provides a simple class name mapping mechanism and static method invocation.
 */
public class JavaUtils {
    private static final String CLASS_NAME = JavaUtils.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, JavaUtils.class.getPackage().getName() + ".messages");

    /**
     * The map is shared by all callers and is synchronized as a Hashtable, so it rejects null keys
     * and values. It holds both the seeded aliases and the cached lookups, and no entry is ever
     * removed.
     */
    private static Map<String, Class> classMap = new Hashtable<String, Class>();

    static {
        // The primitive keys let type names such as "int" resolve, which Class.forName cannot do.
        classMap.put("byte", byte.class);
        classMap.put("short", short.class);
        classMap.put("int", int.class);
        classMap.put("long", long.class);
        classMap.put("float", float.class);
        classMap.put("double", double.class);
        classMap.put("char", char.class);
        classMap.put("boolean", boolean.class);
        classMap.put("Object", Object.class);
        classMap.put("String", String.class);
        classMap.put("Math", Math.class);
    }

    /**
     * Unlike getClass, this returns null for an unmapped identifier instead of loading the class.
     */
    public static Class getClassMapping(String classIdentifier) {
        return classMap.get(classIdentifier);
    }

    /**
     * This replaces any seeded or cached entry for the identifier, so an alias can redirect later
     * lookups.
     */
    public static void setClassMapping(String classIdentifier, Class theClass) {
        classMap.put(classIdentifier, theClass);
    }

    public static InvocationResult doInvoke(String className, String operation, String contentType, List params) throws Exception {
        Object result = invokeStaticMethod(className, operation, contentType, params);

        // When the method already returns an InvocationResult, it is passed through unchanged and
        // contentType is ignored.
        if (result instanceof InvocationResult) {
            return (InvocationResult) result;
        }

        return new InvocationResult(result, contentType);
    }

    private static Object invokeStaticMethod(String className, String operation, String contentType, Object params) throws Exception {
        logger.log(Level.FINE, "INVOKE_JAVA_METHOD", new Object[]{className, operation});
        try {
            Object[] expandedParams = expandParameters(params);

            Method method = getMethod(className, operation, expandedParams);

            // A null params value yields a null array, so the length log is skipped here.
            if (params != null) {
                logger.log(Level.FINE, "PARAM_LENGTH", expandedParams.length);
            }

            // Method.invoke treats a null argument array as zero arguments, and exceptions thrown
            // by the target arrive wrapped in InvocationTargetException.
            return method.invoke(null, expandedParams);
        }
        catch (Exception ex) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "invokeStaticMethod", "INVOKE_JAVA_METHOD_EXCEPTION", new Object[]{className, operation}, ex);
            // The exception is rethrown unchanged after logging, so the caller sees the original
            // failure.
            throw ex;
        }
    }

    private static Method getMethod(String className, String operation, Object[] params) throws ClassNotFoundException, NoSuchMethodException {
        Class theClass = getClass(className);

        Method[] methods = theClass.getMethods();
        int count = (params == null) ? 0 : params.length;
        Method fallback = null;
        // getMethods lists only public methods, including inherited ones, in no guaranteed order.
        for (Method trav : methods) {
            if (trav.getName().equals(operation) &&
                    trav.getParameterTypes().length == count &&
                    Modifier.isStatic(trav.getModifiers())) {            
                // For example, with Math and arguments [3L, 4L], max(int,int) is rejected because
                // a Long is not an Integer, while max(long,long) accepts and is returned.
                if (accepts(trav.getParameterTypes(), params)) {
                    return trav;
                }
                // The first same-count candidate is kept even when its types do not match.
                // Method.invoke then attempts its own unboxing and widening, and throws if the
                // arguments are still incompatible.
                if (fallback == null) {
                    fallback = trav;
                }
            }
        }
        if (fallback != null) {
            return fallback;
        }

        throw new IllegalArgumentException("Unable to find static method '" + operation + "' in class '" +
                theClass.getName() + "'.");
    }

    private static boolean accepts(Class[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class t = types[i];
            // A null argument fits any reference parameter but never a primitive one.
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (t.isPrimitive()) {
                // Reading the default element of a one-element primitive array boxes it, turning
                // int into Integer. An Integer therefore does not match a long parameter here.
                t = Array.get(Array.newInstance(t, 1), 0).getClass();
            }
            if (!t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Object[] expandParameters(Object params) {
        if (params == null) {
            return (Object[]) null;
        }
        if (params.getClass().isArray()) {
            logger.fine("Arguments to Java invocation are in an array.");
            // An array becomes the argument list itself. To pass one array as a single argument,
            // put it inside a collection.
            return (Object[]) params;
        }
        if (params instanceof Collection) {
            logger.fine("Arguments to Java invocation are in a collection.");
            // The collection's iteration order becomes the argument order, so a list [a, b] calls
            // a two-argument method.
            return ((Collection) params).toArray();
        }

        // just one parameter
        return new Object[]{params};
    }

    private static Class[] parseParameterTypes(String operation) throws ClassNotFoundException {
        // For example, "max(int, int)" splits into "max", "int", " int". The first token is the
        // name, and the rest trim to int and int. "foo()" leaves only "foo", which gives zero
        // types, while "()" leaves no tokens and is rejected.
        String[] tokens = operation.split("[\\(\\,\\)]");
        if (tokens.length < 1) {
            throw new IllegalArgumentException("Problem parsing operation name for parameter type list: '" + operation + "'.");
        }

        Class[] paramTypes = new Class[tokens.length - 1];
        for (int i = 1; i < tokens.length; i++) {
            paramTypes[i - 1] = getClass(tokens[i].trim());
        }

        return paramTypes;
    }

    /**
     * This method will map and return a {@link Class} for the provided type name.  If it is not
     * mapped by {@link #setClassMapping(String, Class)}, then it will return
     * <code>Class.forName()</code> and cache the result.
     *
     * @param className the type or class name.
     *
     * @return a {@link Class} representing the class name or forname.
     * @throws ClassNotFoundException if provided forname could not be found
     */
    private static Class getClass(String className) throws ClassNotFoundException  {
        // Aliases are checked before Class.forName, so an alias shadows a real class with the same
        // name.
        Class ret = classMap.get(className);
        if (ret == null) {
            ret = Class.forName(className);
            classMap.put(className, ret);
        }
        return ret;
    }

}
