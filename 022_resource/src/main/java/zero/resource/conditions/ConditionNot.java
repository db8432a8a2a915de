/*
 * Negation node that wraps one SqlProvider. Its getSql encloses that provider's where text in a
 * NOT and flattens its params into a new map. It cannot start a chain, since its and and or throw.
 * It can still be the operand of Condition.and or Condition.or, ConditionOr.and and
 * ConditionAnd.or.
 */
package zero.resource.conditions;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.resource.Type;
import zero.util.MapFactory;

public class ConditionNot implements SqlProvider {

    private static final String FORMAT_NOT = "(NOT %s)";
    private static final String PARAMS     = "params";
    private static final String WHERE      = "where";
    private static final String CLASS_NAME   = ConditionNot.class.getCanonicalName();
    private static final Logger logger       = Logger.getLogger(ConditionNot.CLASS_NAME, "zero.resource.messages");

    /**
     * The wrapped provider, stored as given with no null check.
     */
    private SqlProvider q;

    public ConditionNot(final SqlProvider condition) {
        super();

        final String METHOD_NAME = "ConditionNot";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionNot.CLASS_NAME, METHOD_NAME, condition);

        this.q = condition;

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionNot.CLASS_NAME, METHOD_NAME);
    }

    public Map<String, Object> getSql(final Type type) {
        final String METHOD_NAME = "getSql";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionNot.CLASS_NAME, METHOD_NAME, type);

        final Map<String, Object> where_params = q.getSql(type);

        Object where = where_params.get(WHERE);
        final List params = DefaultGroovyMethods.flatten((List) where_params.get(PARAMS));

        where = String.format(ConditionNot.FORMAT_NOT, where.toString());

        final Map<String, Object> result = MapFactory.create(new Object[]{"where", where, "params", params});

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionNot.CLASS_NAME, METHOD_NAME, result);

        return result;
    }

    public SqlProvider and(final SqlProvider condition) {
        throw new UnsupportedOperationException();
    }

    public SqlProvider or(final SqlProvider condition) {
        throw new UnsupportedOperationException();
    }
}
