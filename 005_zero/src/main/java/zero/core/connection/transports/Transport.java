/*
 * Declares the three lifecycle calls a connection transport implements: connect, respond and
 * discard.
 */
package zero.core.connection.transports;

public interface Transport {

    void connect();
    void respond();
    void discard();

}
