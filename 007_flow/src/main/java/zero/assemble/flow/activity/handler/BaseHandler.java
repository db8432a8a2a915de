/*
 * Gives subclasses a step that rewrites date-time input values into Atom date strings. The field
 * types come from a JSON model file under app/assemble/models. ScriptHandler and TemplateHandler
 * call it on their input map before binding that map for Groovy. The map is changed in place and
 * also returned.
 */
package zero.assemble.flow.activity.handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.abdera.model.AtomDate;

import zero.core.utils.VDirectory;
import zero.json.Json;

public class BaseHandler {
    /**
     * Converts the date-time inputs to Atom dates, as declared in the JSON model
     * that matches the given resource.
     * 
     * @param resource
     * @param inputs
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> validateInputDataTypes(String resource, Map<String, Object> inputs) {
        // Replaces the last extension with .json, so "report.groovy" becomes "report.json"; a name
        // without a dot is used as is.
        if (resource != null && resource.lastIndexOf('.') > -1) {
            resource = resource.substring(0, resource.lastIndexOf('.'));
            resource = resource + ".json";
        }
        File jsonFile = VDirectory.getVFile("app/assemble/models/" + resource);
        // With no matching model file, the inputs pass through unchanged.
        if (jsonFile == null) {
            return inputs;
        }
        try {
            // TODO cache the file in memory.
            // TODO can use groovy json slurper instead
            Map<String, Object> jsonResult = (Map<String, Object>) Json
                    .decode(new FileInputStream(jsonFile));

            // The model must map "fields" to an object that goes from field name to attributes,
            // with a "type" string for each field.
            Map<String, Map<String, Object>> fields = (Map<String, Map<String, Object>>) jsonResult
                    .get("fields");
            for (String field : fields.keySet()) {
                Map<String, Object> typeMap = fields.get(field);
                String typeValue = (String) typeMap.get("type");
                // Only fields typed "date-time" that also have a non-null input are converted; all
                // other inputs keep their values.
                if ("date-time".equals(typeValue) && inputs.get(field) != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                    // The input string must match the pattern yyyy-MM-dd HH:mm, for example
                    // "0001-01-01 00:00"; any other shape raises a ParseException.
                    Date timeSlot = formatter.parse((String) inputs.get(field));
                    AtomDate atomDate = new AtomDate(timeSlot);
                    // The map entry is overwritten with the Atom-formatted string, so callers see
                    // the converted value under the same key.
                    inputs.put(field, atomDate.getValue());
                }
            }

            return inputs;
        } catch (IOException e) {
            // Unreadable model files and unparsable dates both surface as unchecked exceptions,
            // which stop the activity.
            throw new RuntimeException(e);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
