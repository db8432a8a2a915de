/*
 * Holds the string constants and the message lookup for the resource package. Most constants are
 * keys into the zero.resource.messages bundle, and each key's value equals its own name; the
 * others are literal paths, SQL fragments and punctuation that are used as they are. The bundle is
 * loaded once, when the class initializes. getString, and the short aliases that call it, turn a
 * key into text and can fill {n} placeholders through MessageFormat. ModelFileFilter and Truth
 * create their loggers with MESSAGES_NAME, so their log records resolve against the same bundle. A
 * key missing from the bundle gives a marker string instead of an exception.
 */
package zero.resource.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	/**
	 * Base name given to both ResourceBundle.getBundle and Logger.getLogger. It resolves to a
	 * messages bundle in package zero.resource on the classpath, and locale-specific variants are
	 * tried before the base file.
	 */
	public static final String MESSAGES_NAME = "zero.resource.messages";
			
	/**
	 * Loaded during static initialization with the default locale. If no bundle matches
	 * MESSAGES_NAME, getBundle throws MissingResourceException and the class fails to initialize
	 * with ExceptionInInitializerError, so every use of Messages fails, not just one lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(MESSAGES_NAME);

	/**
	 * Bundle keys: each value is spelled exactly like its constant name, so the properties entry
	 * must use that same spelling. A value that differs from the bundle makes lookups return the
	 * MISSING RESOURCE marker instead of text.
	 */
	public static final String REFLECTION_WRITE_ERROR = "REFLECTION_WRITE_ERROR";
	public static final String REFLECTION_READ_ERROR = "REFLECTION_READ_ERROR";

	public static final String BAD_LIMIT_PARAMS = "BAD_LIMIT_PARAMS";
	public static final String BAD_LIMIT_RANGE = "BAD_LIMIT_RANGE";
	public static final String BAD_LIMIT_INDEX = "BAD_LIMIT_INDEX";
	public static final String MEMBER_CONVERTED = "MEMBER_CONVERTED";
	public static final String USING_SQL = "USING_SQL";

	public static final String INSERTED_MEMBER = "INSERTED_MEMBER";
	public static final String RETRIEVED_MEMBER = "RETRIEVED_MEMBER";
	public static final String RETRIEVE_RETURNED_TOO_MUCH = "RETRIEVE_RETURNED_TOO_MUCH";

	public static final String MEMBER_DOES_NOT_EXIST = "MEMBER_DOES_NOT_EXIST";
	public static final String MEMBER_NOT_DELETED = "MEMBER_NOT_DELETED";
	public static final String MEMBER_NOT_UPDATED = "MEMBER_NOT_UPDATED";

	public static final String PARSE_FAILED = "PARSE_FAILED";
	public static final String WHERE_CLAUSE_FAILED = "WHERE_CLAUSE_FAILED";
	public static final String IN_OPERATOR_ERROR = "IN_OPERATOR_ERROR";

	public static final String CALCULATED_FIELD_EXCEPTION = "CALCULATED_FIELD_EXCEPTION";
	public static final String LIST_ERROR = "LIST_ERROR";
	public static final String EXCLUDE_FAILED = "EXCLUDE_FAILED";
	public static final String FILTER_FAILED = "FILTER_FAILED";
	public static final String ORDERBY_FAILED = "ORDERBY_FAILED";
	public static final String IN_FAILED = "IN_FAILED";

	public static final String USING_CACHED_RESULTS = "USING_CACHED_RESULTS";
	/**
	 * Unlike the keys around them, these values are slash-separated paths used literally, not
	 * bundle keys.
	 */
	public static final String QUERY_SEPARATOR_URI = "/config/resource/query-separator";
	public static final String QUERY_TERMS_URI = "/config/resource/query-terms";
	public static final String DATE_FIELDS_URI = "/config/resource/date-elements";

	public static final String TEST_CONNECTION_URI = "/config/test/db/connection";

	/**
	 * The %s here is a java.util.Formatter placeholder, so these paths need String.format, which
	 * MessageFormat does not process. For example, String.format(CONNECTION_URI, "main") gives
	 * /request/db/main/connection.
	 */
	public static final String CONNECTION_URI = "/request/db/%s/connection";
	public static final String MANAGER_URI = "/request/db/%s/manager";
	public static final String DB_KEY_URI = "/config/resource/dbKey";
	public static final String COLLECTION_PROPERTIES_URI = "/config/resource/collection-properties";
	public static final String SHOULD_MANAGER_CACHE = "/config/resource/cache-manager";

	/**
	 * These are also bundle keys, so the SQL pattern text itself lives in the properties file next
	 * to the messages rather than in this class.
	 */
	public static final String INSERT_SQL_TEMPLATE = "INSERT_SQL_TEMPLATE";
	public static final String UPDATE_SQL_TEMPLATE = "UPDATE_SQL_TEMPLATE";
	public static final String UPDATE_FIELD_ELEMENT = "UPDATE_FIELD_ELEMENT";
	public static final String UPDATE_FIELD_JOINER = "UPDATE_FIELD_JOINER";
	public static final String DELETE_SQL_TEMPLATE = "DELETE_SQL_TEMPLATE";
	public static final String FIELD_AND_OPERATOR = "FIELD_AND_OPERATOR";
	public static final String FIELD_IN = "FIELD_IN";
	public static final String BETWEEN_FIELDS = "BETWEEN_FIELDS";
	public static final String PREDICATE_TEMPLATE = "PREDICATE_TEMPLATE";
	public static final String MAPPED_FIELD_TEMPLATE = "MAPPED_FIELD_TEMPLATE";
	public static final String FIELD_TEMPLATE = "FIELD_TEMPLATE";

	/**
	 * Literal tokens, not bundle keys. AND carries a space on both sides and ORDER_BY a trailing
	 * space, so a caller joining fragments must not add its own separators around them, or the
	 * output gets doubled spaces.
	 */
	public static final String EQUALS = "equals";
	public static final String WHERE_KEY = "where";
	public static final String PARAMS_KEY = "params";
	public static final String COMMA = ",";
	public static final String COMMA_SPACE = ", ";
	public static final String Q_MARK = "?";
	public static final String IN = "in";
	public static final String BETWEEN = "between";
	public static final String SELECT = "SELECT";
	public static final String FROM = "FROM";
	public static final String WHERE = "WHERE";
	public static final String WILDCARD = "*";
	public static final String AND = " AND ";
	public static final String DASH = "-";
	public static final String DESC = "DESC";
	public static final String ASC = "ASC";
	public static final String ORDER_BY = "ORDER BY ";
	public static final String SPACE = " ";
	
	public static final String USING_CLASSLOADER = "USING_CLASSLOADER";
	public static final String LOAD_RUN_SCRIPT = "LOAD_RUN_SCRIPT";
	public static final String PARSING_TYPE = "PARSING_TYPE";
	public static final String TYPE_AND_FIELDS = "TYPE_AND_FIELDS";
	public static final String TYPE_AND_FIELDS_ERROR = "TYPE_AND_FIELDS_ERROR";
	public static final String TYPE_AND_FIELDS_ERROR_2 = "TYPE_AND_FIELDS_ERROR_2";
	public static final String TYPE_FIELD_INITIALIZED = "TYPE_FIELD_INITIALIZED";
	public static final String TYPE_AND_CALC_FIELDS = "TYPE_AND_CALC_FIELDS";
	public static final String TYPE_AND_CALC_TYPE_FIELDS = "TYPE_AND_CALC_TYPE_FIELDS";
	public static final String TYPE_AND_DB_TABLE = "TYPE_AND_DB_TABLE";
	public static final String TYPE_AND_COLLECTIONS = "TYPE_AND_COLLECTIONS";
	public static final String TYPE_INITIALIZED = "TYPE_INITIALIZED";
	public static final String TYPE_FINALIZED = "TYPE_FINALIZED";
	public static final String EXTRACT_FIELD = "EXTRACT_FIELD";
	public static final String TYPE_REGISTERED = "TYPE_REGISTERED";
	public static final String TYPE_FOUND = "TYPE_FOUND";
	public static final String TYPE_UPDATED = "TYPE_UPDATED";
	public static final String MISSING_DEFAULTS_FILE = "MISSING_DEFAULTS_FILE";
	public static final String MODEL_DECLARATION_FORMAT_ERROR = "MODEL_DECLARATION_FORMAT_ERROR";
	public static final String DEFAULT_CALCULATED_FIELDS = "DEFAULT_CALCULATED_FIELDS";
	public static final String DEFAULT_CALCULATED_TYPE_FIELDS = "DEFAULT_CALCULATED_TYPE_FIELDS";
	public static final String FIELD_CREATION_ERROR = "FIELD_CREATION_ERROR";
	public static final String FIELD_CLASS_MISSING = "FIELD_CLASS_MISSING";
	public static final String MEMBER_INTIALIZATION_ERROR = "MEMBER_INTIALIZATION_ERROR";

	/**
	 * More literal punctuation. NULL is the four-letter text null, not a null reference.
	 */
	public static final String COLON_SPACE = ": ";
	public static final String AMPERSAND = "@";
	public static final String SPACE_LEFT_PARANTHESES = " (";
	public static final String EQUAL = "=";
	public static final String RIGHT_PARANTHESES_SPACE = ") ";
	public static final String RIGHT_PARANTHESES = ")";
	public static final String NULL = "null";

	public static final String AUTO_FIELD_PRIMARY_KEY_ERROR = "AUTO_FIELD_PRIMARY_KEY_ERROR";

	public static final String FIELD_ERROR_INTEGER = "FIELD_ERROR_INTEGER";
	public static final String FIELD_ERROR_BOOLEAN = "FIELD_ERROR_BOOLEAN";
	public static final String FIELD_ERROR_CHAR = "FIELD_ERROR_CHAR";
	public static final String FIELD_ERROR_DATE = "FIELD_ERROR_DATE";
	public static final String FIELD_ERROR_DATETIME_CREATION = "FIELD_ERROR_DATETIME_CREATION";
	public static final String FIELD_ERROR_DATETIME_CREATION_2 = "FIELD_ERROR_DATETIME_CREATION_2";
	public static final String FIELD_ERROR_DATETIME = "FIELD_ERROR_DATETIME";
	public static final String FIELD_ERROR_DECIMAL_CREATION = "FIELD_ERROR_DECIMAL_CREATION";
	public static final String FIELD_ERROR_DECIMAL_CREATION_2 = "FIELD_ERROR_DECIMAL_CREATION_2";
	public static final String FIELD_ERROR_DECIMAL_CREATION_3 = "FIELD_ERROR_DECIMAL_CREATION_3";
	public static final String FIELD_ERROR_DECIMAL = "FIELD_ERROR_DECIMAL";
	public static final String FIELD_ERROR_FLOAT = "FIELD_ERROR_FLOAT";
	public static final String FIELD_ERROR_TEXT = "FIELD_ERROR_TEXT";
	public static final String FIELD_ERROR_EMAIL = "FIELD_ERROR_EMAIL";
	public static final String FIELD_ERROR_TIME = "FIELD_ERROR_TIME";
	public static final String FIELD_ERROR_FLOAT_2 = "FIELD_ERROR_FLOAT_2";
	public static final String FIELD_ERROR_EMAIL_2 = "FIELD_ERROR_EMAIL_2";
	public static final String FIELD_ERROR_PHONE = "FIELD_ERROR_PHONE";
	public static final String FIELD_ERROR_STATE = "FIELD_ERROR_STATE";

	public static final String DB_TYPE_CONVERSION = "DB_TYPE_CONVERSION";
	public static final String FIELD_NAME_ERROR = "FIELD_NAME_ERROR";
	public static final String FIELD_REQUIRED = "FIELD_REQUIRED";
	public static final String FIELD_INVALID_OPTION = "FIELD_INVALID_OPTION";
	public static final String CONDITION_TYPE_ERROR = "CONDITION_TYPE_ERROR";
	public static final String GUTIL_FILE_NOT_FOUND = "GUTIL_FILE_NOT_FOUND";
	public static final String PRIMARY_KEY_ERROR = "PRIMARY_KEY_ERROR";
	public static final String VENDOR_ERROR = "VENDOR_ERROR";
	public static final String ENTRY_TO_MEMBER = "ENTRY_TO_MEMBER";
	public static final String FEED_FAILED = "FEED_FAILED";
	public static final String ATOM_TITLE = "ATOM_TITLE";
	public static final String ATOM_UPDATED = "ATOM_UPDATED";
	public static final String ATOM_ENTRY_SUMMARY = "ATOM_ENTRY_SUMMARY";
	public static final String ATOM_ENTRY_CONTENT = "ATOM_ENTRY_CONTENT";
	public static final String ATOM_ENTRY_AUTHOR_NAME = "ATOM_ENTRY_AUTHOR_NAME";
	public static final String ATOM_ENTRY_TITLE = "ATOM_ENTRY_TITLE";
	public static final String ATOM_ENTRY_UPDATED = "ATOM_ENTRY_UPDATED";
	public static final String ATOM_ENTRY_LINK = "ATOM_ENTRY_LINK";
	public static final String ATOM_ENTRY_ID = "ATOM_ENTRY_ID";
	public static final String ATOM_ID = "ATOM_ID";
	public static final String ATOM_LINK = "ATOM_LINK";
	public static final String NO_MIMETYPE = "NO_MIMETYPE";
	public static final String TYPE_DOES_NOT_EXIST = "TYPE_DOES_NOT_EXIST";
	public static final String MEMBER_DOES_NOT_EXIST_2 = "MEMBER_DOES_NOT_EXIST_2";
	public static final String DATA_PARSE_ERROR = "DATA_PARSE_ERROR";
	public static final String FORMATTING_ERROR = "FORMATTING_ERROR";
	public static final String STREAMING_ERROR = "STREAMING_ERROR";
	public static final String VALIDATION_UNSUCCESSFUL = "VALIDATION_UNSUCCESSFUL";
	public static final String REQUEST_QUERY_BAD = "REQUEST_QUERY_BAD";
	public static final String DELETE_UNSUCCESSFUL = "DELETE_UNSUCCESSFUL";
	public static final String UNSUPPORTED_FORMAT = "UNSUPPORTED_FORMAT";
	public static final String BAD_PAGING_PARAMETERS = "BAD_PAGING_PARAMETERS";
	public static final String USING_TYPE = "USING_TYPE";
	public static final String USING_FIELDS = "USING_FIELDS";
	public static final String EXTRACTED_VALUES = "EXTRACTED_VALUES";
	public static final String BAD_CG = "BAD_CG";
	public static final String TYPE_DOES_NOT_EXIST_2 = "TYPE_DOES_NOT_EXIST_2";
	public static final String USING_MEMBER = "USING_MEMBER";
    public static final String USING_CACHED_COUNT = "USING_CACHED_COUNT";
    public static final String COUNT_QUERY = "COUNT_QUERY";
	public static final String BAD_RETURN_SIZE = "BAD_RETURN_SIZE";

	public static final String PARSE_FROM_FILE = "PARSE_FROM_FILE";
	public static final String PARSE_FROM_STREAM = "PARSE_FROM_STREAM";
	public static final String PARSE_FROM_READER = "PARSE_FROM_READER";
	public static final String PARSE_FROM_STRING = "PARSE_FROM_STRING";
	public static final String PARSE_FILE_MISSING = "PARSE_FILE_MISSING";
	public static final String FIXTURE_PARSE_ERROR = "FIXTURE_PARSE_ERROR";

	/**
	 * Short alias for getString(key). It returns the raw bundle text with no MessageFormat
	 * processing, so apostrophes and braces come back unchanged.
	 */
	public static String __ (String key) {
		return getString(key);
	}

	/**
	 * Always reaches the formatting overload, even when no arguments are passed, because objs
	 * arrives as an array. The text is therefore parsed as a MessageFormat pattern, unlike with
	 * __.
	 */
	public static String ___2(final String key, final Object... objs) {
		return getString(key, objs);
	}
	
	/**
	 * Plain lookup with no formatting. A call with only a key resolves here rather than to the
	 * varargs overload, because Java prefers the fixed-arity match.
	 */
	public static String getString(final String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key becomes a visible marker instead of a thrown exception. For example,
			// getString("NOPE") returns MISSING RESOURCE: NOPE.
			return "MISSING RESOURCE: " + key;
		}
	}
	
	/**
	 * Fills {0}, {1} and so on from objs by position: a bundle value Found {0} rows with objs [3]
	 * gives Found 3 rows. Extra objs are ignored, and a placeholder with no matching argument is
	 * printed as {n}.
	 */
	public static String getString(final String key, final Object... objs) {
		try {
			final String message = RESOURCE_BUNDLE.getString(key);
			// In the pattern a single quote starts a quoted section, so a literal apostrophe must
			// be doubled in the bundle. A malformed pattern throws IllegalArgumentException, which
			// the catch below does not handle, so it reaches the caller.
			return MessageFormat.format(message, objs);
		} catch (MissingResourceException e) {
			return "MISSING RESOURCE: " + key;
		}
	}

}
