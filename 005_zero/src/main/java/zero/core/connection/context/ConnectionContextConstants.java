package zero.core.connection.context;

/**
 * Constants for the connection context.
 * 
 */
public class ConnectionContextConstants {
    /** Output stream key */
    public static final ConnectionContextConstants OUTPUTSTREAM = new ConnectionContextConstants("OUTPUTSTREAM");
    
    /** Name, for display purposes */
    private String name;
    /**
     * Private constructor.
     * 
     * @param name Name to display
     */
    private ConnectionContextConstants(String name) {
        // Only the constants declared in this class can exist, and since equals is not overridden,
        // keys compare by identity.
        this.name = name;
    }
    /**
     * @return the name
     */
    public final String toString() {
        return name;
    }
}
