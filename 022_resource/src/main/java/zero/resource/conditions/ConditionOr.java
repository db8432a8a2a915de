/*
 * OR node of the condition tree. Its inherited getSql joins the children's clauses with " OR "
 * inside parentheses. Its or method extends chains by appending to this node's child list. Its and
 * method wraps this node and the operand in a new ConditionAnd, so mixed chains nest.
 */
package zero.resource.conditions;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.resource.utils.Messages;
import zero.util.ListFactory;

public class ConditionOr extends ConditionOperator {

  private static final String SPACE_OR_SPACE = " OR ";
  private static final String CLASS_NAME   = ConditionOr.class.getCanonicalName();
  private static final Logger logger       = Logger.getLogger(ConditionOr.CLASS_NAME, "zero.resource.messages");

  /**
   * Shared by every instance and not final; the constructor copies it into operator.
   */
  private static String       op           = ConditionOr.SPACE_OR_SPACE;

  public ConditionOr(final List args) {
    super(args);

    final String METHOD_NAME = "ConditionOr";
    if (logger.isLoggable(Level.FINER))
      logger.entering(ConditionOr.CLASS_NAME, METHOD_NAME);

    this.operator = ConditionOr.op;

    if (logger.isLoggable(Level.FINER))
      logger.exiting(ConditionOr.CLASS_NAME, METHOD_NAME, this);
  }

  public SqlProvider and(final SqlProvider other) {
    final String METHOD_NAME = "and";
    if (logger.isLoggable(Level.FINER))
      logger.entering(ConditionOr.CLASS_NAME, METHOD_NAME, other);

    // Nesting keeps grouping: (a OR b).and(c) gives an AND node whose first child is the whole OR
    // group.
    final SqlProvider result = new ConditionAnd(ListFactory.create(new SqlProvider[]{this, other}));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(ConditionOr.CLASS_NAME, METHOD_NAME, result);

    return result;
  }

  public SqlProvider or(final SqlProvider other) {
    final String METHOD_NAME = "or";
    if (logger.isLoggable(Level.FINER))
      logger.entering(ConditionOr.CLASS_NAME, METHOD_NAME, other);

    SqlProvider result;

    if (other instanceof ConditionOr) {
      // Changes this node's own list and builds the result over that same list, so both objects
      // see the merged children.
      this.args.addAll(((ConditionOr) other).args);
      result = new ConditionOr(this.args);
    } else if (other instanceof Condition || other instanceof ConditionAnd) {
      this.args.add(other);
      result = new ConditionOr(this.args);
    } else
      throw new RuntimeException(Messages.___2("CONDITION_TYPE_ERROR", other));

    if (logger.isLoggable(Level.FINER))
      logger.exiting(ConditionOr.CLASS_NAME, METHOD_NAME, result);

    return result;
  }

  @Override
  public String toString() {
    final String METHOD_NAME = "toString";
    if (logger.isLoggable(Level.FINER))
      logger.entering(ConditionOr.CLASS_NAME, METHOD_NAME);

    final StringBuffer buffer = new StringBuffer();

    buffer.append(this.getClass().getName());
    buffer.append(this.args);

    final String result = buffer.toString();

    if (logger.isLoggable(Level.FINER))
      logger.exiting(ConditionOr.CLASS_NAME, METHOD_NAME, result);

    return result;
  }
}
