/*
 * Keeps a per-thread stack of key/value contexts so code can share settings without passing them
 * around. getContext lazily creates a bottom context on an empty stack, so it never returns null.
 * Pushing starts a fresh map and popping restores the previous one, and callers must pair these
 * themselves. pushDefaultZeroContext pushes a context filled with the listing flag, an empty error
 * list and, when it can be obtained, the resolver-to-host map.
 */
package zero.cli.tasks.repo.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.Repository;
import zero.cli.tasks.commands.mg.Info;
import zero.core.logging.LogHelper;

public class ZeroContext {

    private static final String CLASS_NAME = ZeroContext.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Each thread sees its own stack, created on its first use by getCurrentStack.
     */
    private static ThreadLocal<Stack<ZeroContext>> current = new ThreadLocal<Stack<ZeroContext>>();
    /**
     * A key that is absent and a key stored with null both read back as null.
     */
    private Map<String, Object> contextMap = new HashMap<String, Object>();

    public static ZeroContext getContext() {
        final Stack<ZeroContext> curr = getCurrentStack();
        if (curr.isEmpty()) {
            curr.push(new ZeroContext());
        }
        return (ZeroContext)curr.peek();
    }

    /**
     * Popping an empty stack throws EmptyStackException from java.util.Stack, and popping the last
     * context makes the next getContext create a new empty one.
     */
    public static ZeroContext popContext() {
        return (ZeroContext)getCurrentStack().pop();
    }

    public static ZeroContext pushNewContext() {
        return pushContext(new ZeroContext());
    }

    public static ZeroContext pushContext(ZeroContext context) {
        getCurrentStack().push(context);
        return context;
    }

    public Object get(String key) {
        return contextMap.get(key);
    }

    public void set(String key, Object value) {
        contextMap.put(key, value);
    }

    private static Stack<ZeroContext> getCurrentStack() {
        Stack<ZeroContext> curr = current.get();
        if (curr == null) {
            curr = new Stack<ZeroContext>();
            current.set(curr);
        }
        return curr;
    }

    /**
     * This pushes a new context that callers must pop. If the host map lookup fails, the failure
     * is logged at FINER and "zero.context.resolver.hosts" stays unset, so readers get null.
     */
    public static void pushDefaultZeroContext(boolean listIbiblio, Repository repository, String modulegroup) {
        final String sourceMethod = "pushDefaultZeroContext";
        ZeroContext.pushNewContext();
        ZeroContext.getContext().set("zero.context.list.ibiblio", Boolean
                .valueOf(listIbiblio));
        // Each pushed default context gets its own empty list under "list_errors", so errors do
        // not leak between nested contexts.
        ZeroContext.getContext().set("list_errors", new ArrayList<Object>());

        try {
            Map<String, String> hostMap = Info.getResolverWithHostMap(repository, modulegroup);
        ZeroContext.getContext().set("zero.context.resolver.hosts", hostMap);
        }
        catch (Exception ex) {

            LogHelper.log(log, Level.FINER, CLASS_NAME, sourceMethod,
                    "could not obtain the resolver to host map", ex);
        }
    }

}
