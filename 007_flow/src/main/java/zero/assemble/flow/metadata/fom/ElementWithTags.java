/*
 * Base for component extension wrappers that exposes an unqualified tags attribute, read and
 * written directly on the wrapped element.
 */
package zero.assemble.flow.metadata.fom;

import org.apache.abdera.model.Element;
import org.apache.abdera.model.ElementWrapper;

public abstract class ElementWithTags extends ElementWrapper {
    private static final String TAGS = "tags";

    protected ElementWithTags(Element internal) {
	super(internal);
    }
    
    public String getTags() {
	return getAttributeValue(TAGS);
    }

    public void setTags(String tags) {
	this.setAttributeValue(TAGS, tags);
    }
}
