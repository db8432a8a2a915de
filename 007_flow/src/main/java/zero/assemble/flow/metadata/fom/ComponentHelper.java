/*
 * Static lookups over a parsed service-description entry: the URL-template link, parameter
 * extensions, transform stylesheet links and the service type category. None of them change the
 * entry, and the link lookups return null when nothing matches.
 */
package zero.assemble.flow.metadata.fom;

import java.util.List;

import org.apache.abdera.model.Category;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;

public class ComponentHelper {
    public static Link getLinkOfURITemplate(Entry entry) {
        String rel = Constants.REL_TEMPLATE;
        String result = null;
        for (Link link : entry.getLinks()) {
            // Prefix matching accepts any rel that begins with the template rel, including longer
            // ones, and the first such link in entry order wins.
            if (link.getRel() != null && link.getRel().startsWith(rel)) {
                return link;
            }
        }
        return null;
    }

    public static String getURITemplate(Entry entry, String httpMethod) {
        String rel = Constants.REL_TEMPLATE;
        httpMethod = httpMethod.toUpperCase();
        // currently, we only look for default template
        rel = Constants.REL_TEMPLATE;
        String result = null;
        Link link = entry.getLink(rel);
        if (link != null) {
            result = link.getAttributeValue("href");
        }
        return result;
    }

    public static List<Parameter> getParameters(Entry entry) {
        return entry.getExtensions(Constants.QN_PARAMETER);
    }

    public static Link getStyleSheet(Entry entry, String format) {
        List<Link> links = entry.getLinks(Constants.REL_TRANSFORM);
        if (links != null) {
            for (Link link : links) {
                // Calling equals on format means links without a title never match, while a null
                // format throws.
                if (format.equals(link.getTitle()))
                    return link;
            }
        }
        return null;
    }

    public static List<Link> getStyleSheets(Entry entry) {
        return entry.getLinks(Constants.REL_TRANSFORM);
    }
    
    public static String getType(Entry entry) {
	String result = "REST API"; // default
	List<Category> categories = entry.getCategories(Constants.SCHEMA_TYPE);
	// At most one type category is allowed: none gives the default, and two or more count as a
	// malformed description.
	if (categories.size()>1) {
	    throw new RuntimeException("Service description should not contain more than one category for the \"" + Constants.SCHEMA_TYPE + "\"");
	} else if (categories.size()==1) {
	    result = categories.get(0).getTerm();
	}
	return result;
    }
}
