/*
 * Adds flow inputs to Groovy script variables, but only while a flow script activity has placed
 * its bindings map in the request context.
 */
package zero.assemble.flow.util;

import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.DefaultBindings;

public class ScriptBindings extends DefaultBindings {

    @Override
    public void addVariables(Map<String, Object> variables) {
        // Outside a script activity no variables are added, not even the DefaultBindings ones;
        // inside one, inputs are added last and override defaults with the same name.
        boolean isScriptActivity = GlobalContext.zcontains("/request/flow/groovyBindings");
        if (isScriptActivity) {
            super.addVariables(variables);
            Map<String, Object> inputs = (Map)GlobalContext.zget("/request/flow/groovyBindings");
            if (inputs != null) {
                variables.putAll(inputs);
            }
        }
    }

}
