/*
 * Contract for activities that take inputs, added one by one and read back as a list.
 */
package zero.assemble.flow.splice;

import java.util.List;

public interface ActivityWithInput {
    public List<Input> getInputs();
    public void addInput(Input input);
}
