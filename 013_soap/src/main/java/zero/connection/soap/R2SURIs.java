/*
 * Global-context keys for the r2s connection; each one starts with _self, and R2SBindings joins
 * body with a '#' path for JSON lookups.
 */
package zero.connection.soap;

public class R2SURIs {

	public static final class R2S {

		public static final String _self = "/connection/r2s";
		public static final String params = "/connection/r2s/params";
		public static final String body = "/connection/r2s/body";
		public static final String SOAPVersion = "/connection/r2s/SOAPVersion";
		public static final String SOAPAction = "/connection/r2s/SOAPAction";

	}

}
