/*
 * Collects the string constants shared by the ACF utility classes: the logging resource bundle
 * name, slash-separated paths for configuration and per-request settings, HTTP header paths,
 * charset defaults and message keys. Every member is public static final, and the private
 * constructor keeps the class a pure holder.
 */
package zero.acf.util;

@SuppressWarnings("javadoc")
public class ACFConstants
{

	/**
	 * Name of the resource bundle.
	 */
	public static final String RESOURCE = "zero.acf.resource.messages";

	/**
	 * Configuration file tag
	 */
	public static final String CONFIG = "config";

	/**
	 * Configuration JsonPath.
	 */
	public static final String CONFIGKEY_ACF_TARGET = "/event/target";
	/**
	 * The configuration paths under /event mirror the per-request inbound and outbound paths for
	 * content type and filter rule file.
	 */
	public static final String CONFIGKEY_ACF_FILTERRULR_FILE = "/event/filterRuleFile";
	public static final String CONFIGKEY_ACF_CONTENT_TYPE = "/event/contentType";
	public static final String CONFIGKEY_ACF_FILTER_JSON_DURING_ENCODE = "/event/filterJsonDuringEncode";

	/**
	 * Request keys for ACF.
	 */
	public static final String REQUESTKEY_ACF_INBOUND_CONTENT_TYPE = "/request/acf/inbound/contentType";
	public static final String REQUESTKEY_ACF_INBOUND_FILTERRULR_FILE = "/request/acf/inbound/filterRuleFile";
	public static final String REQUESTKEY_ACF_OUTBOUND_CONTENT_TYPE = "/request/acf/outbound/contentType";
	public static final String REQUESTKEY_ACF_OUTBOUND_FILTERRULR_FILE = "/request/acf/outbound/filterRuleFile";

	/**
	 * Request keys for HTTP headers.
	 */
	public static final String REQUESTKEY_IN_CONTENT_TYPE = "/request/headers/in/Content-Type";
	/**
	 * Unlike the inbound Content-Type path, the outbound header paths end in a #0 suffix that is
	 * part of the path string.
	 */
	public static final String REQUESTKEY_OUT_CONTENT_TYPE = "/request/headers/out/Content-Type#0";
	public static final String REQUESTKEY_OUT_CONTENT_LENGTH = "/request/headers/out/Content-Length#0";

	/**
	 * character set of text.
	 */
	public static final String CHARSET = "charset";
	/**
	 * ACFUtil.getEncoding returns this value when a content type has no charset parameter.
	 */
	public static final String DEFAULT_CHARACTER_SET = "utf-8";
	public static final String DEFAULT_HTML_CONTENT_TYPE = "text/html";

	/**
	 * Keys of resource messages.
	 */
	public static final String RESOURCE_KEY_CONFIG_FILE_NOT_FOUND = "CONFIG_FILE_NOT_FOUND";
	public static final String RESOURCE_KEY_FAILED_ACF_REGISTRATION = "FAILED_ACF_REGISTRATION";
	public static final String RESOURCE_KEY_FAILED_ACF_INSTANTIATION = "FAILED_ACF_INSTANTIATIATION";
	public static final String RESOURCE_KEY_NO_ACTIVE_CONTENT = "NO_ACTIVE_CONTENT";
	public static final String RESOURCE_KEY_FAILED_ACF_PROCESS = "FAILED_ACF_PROCESS";

	private ACFConstants()
	{
	}
}
