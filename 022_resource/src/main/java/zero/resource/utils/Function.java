package zero.resource.utils;

/** <p>A way to perform procedural anonymous function callbacks in Java</p> */
public interface Function {
  /** Executes the function.
   * @param params Optional arguments for the callback
   * @return The result of the function
   */
  Object execute(Object ... params);
}
