package zero.core.connection.context;

/**
 * Event URIs for transport events.
 * 
 */
public final class GetTransportEventURIs {
    /** Protocol-independent values/events */
    public static final String _self = "/event";
    /** Protocol */
    public static final String protocol = _self + "/protocol";
    /** Target URI */
    public static final String target = _self + "/target";
    /** Operation */
    public static final String operation = _self + "/operation";
    /** Transport-specific objects */
    public static final String transport = _self + "/transport";
}
