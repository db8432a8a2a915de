/*
 * Picks an interpreter for a script or module name by its extension, which is looked up under
 * /config/interpreters/ in the global context; the class named there is loaded and a new instance
 * is made on each call to create.
 */
package zero.core.interpreter;

import zero.core.context.GlobalContext;

/**
 * The interpreter factory will return the appropriate interpreter
 * instance depending on a file/module extension.
 *
 */
public class InterpreterFactory {
    
    public static boolean hasInterpreter(String script) {
        return (getInterpreterClazz(script) != null);
    }
    
    /**
     * Returns null when no class is configured for the name; load or instantiation failures come
     * back wrapped as unchecked exceptions.
     */
    public static Interpreter create(String handler) {
        try {
            return InterpreterFactory.getInterpreter(handler);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
   
    private static Interpreter getInterpreter(String extension) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException {
        String interpreterClazz = getInterpreterClazz(extension);
        Interpreter interpreter = null;

        if (interpreterClazz != null) {
            Class<?> interpreterClass = Class.forName(interpreterClazz);
            interpreter = (Interpreter) interpreterClass.newInstance();
        }

        return interpreter;
    }

    private static String getInterpreterClazz(String script) {
        if (script == null) {
            return null;
        }
        
        // The extension keeps its dot, so "app/Foo.class" looks up "/config/interpreters/.class";
        // with no dot, or a dot only at index 0, the whole string is the key.
        int lastDot = script.lastIndexOf('.');
        
        String extension = script;
        if (lastDot > 0) {
            extension = script.substring(lastDot);
        }
        
        return (String) GlobalContext.zget("/config/interpreters/" + extension);
    }

}
