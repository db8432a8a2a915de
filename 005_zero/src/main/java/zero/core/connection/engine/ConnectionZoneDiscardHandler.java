/*
 * Single-method callback, registered on an engine's context through addDiscardHandler.
 */
package zero.core.connection.engine;

public interface ConnectionZoneDiscardHandler {

    void discard();
}
