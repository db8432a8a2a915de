/*
 * Describes an activity or service: its name, description, type, attributes, input, output, event,
 * categories, service URL and transforms. One constructor reads an Atom entry service description.
 * It collects the URI template link, the stylesheet transforms and the declared parameters, then
 * adds attributes for any URI template parameters not already declared. The other constructor
 * builds an "activity" from a config map. It rejects reserved and duplicate attribute names and
 * applies overrides for input, output and categories. getAttribute does a linear search by name,
 * both while constructing and for callers.
 */
package zero.assemble.flow.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Link;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.fom.ComponentHelper;
import zero.assemble.flow.metadata.fom.Parameter;
import zero.assemble.flow.util.URITemplate;

public class Metadata implements Serializable {
    private static final String CATEGORIES = "categories";
    private static final String EVENT = "event";
    private static final String OUTPUT = "output";
    private static final String INPUT = "input";
    private static final String DESCRIPTION = "description";
    private static final String ATTRIBUTES = "attributes";
    /**
     * Reserved attribute name. The map constructor appends it whenever an output exists and
     * rejects it in user-declared attributes.
     */
    private static String OUTPUT_VARIABLE = "outputVariable";
    private static final long serialVersionUID = -8970485919226073560L;
    private static final String CLASS_NAME = Metadata.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, Metadata.class.getPackage().getName() + ".messages");

    private String name;

    private String description;

    private String type;

    private List<Attribute> attributes = new ArrayList<Attribute>();

    private Input input = new Input();

    private Output output = new Output();

    private String event;

    private ServiceURL url;

    /**
     * Stays null unless the description supplies a stylesheet list, which is why getTransform
     * checks for null.
     */
    private List<Transform> transforms;

    private List<String> categories = new ArrayList<String>();

    public Metadata(String name, Entry serivceDescription) {
        this.name = name;
        this.description = serivceDescription.getSummary();
        this.type = ComponentHelper.getType(serivceDescription);

        Link link = ComponentHelper.getLinkOfURITemplate(serivceDescription);

        // With no URI template link, url stays null, and the URI template attributes below are
        // skipped.
        if (link != null) {
            this.url = new ServiceURL(link);
        }

        List<Link> transformList = ComponentHelper.getStyleSheets(serivceDescription);

        //load transforms from the stylesheets
        if (transformList != null) {
            transforms = new ArrayList<Transform>();
            for (Link stylesheet : transformList) {
                transforms.add(new Transform(stylesheet));
            }
        }

        //load attributes from the service description
        for (Parameter param : ComponentHelper.getParameters(serivceDescription)) {
            // Declared parameters are added first, so they take precedence over same-named URI
            // template parameters.
            Attribute attribute = new Attribute(param);
            attributes.add(attribute);
        }

        //load attribute from URI template
        if (url == null) {
            // Without a service URL there is no template to read parameters from, so the attribute
            // list ends with the declared parameters.
            return;
        }
        URITemplate uritemplate = new URITemplate(url.getUrl());
        for (String paramName : uritemplate.getRequiredParameters()) {
            // Template parameters are only added when no attribute has that name yet. Because
            // required ones are processed first, a name that is both required and optional ends up
            // required.
            if (getAttribute(paramName) == null) {
                Attribute attr = new Attribute(paramName);

                //mark the param as required
                attr.setRequired(true);

                attributes.add(attr);
            }
        }

        for (String paramName : uritemplate.getOptionalParameters()) {
            if (getAttribute(paramName) == null) {
                Attribute attr = new Attribute(paramName);

                //mark the param as optional
                attr.setRequired(false);

                attributes.add(attr);
            }
        }
    }

    public Metadata(String name, Map<String, Object> metadata) {
        //TODO: verification
        this.name = name;

        this.description = (String) metadata.get(DESCRIPTION);
        // Map-based metadata is always typed "activity", whatever the map contains.
        this.type = "activity";

        List<Map<String, Object>> attrs = (List<Map<String, Object>>) metadata.get(ATTRIBUTES);
        if (attrs != null) {
            for (Map<String, Object> attr : attrs) {
                Attribute attribute = new Attribute(attr);

                String attrName = attribute.getName();

                // "name" and the output variable name are reserved, and using either throws
                // FlowException before any duplicate check.
                if (attrName.equals("name") || attrName.equals(OUTPUT_VARIABLE)) {
                    String errorMsg = "The attribute name \"" + attrName + "\" in activity + " + name + " is reserved!";
                    throw new FlowException(errorMsg);
                }

                // A second attribute with the same name throws FlowException instead of being
                // ignored.
                if (getAttribute(attrName) == null) {
                    attributes.add(attribute);
                } else {
                    String errorMsg = "Duplicated attribute name \"" + attrName + "\" in activity + " + name + "!";
                    throw new FlowException(errorMsg);
                }
            }
        }

        if (metadata.containsKey(INPUT))
            input = new Input((Map<String, Object>) metadata.get(INPUT));

        // Processed after INPUT, so when both keys are present, the occurrence-only Input replaces
        // the one built from the input map, including its tags.
        if (metadata.containsKey("inputOccurrence")) {
            input = new Input(metadata.get("inputOccurrence"));
        }

        if (metadata.containsKey(OUTPUT))
            output = new Output((Map<String, Object>) metadata.get(OUTPUT));

        if (metadata.containsKey("withoutOutput")) {
            Object withoutOutput = metadata.get("withoutOutput");

            // Accepts either Boolean TRUE or the string "true". When output is set to null,
            // getOutput returns null and no output variable attribute is added.
            if (withoutOutput.equals(Boolean.TRUE) || withoutOutput.equals("true")) {
                output = null;
            }
        }

        // Without an OUTPUT key, output is still the default empty Output, so the output variable
        // attribute is appended last unless "withoutOutput" is true.
        if (output != null) {
            attributes.add(new Attribute(OUTPUT_VARIABLE));
        }

        event = (String) metadata.get(EVENT);

        List<Object> catlist = (List<Object>) metadata.get(CATEGORIES);

        //fall back to the singular key
        if (catlist == null) {
            // The singular "category" key is only read when "categories" is absent.
            catlist = (List<Object>) metadata.get("category");
        }

        if (catlist != null) {
            for (Object cat : catlist) {
                // Each entry is cast to String, so a non-String entry throws ClassCastException.
                categories.add((String) cat);
            }
        }
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public Attribute getAttribute(String name) {
        for (Attribute attr : attributes) {
            // Returns the first attribute with that name. Construction rejects or skips
            // duplicates, so there is at most one.
            if (attr.getName().equals(name)) {
                return attr;
            }
        }

        return null;
    }

    public Input getInput() {
        return input;
    }

    public Output getOutput() {
        return output;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getEvent() {
        return event;
    }

    public String getName() {
        return name;
    }

    public ServiceURL getUrl() {
        return url;
    }

    public Transform getTransform(String format) {
        Transform result = null;
        if (transforms != null && format != null) {
            for (Transform transform : transforms) {
                // Returns the first transform whose format equals the given one. A null format, or
                // no transforms, gives null.
                if (transform.getFormat().equals(format)) {
                    result = transform;
                    break;
                }
            }
        }
        return result;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
