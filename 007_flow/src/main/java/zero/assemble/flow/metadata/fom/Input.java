/*
 * Wraps an input extension element, reading and writing its unqualified occurrence attribute on
 * that element alongside the inherited tags.
 */
package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;

public class Input extends ElementWithTags {
    private static final String OCCURRENCE = "occurrence";
    
    public Input(Element internal) {
        super(internal);
    }

    public String getOccurrence() {
        return getAttributeValue(OCCURRENCE);
    }

    public void setOccurrence(String occurrence) {
        this.setAttributeValue(OCCURRENCE, occurrence);
    }
}
