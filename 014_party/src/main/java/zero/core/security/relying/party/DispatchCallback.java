package zero.core.security.relying.party;

/**
 * Interface to be implemented to handle the redirections and forwarding from inside an {@link AuthProtocolHandler} instance.
 * 
 */
public interface DispatchCallback {
    /**
     * performs an internal foward to the resource specified.
     * @param resource
     */
    public void forward(String resource);
    
    /**
     * performs a redirection to the location specified.
     * @param location
     */
    public void redirect(String location);
}
