package zero.data.php;

import com.ibm.phpj.xapi.InvocationService;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;

/** A PHP callable given to a data function: a function name, array(object, method) or a closure. */
class Callback {
    private final Object callable;

    private Callback(Object callable) {
        this.callable = callable;
    }

    /** The callback at that argument, or null when it is no PHP callable. */
    static Callback createCallbackFromArgument(RuntimeServices services, RuntimeContext context, int index) {
        // A missing argument gives null instead of an out-of-range access.
        if (index >= context.countArguments()) {
            return null;
        }
        Object arg = context.getArgument(index);
        // A null or non-callable argument also gives null, so callers treat null as an unusable
        // argument.
        return arg != null && services.getInvocationService().isCallable(arg) ? new Callback(arg) : null;
    }

    /** Calls it with the given arguments and returns its result. */
    Object execute(RuntimeServices services, Object... args) {
        InvocationService invocation = services.getInvocationService();
        return invocation.invokeCallable(callable, invocation.createRuntimeContext(args, null));
    }
}
