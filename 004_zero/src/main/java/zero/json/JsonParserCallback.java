/*
 * Supplies the builders a JSON tree walk fills with parsed objects and arrays.
 */
package zero.json;

/**
 * Callback for JSON Parsing
 * 
 *
 */
public interface JsonParserCallback 
{
    boolean requireNamedObjects();
    JsonObjectCallback createJsonObject(String name);
    JsonArrayCallback createJsonArray(String name);
}
