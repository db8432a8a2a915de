/*
 * Output element of an activity. It carries tags and an optional "uri" read from a config map. The
 * fom-based constructor only takes tags, so uri stays null there.
 */
package zero.assemble.flow.metadata;

import java.util.Map;

public class Output extends ElementWithTags {
    private static final String URI = "uri";
    private static final long serialVersionUID = 7005428583900160170L;
    private String uri;

    public Output() {
    }

    public Output(Map<String, Object> output) {
        super(output);
        this.uri = (String) output.get(URI);
    }

    public Output(zero.assemble.flow.metadata.fom.Output output) {
        super(output);
    }

    public String getUri() {
        return uri;
    }
}
