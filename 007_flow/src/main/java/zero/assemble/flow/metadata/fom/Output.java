/*
 * Wraps an output extension element, adding nothing beyond the inherited tags attribute.
 */
package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;

public class Output extends ElementWithTags {

    public Output(Element internal) {
        super(internal);
    }

}
