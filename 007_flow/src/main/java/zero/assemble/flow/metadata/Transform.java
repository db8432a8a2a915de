/*
 * Copies a stylesheet link's title, target and media type into plain strings so a transform can be
 * serialized without the Abdera link.
 */
package zero.assemble.flow.metadata;

import java.io.Serializable;

import org.apache.abdera.model.Link;

public class Transform implements Serializable {
    public Transform(Link l) {
	// The title is the format name that ComponentHelper.getStyleSheet compares against.
	format = l.getTitle();
	stylesheet = l.getHref().toString();
	type = l.getMimeType().toString();
    }
    
    public String getFormat() {
        return format;
    }
    public String getStylesheet() {
        return stylesheet;
    }
    public String getType() {
        return type;
    }
    
    private static final long serialVersionUID = -2720134725016411080L;
    private String format;
    private String stylesheet;
    private String type;
}
