/*
 * Exposes a "connection" variable to scripts through a closure whose doCall builds a new
 * GCAccessor over the /connection zone each time it is called.
 */
package zero.core.connection.engine;

import java.util.Map;

import zero.core.groovysupport.GCAccessor;
import zero.core.groovysupport.PropertyClosure;
import zero.core.groovysupport.bindings.BindingHandler;

public class ConnectionBindings implements BindingHandler {

    public void addVariables(Map<String, Object> variables) {
        variables.put("connection", new PropertyClosure(this) {
            protected Object doCall() {
                return new GCAccessor(ConnectionContextZoneHandler.CONNECTION_ZONE);
            }
        });
    }
}
