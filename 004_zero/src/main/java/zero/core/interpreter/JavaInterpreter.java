/*
 * Runs a Java handler class for the current event: the handler name, minus any ".class" suffix, is
 * loaded as a class, and the method "on" plus the capitalised event name is called on a new
 * instance. The resolved class and method are cached on the HandlerInfo so later calls skip the
 * lookup, and failures surface as FileNotFoundException, NoSuchMethodException or
 * RuntimeException.
 */
package zero.core.interpreter;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;

public class JavaInterpreter implements Interpreter {

    private static final String CLASS_NAME = JavaInterpreter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
                                                          "zero.kernel.messages");

    /**
     * Strips a trailing ".class" from the handler name.
     */
    private String getClazz(String handler) {
        String clazzName = handler;
        if (handler.endsWith(".class")) {
            clazzName = handler.substring(0, handler.lastIndexOf(".class"));
        }

        return clazzName;
    }

    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        String eventName = (String) GlobalContext.zget("/event/_name");
        try {
            // interpreterData holds {Class, Method} once resolved; null means this HandlerInfo has
            // not been resolved yet.
            Object[] clazzMethod = (Object[])handlerInfo.interpreterData;
            if( clazzMethod == null )
            {
                String clazzName = getClazz( handlerInfo.handler );
                Class<?> clazz = Class.forName(clazzName);
                // For event "get" this builds "onGet"; the event name must be non-empty, because
                // setCharAt(0) needs a first character.
                StringBuilder sb = new StringBuilder( eventName );
                sb.setCharAt(0, Character.toUpperCase(sb.charAt(0))); // upper case the first letter of the event name
                String methodName = "on" + sb.toString();
                // Only a public no-argument method matches; if there is none,
                // NoSuchMethodException leaves invoke uncaught and nothing is cached.
                Method method = clazz.getMethod(methodName, (Class<?>[]) null);
                clazzMethod = new Object[]{clazz,method};
                handlerInfo.interpreterData = clazzMethod;
            }
            Class<?> clazz = (Class<?>)clazzMethod[0];
            Method method = (Method)clazzMethod[1];
            // A fresh instance is made on every call through the public no-argument constructor,
            // so handler fields do not carry over between events.
            Object o = clazz.newInstance();
            method.invoke(o, (Object[]) null);
        } catch (ClassNotFoundException e) {
            // A missing handler class is reported as a missing file, keeping the original
            // exception as the cause.
            LogHelper.log( logger, Level.SEVERE, CLASS_NAME, "invoke", "CLASS_NOT_FOUND", e.getMessage(), e);
            FileNotFoundException fnfe = new FileNotFoundException(e.getMessage());
            fnfe.initCause(e);
            throw fnfe;
        } catch (SecurityException e) {
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the handler method arrive wrapped; the two declared types are
            // unwrapped and rethrown, anything else is rethrown as unchecked.
            if (e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) e.getCause(); // rethrow the cause of the exception
            } else if (e.getCause() instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) e.getCause(); // rethrow the cause of the exception
            }
            throw new RuntimeException(e.getCause());
        }
    }
    /**
     * Return the class name of this interpreter.
     */
    public String toString() {
        return this.getClass().getName();
    }

    /**
     * Equality function compliant to the {@link Object}.equals
     * convention.
     */
    public boolean equals(Object o) {
        // Every JavaInterpreter equals every other, and hashCode returns one constant, which keeps
        // the two consistent.
        return (o instanceof JavaInterpreter);
    }

    /**
     * Hash code function compliant to the {@link Object}.hashCode
     * convention.
     */
    public int hashCode() {
        return Interpreter.class.hashCode();
    }
}
