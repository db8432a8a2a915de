package zero.json;

/**
 * Callback capable of producing arrays
 * 
 *
 */
public interface JsonArrayCallback
{
    /**
     * Receives each parsed element; getObject returns the finished array container.
     */
    void add(Object object);

    Object getObject();
}
