/*
 * Leaf condition of a query-condition tree. It holds a map of keyword arguments, and getSql hands
 * them with a resource Type to the current Database's parseKeywordQuery, then reduces the result
 * to one where string and a flat params list. Its and and or methods leave this node unchanged and
 * wrap it and the operand in a new two-element ConditionAnd or ConditionOr, so trees grow by
 * chaining calls. Each method is traced at FINER level, and the guard skips the logging call when
 * that level is off.
 */
package zero.resource.conditions;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.resource.Type;
import zero.resource.backends.sql.Database;
import zero.util.ListFactory;

public class Condition implements SqlProvider {

    private static final String PARAMS    = "params";
    private static final String SPACE_AND_SPACE = " AND ";
    private static final String WHERE     = "where";

    private static final String CLASS_NAME   = ConditionAnd.class.getCanonicalName();
    private static final Logger logger       = Logger.getLogger(Condition.CLASS_NAME, "zero.resource.messages");
    /**
     * The constructor stores the given map itself rather than a copy, so later changes to that map
     * show up in getSql.
     */
    Map<String, Object> kwargs = null;

    public Condition() {
        super();
        
        final String METHOD_NAME = "Condition";
        if (logger.isLoggable(Level.FINER))
            logger.entering(Condition.CLASS_NAME, METHOD_NAME);

        // An immutable empty map, so getSql still has a non-null map to pass to the parser.
        this.kwargs = Collections.emptyMap();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(Condition.CLASS_NAME, METHOD_NAME, this);
    }

    public Condition(final Map<String, Object> kwargs) {
        super();

        final String METHOD_NAME = "Condition";
        if (logger.isLoggable(Level.FINER))
            logger.entering(Condition.CLASS_NAME, METHOD_NAME, kwargs);

        this.kwargs = kwargs;

        if (logger.isLoggable(Level.FINER))
            logger.exiting(Condition.CLASS_NAME, METHOD_NAME, this);
    }

    public SqlProvider or(final SqlProvider other) {
        final String METHOD_NAME = "or";
        if (logger.isLoggable(Level.FINER))
            logger.entering(Condition.CLASS_NAME, METHOD_NAME, other);

        // The operand may be any SqlProvider, including a ConditionNot, and becomes the second
        // child after this node.
        final SqlProvider result = new ConditionOr(ListFactory.create(new SqlProvider[]{this, other}));

        if (logger.isLoggable(Level.FINER))
            logger.exiting(Condition.CLASS_NAME, METHOD_NAME, result);

        return result;
    }

    public SqlProvider and(final SqlProvider other) {
        final String METHOD_NAME = "and";
        if (logger.isLoggable(Level.FINER))
            logger.entering(Condition.CLASS_NAME, METHOD_NAME, other);

        final SqlProvider result = new ConditionAnd(ListFactory.create(new SqlProvider[]{this, other}));

        if (logger.isLoggable(Level.FINER))
            logger.exiting(Condition.CLASS_NAME, METHOD_NAME, result);

        return result;
    }

    /**
     * Parse the kwargs from the condition, and return the where clause that can be
     * used on the database.
     *
     * @param type  resource type the condition applies to
     * @return map of where and params fields
     */
    public Map<String, Object> getSql(final Type type) {
        final String METHOD_NAME = "getSql";
        if (logger.isLoggable(Level.FINER))
            logger.entering(Condition.CLASS_NAME, METHOD_NAME, type);

        final Map<String, Object> where_param = Database.getDatabase().parseKeywordQuery(this.kwargs, type);
        // The parser's where entry is treated as a list of clause strings, so the list "x = ?", "y
        // > ?" becomes "x = ? AND y > ?".
        where_param.put(WHERE, DefaultGroovyMethods.join((List) DefaultGroovyMethods.get(where_param, WHERE, null), SPACE_AND_SPACE));
        // Nested params lists become one list in the same order, so [[1], [2, 3]] gives [1, 2, 3].
        // Both entries are overwritten in the map the parser returned.
        where_param.put(PARAMS, DefaultGroovyMethods.flatten((List) where_param.get(PARAMS)));

        if (logger.isLoggable(Level.FINER))
            logger.exiting(Condition.CLASS_NAME, METHOD_NAME, where_param);

        return where_param;
    }
}
