/*
 * Contract for activities whose result can be stored under a named flow variable.
 */
package zero.assemble.flow.splice;

public interface ActivityWithOutput {
    public void setOutputVariable(String outputVariable);
    public String getOutputVariable();
}
