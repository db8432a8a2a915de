package zero.data.php;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The last failure of a data function: its message and, for a database error, SQL state and code. */
class LastError {
    private final String message;
    private final String sqlState;
    private final int errorCode;

    LastError(String message, Throwable cause) {
        this.message = message;
        SQLException sql = null;
        // Walks the cause chain and keeps the first SQLException found, so a driver error wrapped
        // in other exceptions still gives its state and code.
        for (Throwable t = cause; t != null && sql == null; t = t.getCause()) {
            if (t instanceof SQLException) sql = (SQLException) t;
        }
        this.sqlState = sql == null ? null : sql.getSQLState();
        // With no SQLException in the chain, sqlstate stays null and code is 0.
        this.errorCode = sql == null ? 0 : sql.getErrorCode();
    }

    Map toMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("message", message);
        map.put("sqlstate", sqlState);
        map.put("code", errorCode);
        return map;
    }
}
