/*
 * Turns a whitespace-separated condition string into a Condition object, so that text like
 * "/request/path NOT MATCHES ^/admin.*" becomes a RegexCondition wrapped in a NotCondition. The
 * first token is either the TRUE keyword or a URI, and the optional NOT and then the operator
 * follow. Input that is too short, too long or unrecognised is logged as a warning and rejected
 * with a RuntimeException.
 */
package zero.core.config;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.events.Condition;
import zero.core.events.ExistsCondition;
import zero.core.events.NotCondition;
import zero.core.events.RegexCondition;
import zero.core.events.SelectorCondition;
import zero.core.events.TrueCondition;

public class ConditionFactory
{
  private static final String CLASS_NAME = ConditionFactory.class.getCanonicalName();
  private static final Logger _logger    = Logger.getLogger(CLASS_NAME);

  /**
   * The keywords are compared against upper-cased tokens, so "true", "Not" and "exists" are
   * accepted too.
   */
  private static final String TRUE           = "TRUE";
  private static final String NOT_OPERATOR   = "NOT";
  private static final String EXISTS_OPERATOR= "EXISTS";
  private static final String MATCHES_OPERATOR = "URIMATCHES";
  private static final String REGEX_OPERATOR = "MATCHES";

  public static Condition getCondition(String conditionString)
  {
      String methodName = "getCondition";

      try
      {
        // Default tokenizer delimiters are whitespace, so a URI or pattern cannot itself contain
        // spaces.
        StringTokenizer tok = new StringTokenizer(conditionString);
        boolean        isNotCondition = false;
        // URI
        String uri    = tok.nextToken();
        // TRUE is recognised only as the very first token, so "x TRUE" falls through to the
        // unknown-format error.
        if (TRUE.equals(uri.toUpperCase()))
        {
          // true condition has no more tokens
          throwExceptionIfMoreTokens(tok, conditionString, "getCondition");
          return new TrueCondition();
        }

        // Every form other than TRUE needs at least a second token, so "x" alone ends in the
        // too-few-tokens error.
        String nextToken = tok.nextToken();
        // NOT operator
        if (NOT_OPERATOR.equals(nextToken.toUpperCase()))
        {
          // NOT only sets a flag and is consumed, so the operator after it is still checked
          // against the same list; "x NOT" with nothing following fails as too few tokens.
          isNotCondition= true;
          nextToken     = tok.nextToken();
        }
        // EXISTS operator
        if (EXISTS_OPERATOR.equals(nextToken.toUpperCase()))
        {
          // exists condition has no more tokens
          throwExceptionIfMoreTokens(tok, conditionString, "getCondition");
          Condition condition = new ExistsCondition(uri);
          return isNotCondition ? new NotCondition(condition) : condition;
        }
        // MATCHES operator
        if (MATCHES_OPERATOR.equals(nextToken.toUpperCase()))
        {
          // URIMATCHES and MATCHES both take exactly one pattern token after the operator.
          String pattern = tok.nextToken();
          // matches condition has no more tokens
          throwExceptionIfMoreTokens(tok, conditionString, "getCondition");
          Condition condition = new SelectorCondition(uri, pattern);
          return isNotCondition ? new NotCondition(condition) : condition;
        }
        // REGEX operator
        if (REGEX_OPERATOR.equals(nextToken.toUpperCase()))
        {
          String pattern = tok.nextToken();
          // matches condition has no more tokens
          throwExceptionIfMoreTokens(tok, conditionString, "getCondition");
          Condition condition = new RegexCondition(uri, pattern);
          return isNotCondition ? new NotCondition(condition) : condition;
        }
      }
      catch(NoSuchElementException x)
      {
        // A missing token anywhere in the try block ends up here.
        String msg= "Invalid condition representation (too few tokens):  " + conditionString;
        _logger.logp(Level.WARNING, CLASS_NAME, "getCondition", msg);
        throw new RuntimeException(msg);
      }
      // unknown format
      String msg= "Invalid condition representation (unknown format):  " + conditionString;
      // Reached when the second token, or the token after NOT, names no known operator.
      _logger.logp(Level.WARNING, CLASS_NAME, "getCondition", msg);
      throw new RuntimeException(msg);
  }

  /**
   * Called only after the last expected token has been read, so any leftover token makes the whole
   * string invalid.
   */
  private static void throwExceptionIfMoreTokens(StringTokenizer tok, String conditionString, String methodName)
  {
    if (tok.hasMoreTokens())
    {
      String msg= "Invalid condition representation (too many tokens):  " + conditionString;
      _logger.logp(Level.WARNING, CLASS_NAME, methodName, msg);
      throw new RuntimeException(msg);
    }
  }
}
