package zero.json.converters;

/**
 * <p>Interface defining functionality for creating custom converters to JSON.</p>
 */
public interface Converter extends Encoder {
    /**
     * Turns a decoded JSON value back into the expected bean property type.
     */
    Object toObject(Object data);

    /**
     * Turns a value into what is written as JSON; by default the value itself.
     */
    default Object toJson(Object o) { return o; }
}
