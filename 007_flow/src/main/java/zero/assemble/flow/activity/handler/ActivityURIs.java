/*
 * Names the global-context keys that activity handlers read their inputs from and write their
 * results to. Attribute keys take the form "/event/attributes#name", which handlers build by
 * appending names such as service, address or file.
 */
package zero.assemble.flow.activity.handler;

public interface ActivityURIs {
    public final static String EVENT_ACTIVITY_NAME = "/event/name";
    @Deprecated
    public final static String EVENT_CONTENT = "/event/content";
    @Deprecated
    public final static String EVENT_CONTENT_MAP = "/event/contentMap";

    /**
     * Handlers treat EVENT_INPUTS as a positional list and EVENT_INPUT_MAP as a name-to-value map.
     */
    public final static String EVENT_INPUTS = "/event/inputs";
    public final static String EVENT_INPUT_MAP = "/event/inputMap";

    public final static String EVENT_CONTENT_TYPE = "/event/contentType";
    @Deprecated
    public final static String EVENT_CONTENT_TYPE_URI = "/event/contentTypeUri";
    @Deprecated
    public final static String EVENT_RESULT_URI = "/event/resultUri";

    public final static String EVENT_ATTRIBUTES = "/event/attributes";
    /**
     * Evaluates to the constant "/event/attributes#target".
     */
    public final static String EVENT_ATTRIBUTES_TARGET = EVENT_ATTRIBUTES
            + "#" + "target";

    public final static String EVENT_RESULT = "/event/result";
    public final static String EVENT_RESULT_CONTENT_TYPE = "/event/resultContentType";

}
