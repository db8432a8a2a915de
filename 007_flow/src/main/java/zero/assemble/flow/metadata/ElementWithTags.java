/*
 * Base class for metadata elements that carry a list of tags. The tags come from a comma-separated
 * string taken from either a fom element or a config map's "tags" entry. parseTags and joinTags
 * convert between the string form and the list form.
 */
package zero.assemble.flow.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ElementWithTags implements Serializable {
    private static final String TAGS = "tags";
    private static final long serialVersionUID = -9130115660126067561L;
    private List<String> tags = new ArrayList<String>();

    protected ElementWithTags() {
    }

    protected ElementWithTags(zero.assemble.flow.metadata.fom.ElementWithTags element) {
        // When the source is null, tags stays as the empty list set at the field.
        if (element != null) {
            this.tags = parseTags(element.getTags());
        }
    }

    protected ElementWithTags(Map<String, Object> config) {
        if (config != null) {
            // A non-String "tags" value fails this cast with ClassCastException.
            this.tags = parseTags((String) config.get(TAGS));
        }
    }

    /**
     * Parse the tags string to list
     *
     * @param tags
     * @return
     */
    public static List<String> parseTags(String tags) {
        List<String> tagList = new ArrayList<String>();
        if (tags != null) {
            String[] tagArray = tags.split(",");
            for (String tag : tagArray) {
                tag = tag.trim();
                // Blank pieces are skipped, so " a, ,b " parses to ["a", "b"].
                if (tag.length() > 0) {
                    tagList.add(tag);
                }
            }
        }
        return tagList;
    }

    /**
     * joins the tag list into comma separated string
     *
     * @param tags
     * @return
     */
    public static String joinTags(List<String> tags) {
        boolean first = true;
        StringBuilder buf = new StringBuilder();
        if (tags != null) {
            for (String tag : tags) {
                if (first) {
                    first = false;
                } else {
                    // The separator has no spaces, so joinTags(parseTags(" a , b ")) gives "a,b".
                    // A null or empty list gives "".
                    buf.append(",");
                }

                buf.append(tag);
            }
        }
        return buf.toString();
    }

    /**
     * Returns the internal list itself, so callers that modify it change this element's tags.
     */
    public List<String> getTags() {
        return tags;
    }
}
