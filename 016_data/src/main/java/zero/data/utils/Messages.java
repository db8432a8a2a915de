package zero.data.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Convenience class to facilitate fetching messages from a resource bundle.
 */
public class Messages {

    /** Resource bundle name for messages. */
    public static final String MESSAGES_NAME = "zero.data.messages";

    /** Resource bundle for default locale. */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(MESSAGES_NAME);

    /** missing datasource */
    public static final String DATASOURCE_NULL = "DATASOURCE_NULL";
    /** datasource needed */
    public static final String DATASOURCE_CANNOT_BE_NULL = "DATASOURCE_CANNOT_BE_NULL";
    /** connection needed */
    public static final String CONNECTION_CANNOT_BE_NULL = "CONNECTION_CANNOT_BE_NULL";
    /** cause */
    public static final String MANAGER_CREATE_FAILED_DETAILS = "MANAGER_CREATE_FAILED_DETAILS";
    /** db mgr builder failure */
    public static final String MANAGER_CREATE_FAILED = "MANAGER_CREATE_FAILED";
    /** must ask for one or the other */
    public static final String DATASOURCE_AND_CONNECTION_NULL = "DATASOURCE_AND_CONNECTION_NULL";
    /** obtained from datasource */
    public static final String CONNECTION_USING = "CONNECTION_USING";
    /** obtaining connection */
    public static final String CONNECTION_NULL = "CONNECTION_NULL";
    /** connection failed */
    public static final String CONNECTION_FAILED = "CONNECTION_FAILED";
    /** connection closed*/
    public static final String CONNECTION_CLOSED = "CONNECTION_CLOSED";
    /** connection not in auto-commit left open */
    public static final String CONNECTION_NOT_AUTO_COMMIT_NOT_CLOSED = "CONNECTION_NOT_AUTO_COMMIT_NOT_CLOSED";
    /** connection close failure */
    public static final String CONNECTION_CLOSE_FAILURE = "CONNECTION_CLOSE_FAILURE";
    /** can't change auto-commit state */
    public static final String SET_AUTO_COMMIT_FAILURE = "SET_AUTO_COMMIT_FAILURE";
    /** fetching auto-commit state failed */
    public static final String GET_AUTO_COMMIT_FAILURE = "GET_AUTO_COMMIT_FAILURE";
    /** detecting isolation level failed */
    public static final String GET_ISOLATION_LEVEL_FAILURE = "GET_ISOLATION_LEVEL_FAILURE";
    /** change isolation level failed */
    public static final String SET_ISOLATION_LEVEL_FAILURE = "SET_ISOLATION_LEVEL_FAILURE";
    /** ending transaction failure */
    public static final String END_TRANSACTION_FAILURE = "END_TRANSACTION_FAILURE";
    /** starting transaction failure */
    public static final String BEGIN_TRANSACTION_FAILURE = "BEGIN_TRANSACTION_FAILURE";
    /** general indicator */
    public static final String TRANSACTION_FAILURE = "TRANSACTION_FAILURE";
    /** can't commit/rollback */
    public static final String TRANSACTION_NOT_STARTED = "TRANSACTION_NOT_STARTED";
    /** rollback operation */
    public static final String TRANSACTION_ROLLBACK = "TRANSACTION_ROLLBACK";
    /** rollback terminated */
    public static final String TRANSACTION_ROLLBACK_FAILURE = "TRANSACTION_ROLLBACK_FAILURE";
    /** commit operation*/
    public static final String TRANSACTION_COMMIT = "TRANSACTION_COMMIT";
    /** commit terminated */
    public static final String TRANSACTION_COMMIT_FAILURE = "TRANSACTION_COMMIT_FAILURE";
    /** transaction initiation */
    public static final String TRANSACTION_START = "TRANSACTION_START";
    /** adaptor not found */
    public static final String BAD_VENDOR = "BAD_VENDOR";
    /** must be non-empty */
    public static final String BAD_VERSION = "BAD_VERSION";
    /** vendor returned through metadata */
    public static final String VENDOR = "VENDOR";
    /** version returned through metadata */
    public static final String VERSION = "VERSION";
    /** general db info problem */
    public static final String DB_INFO_FAILURE = "DB_INFO_FAILURE";
    /** symbol for db manager config */
    public static final String MANAGER_CONFIG = "MANAGER_CONFIG";
    /** message stating an encoded parameter array */
    public static final String ENCODED_PARAMETER_SET = "ENCODED_PARAMETER_SET";
    /** associated with parameter value array */
    public static final String PARAMETER_SET = "PARAMETER_SET";
    /** password string */
    public static final String PASSWORD_STRING = "PASSWORD_STRING";
    /** attempt to open data source config XML */
    public static final String DATASOURCE_CONFIG_PATH = "DATASOURCE_CONFIG_PATH";
    /** cached data source */
    public static final String CACHED_DATASOURCE = "CACHED_DATASOURCE";
    /** DB manager configure failure */
    public static final String MANAGER_CONFIG_ERROR = "MANAGER_CONFIG_ERROR";
    /** null DBKey encountered */
    public static final String DBKEY_NULL = "DBKEY_NULL";
    /** iteration over new SQL */
    public static final String NEW_SQL = "NEW_SQL";
    /** parameters passed to run SQL */
    public static final String PASSED_PARAMETERS = "PASSED_PARAMETERS";
    /** indicates underlying array of a wrapper class */
    public static final String ARG_ARRAY = "ARG_ARRAY";
    /** no result item */
    public static final String EMPTY_ARRAY = "EMPTY_ARRAY";
    /** bean created */
    public static final String CREATED_BEAN = "CREATED_BEAN";
    /** advanced row cursor */
    public static final String ADVANCING_ROW = "ADVANCING_ROW";
    /** elements lacking ID set */
    public static final String ID_ERRORS = "ID_ERRORS";
    /** generic declaration */
    public static final String PARAMETERIZED_TYPE = "PARAMETERIZED_TYPE";
    /** keyed result handler failure */
    public static final String KEYED_RH_FAILURE = "KEYED_RH_FAILURE";
    /** table position (row or column) invalid */
    public static final String RANGE_ERROR = "RANGE_ERROR";
    /** result parameter type stated by user fails to validate */
    public static final String RESULT_TYPE_ERROR = "RESULT_TYPE_ERROR";
    /** start row invalid */
    public static final String START_ROW_ERROR = "START_ROW_ERROR";
    /** usage manual */
    public static final String TASK_USAGE = "TASK_USAGE";
    /** version informational */
    public static final String TASK_INFO = "TASK_INFO";
    /** missing SQL filespec */
    public static final String TASK_SQL_FILE_MISSING = "TASK_SQL_FILE_MISSING";
    /** invalid database key */
    public static final String TASK_DBKEY_INVALID = "TASK_DBKEY_INVALID";
    /** file not found */
    public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND";
    /** I/O data access exception */
    public static final String FILE_NOT_READ = "FILE_NOT_READ";
    /** absorbed exception */
    public static final String RANDOM_ERROR = "RANDOM_ERROR";
    /** SQL about to run */
    public static final String TASK_SQL = "TASK_SQL";
    /** wraps SQLException */
    public static final String TASK_SQL_STATEMENT_FAILED = "TASK_SQL_STATEMENT_FAILED";
    /** POJO setter problem */
    public static final String PARAMETER_ERROR = "PARAMETER_ERROR";
    /** parameter */
    public static final String PARAMETER = "PARAMETER";
    /** error finding or using a method */
    public static final String METHOD_ERROR = "METHOD_ERROR";

    /**
     * Returns a resource String from the resource bundle without
     * passing any arguments.
     * <p>
     * Equivalent to calling {@code getString(resourceKey)}; to pass parameters,
     * see {@link #__(String, Object...)}.
     *
     * @param resourceKey key associated to the message
     * @return localized message associated with the key
     */
    public static String __(String resourceKey) {
        // A call with only a key resolves to this overload rather than the varargs one, so the
        // text bypasses MessageFormat and quotes and braces come back exactly as stored.
        return getString(resourceKey);
    }

    /**
     * Substitutes passed arguments into a format String.
     * Equivalent to the {@link MessageFormat#format(String, Object...)} call.
     * <p>
     * For an unsubstituted parameter request, see {@link #__(String)}.
     *
     * @param resourceKey key associated to the message
     * @param params optional message substitution parameters
     * @return message substituted with values
     */
    public static String __(String resourceKey, Object... params) {
        // With arguments, the text goes through MessageFormat, so a literal single quote in the
        // bundle must be written as two; e.g. "Row {0} of {1}" with 3 and 10 gives "Row 3 of 10".
        return getString(resourceKey, params);
    }

    /** Short alias for the formatting getString. */
    public static String ___2(String resourceKey, Object... params) {
        return getString(resourceKey, params);
    }

    /**
     * Returns a resource String from the resource bundle without any arguments.
     * @param key Name of resource.
     * @return The resource String.
     */
    public static String getString(String key) {
        // The bundle is resolved once, for the default locale, when this class loads; later locale
        // changes do not affect the text returned.
        String resource;
        try {
            // A missing key yields a marker instead of an exception, e.g. key FOO gives "MISSING
            // RESOURCE: FOO". A null key is not caught and throws NullPointerException.
            resource = RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            resource = "MISSING RESOURCE: " + key;
        }

        return resource;
    }

    /**
     * Returns a formatted resource String from the resource bundle using <code>MessageFormat.format()</code>.
     * @param key Name of resource.
     * @param args Arguments to use in the format.
     * @return The formatted resource String.
     */
    public static String getString(String key, Object... args) {
        String message;
        try {
            message = RESOURCE_BUNDLE.getString(key);
            // Placeholders without a matching argument stay in the output as written, e.g. {2}
            // when two arguments are passed. Number arguments are formatted for the default
            // locale, so 1000 can appear as "1,000". A malformed pattern throws
            // IllegalArgumentException, which is not caught here.
            message = MessageFormat.format(message, args);
        } catch (MissingResourceException e) {
            // The arguments are dropped from the marker, so only the key identifies the message.
            message = "MISSING RESOURCE: " + key;
        }

        return message;
    }

}
