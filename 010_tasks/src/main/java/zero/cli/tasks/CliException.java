/*
 * Checked exception for CLI task failures, built from a message, a cause, both or neither;
 * Generator throws one carrying all its template errors.
 */
package zero.cli.tasks;

public class CliException extends Exception
{
  private static final long serialVersionUID = -3093783328715467929L;
  
  public CliException() 
  {
  }
  
  public CliException(Throwable t)
  {
    super(t);
  }
  
  public CliException(String msg, Throwable t)
  {
    super(msg,t);
  }
  
  public CliException(String msg)
  {
    super(msg);
  }

}
