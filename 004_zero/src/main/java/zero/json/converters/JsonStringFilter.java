package zero.json.converters;

/**
 * <p>Interface for filtering the json data persistence formatting. This only applies to the string values.</p>
 */
public interface JsonStringFilter {
    /**
     * <p>Translate any strings that are referenced by the jsonOut Object.</p>
     */
    String encodeString(String jsonOut);

    /**
     * <p>Translate any strings that need to have changes made prior to going into the json property.</p>
     */
    String decodeString(String internalString);
}
