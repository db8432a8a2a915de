/*
 * Shared base for the AND and OR nodes. It holds a list of child providers and an operator string
 * that a subclass constructor sets. getSql asks each child for its SQL in list order and keeps the
 * clauses that pass Truth.check. It then joins those clauses with the operator and wraps the whole
 * in parentheses, so nested nodes nest their parentheses. Params from all kept children are
 * flattened into one list, in the same order as the clauses.
 */
package zero.resource.conditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.DefaultGroovyMethods;

import zero.resource.Type;
import zero.resource.utils.Truth;
import zero.util.MapFactory;

public abstract class ConditionOperator implements SqlProvider {

    private static final String FORMAT_PARANTHESES = "(%s)";

    private static final String PARAMS = "params";
    private static final String WHERE  = "where";

    private static final String CLASS_NAME   = ConditionOperator.class.getCanonicalName();
    private static final Logger logger       = Logger.getLogger(ConditionOperator.CLASS_NAME, "zero.resource.messages");

    /**
     * Join text for getSql. It is null here and set by the subclass constructor after this
     * constructor returns.
     */
    protected String  operator = null;
    /**
     * Child nodes, stored as the given list; the subclass and/or methods may append to it.
     */
    protected List    args     = null;

    public ConditionOperator(final List args) {
        super();

        final String METHOD_NAME = "ConditionOperator";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionOperator.CLASS_NAME, METHOD_NAME, args);

        this.args = args;

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionOperator.CLASS_NAME, METHOD_NAME);
    }

    /**
     * Parse the arguments and return the where clause that can be used on the database.
     *
     * @param type  resource type the conditions apply to
     * @return map of where and params fields
     */
    public Map<String, Object> getSql(final Type type) {
        final String METHOD_NAME = "getSql";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionOperator.CLASS_NAME, METHOD_NAME, type);

        final List where  = new ArrayList<>();
        List    params = new ArrayList<>();
        // Entries that are not SqlProvider instances are skipped without error.
        for (Object val : this.args) {
            if (val instanceof SqlProvider) {
                final Map<String, Object> where_params = ((SqlProvider) val).getSql(type);
                // A child whose where fails Truth.check contributes neither a clause nor params,
                // which keeps the clauses and params in step.
                if (Truth.check(where_params.get(ConditionOperator.WHERE))) {
                    where.add(where_params.get(ConditionOperator.WHERE));
                    params.add(where_params.get(ConditionOperator.PARAMS));
                }
            }
        }

        if (Truth.check(where)) {
            params = DefaultGroovyMethods.flatten(params);

            // For example, children giving "a = ?" and "(b = ? OR c = ?)" joined with " AND "
            // produce "(a = ? AND (b = ? OR c = ?))".
            String where_clause = DefaultGroovyMethods.join(where, this.operator);
            where_clause = String.format(ConditionOperator.FORMAT_PARANTHESES, where_clause);

            final Map<String, Object> result =
                    MapFactory.create(new Object[]{ConditionOperator.WHERE, where_clause, ConditionOperator.PARAMS, params});

            if (logger.isLoggable(Level.FINER))
                logger.exiting(ConditionOperator.CLASS_NAME, METHOD_NAME, result);

            return result;
        } else {
            // With no kept clause, where is an empty list rather than a string, and params is the
            // still-empty list built above, so callers must accept both shapes.
            final Map<String, Object> result =
                MapFactory.create(new Object[]{ConditionOperator.WHERE, new ArrayList<>(), ConditionOperator.PARAMS, params});

            if (logger.isLoggable(Level.FINER))
                logger.exiting(ConditionOperator.CLASS_NAME, METHOD_NAME, result);

            return result;
        }
    }

    @Override
    public String toString() {
        final String METHOD_NAME = "toString";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionOperator.CLASS_NAME, METHOD_NAME);

        final StringBuffer buffer = new StringBuffer();

        // The runtime class name followed directly by the child list's own toString, with no
        // separator.
        buffer.append(this.getClass().getName());
        buffer.append(this.args);

        final String result = buffer.toString();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionOperator.CLASS_NAME, METHOD_NAME, result);

        return result;
    }
}
