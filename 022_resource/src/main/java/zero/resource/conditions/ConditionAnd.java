/*
 * AND node of the condition tree. Its inherited getSql joins the children's clauses with " AND "
 * inside parentheses. Its and method extends chains by appending to this node's own child list
 * instead of nesting. Its or method wraps this node and the operand in a new ConditionOr.
 */
package zero.resource.conditions;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.utils.Messages;
import zero.util.ListFactory;

public class ConditionAnd extends ConditionOperator {

    private static final String SPACE_AND_SPACE = " AND ";
    private static final String CLASS_NAME   = ConditionAnd.class.getCanonicalName();
    private static final Logger logger       = Logger.getLogger(ConditionAnd.CLASS_NAME, "zero.resource.messages");
    /**
     * The constructor copies this into the inherited operator field; being static and not final,
     * it is shared by every instance.
     */
    private static String       op           = ConditionAnd.SPACE_AND_SPACE;

    public ConditionAnd(final List args) {
        super(args);

        final String METHOD_NAME = "ConditionAnd";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionAnd.CLASS_NAME, METHOD_NAME);

        // Must come after super(args), which leaves operator null; getSql joins the clauses with
        // this value.
        this.operator = ConditionAnd.op;

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionAnd.CLASS_NAME, METHOD_NAME, this);
    }

    public SqlProvider and(final SqlProvider other) {
        final String METHOD_NAME = "and";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionAnd.CLASS_NAME, METHOD_NAME, other);

        SqlProvider result;
        if (other instanceof ConditionAnd) {
            // Appends to this node's own list, then builds the new node over that same list, so
            // the receiver and the result share it and both see the added children. For example,
            // (a AND b).and(c AND d) gives one node with children a, b, c, d.
            this.args.addAll(((ConditionAnd) other).args);
            result = new ConditionAnd(this.args);
        } else if (other instanceof Condition || other instanceof ConditionOr) {
            this.args.add(other);
            result = new ConditionAnd(this.args);
        } else
            throw new RuntimeException(Messages.___2("CONDITION_TYPE_ERROR", other));

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionAnd.CLASS_NAME, METHOD_NAME, result);

        return result;
    }

    public SqlProvider or(final SqlProvider other) {
        final String METHOD_NAME = "or";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionAnd.CLASS_NAME, METHOD_NAME, other);

        final SqlProvider result = new ConditionOr(ListFactory.create(new SqlProvider[]{this, other}));

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionAnd.CLASS_NAME, METHOD_NAME, result);

        return result;
    }

    @Override
    public String toString() {
        final String METHOD_NAME = "or";
        if (logger.isLoggable(Level.FINER))
            logger.entering(ConditionAnd.CLASS_NAME, METHOD_NAME);

        final String result = super.toString();

        if (logger.isLoggable(Level.FINER))
            logger.exiting(ConditionAnd.CLASS_NAME, METHOD_NAME, result);

        return result;
    }
}
