package zero.core.config;

import antlr.CommonASTWithHiddenTokens;
import antlr.Token;

/**
 * A {@link ConfigSourceAST} tracks the source for any configuration value using
 * line and column of the token it was initialized with.
 */
public class ConfigSourceAST extends CommonASTWithHiddenTokens
{
  private static final long serialVersionUID    = 6751265122624343626L;

  /**
   * Set only by initialize(Token). getLine and getColumn fail if the node was initialized any
   * other way.
   */
  private Token _token;

  @Override
  public void initialize(Token t)
  {
    super.initialize(t);
    _token= t;
  }

  public int getColumn()
  {
    return _token.getColumn();
  }
  public int getLine()
  {
    return _token.getLine();
  }
}
