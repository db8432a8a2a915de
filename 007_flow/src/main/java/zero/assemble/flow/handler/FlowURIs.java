/*
 * Holds constant names for flow settings: bare key names plus global-context keys under /event,
 * /app, /config, /request and /tmp.
 */
package zero.assemble.flow.handler;

public final class FlowURIs {

	/**
	 * These bare names match the last segment of /event keys, such as FLOWID with /event/flowid;
	 * FlowCleanupHandler reads /event/flowid and /event/flowUri as literals.
	 */
	public static final String FLOWID = "flowid";
	public static final String FLOWURI = "flowUri";
	public static final String SELECTOR = "selector_uri";
	
	public static final String FLOWID_URI = "/event/flowid";
	public static final String SELECTOR_URI = "/event/selector_uri";
	public static final String FLOW = "/app/flow";
	public static final String FLOW_URIS_URI = "/app/flow/uris";
	public static final String FLOW_TEMPLATES_URI = "/app/flow/templates";
	public static final String FLOW_INSTANCES_URI = "/app/flow/instances";
	public static final String FLOW_TIMEOUT_VALUE = "/config/assemble/flow/cleanup-timeout";
	public static final String PARSER_KEY = "/config/assemble/flow/parser";
	/**
	 * FlowInterpreter writes the resume selector to this key, spelled out as a literal there.
	 */
	public static final String REQUEST_FLOW_SELECTOR_URI = "/request/flow/selector";
	public static final String REQUEST_FLOW_PATH = "/request/flow/path";
	public static final String REQUEST_FLOW_URI = "/request/flow/uri";
	public static final String REQUEST_FLOW_ID = "/request/flow/id";
	/**
	 * DOMCategoryStandalone reads the NamespaceContext for prefixed names from this key, also as a
	 * literal.
	 */
	public static final String REQUEST_FLOW_NAMESPACE_CONTEXT = "/request/flow/namespaceContext";
	public static final String ACTIVITY_METADATAMAP_URI = "/tmp/activity/metadataMap";// metadata
	public static final String ACTIVITY_METADATA_URI = "/config/activity/metadata";// metadataConfig
	public static final String XPATHFUNCTIONRESOLVER_URI = "/config/assemble/flow/XPathFunctionResolver";
	// ShortRun
	public static final String SHORTRUN_FLOW_INSTANCE_URI = "/request/flow/instance";
	public static final String SHORTRUN_FLOW_TEMPLATE_URI = "/request/flow/template";
	public static final String SHORTRUN_FLOW_VALIDATE_SWITCH = "/request/flow/validation";
}
