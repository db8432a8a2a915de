package zero.json;

/**
 * Callback capable of producing Json Objects
 *   
 *
 */
public interface JsonObjectCallback
{
    /**
     * Receives each parsed member; getObject returns the finished object container.
     */
    void put(String key, Object value);

    Object getObject();
}
