/*
 * Runtime-retained annotation describing transport capabilities; its single flag defaults to
 * false, so leaving it out means no request output stream support.
 */
package zero.core.connection.transports;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TransportProperties {
    boolean supportsRequestOutputStream() default false;
}
