/*
 * Runs a Groovy script handler for the current event. The event name at /event/_name becomes a
 * method name such as onGET, and the script path comes from handlerInfo.handler.
 * GroovySupport.invokeMethodThenScript receives that name together with the group it belongs to:
 * the HTTP-method handlers, the resource handlers, or null for any other event. All instances are
 * equal and share one hash code.
 */
package zero.core.interpreter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;

public class GroovyInterpreter implements Interpreter {

    private static final List<String> invokeMethods = new ArrayList<>(4);
    private static final List<String> resourceMethods = new ArrayList<>(8);

    static {
        // getMethodName maps "GET" to "onGET" and "list" to "onList", so both lists hold the same
        // form that invoke computes.
        invokeMethods.add(getMethodName("GET"));
        invokeMethods.add(getMethodName("POST"));
        invokeMethods.add(getMethodName("PUT"));
        invokeMethods.add(getMethodName("DELETE"));
        resourceMethods.add(getMethodName("list"));
        resourceMethods.add(getMethodName("retrieve"));
        resourceMethods.add(getMethodName("putCollection"));
        resourceMethods.add(getMethodName("update"));
        resourceMethods.add(getMethodName("create"));
        resourceMethods.add(getMethodName("postMember"));
        resourceMethods.add(getMethodName("deleteCollection"));
        resourceMethods.add(getMethodName("delete"));
    }

    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        String eventName = (String) GlobalContext.zget("/event/_name");
        String methodName = getMethodName(eventName);
        File scriptFile = new File(handlerInfo.handler);
        if (invokeMethods.contains(methodName)) {
            GroovySupport.invokeMethodThenScript(scriptFile, methodName, invokeMethods, null);
        } else {
            if (resourceMethods.contains(methodName)) {
                GroovySupport.invokeMethodThenScript(scriptFile, methodName, resourceMethods, null);
            } else {
                GroovySupport.invokeMethodThenScript(scriptFile, methodName, null, null);
            }
        }
    }

    /**
     * Capitalizes only the first character and prefixes "on"; for example, "requestBegin" gives
     * "onRequestBegin". An empty name throws StringIndexOutOfBoundsException at setCharAt, and a
     * null name throws NullPointerException.
     */
    static String getMethodName (String eventName) {
        StringBuilder sb = new StringBuilder(eventName);
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return "on" + sb.toString();
    }

    @Override
    public String toString() {
        return this.getClass().getCanonicalName();
    }

    @Override
    public boolean equals (Object o) {
        return (o instanceof GroovyInterpreter);
    }

    @Override
    public int hashCode() {
        // The hash is a constant so that it stays consistent with equals, which treats every
        // instance as equal.
        return Interpreter.class.hashCode();
    }
}
