package zero.core.connection.handlers;

/**
 * Callbacks invoked around a connection request.
 */
public interface Handler {

    /**
     * Called on request to logger target based on the handler configuration.
     */
    void onRequest();

    /**
     * Called on response to logger target based on the handler configuration.
     */
    void onResponse();
}
