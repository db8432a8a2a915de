/*
 * Renders a Groovy template from app/views, named by the file attribute, using the event input map
 * as bindings after its date-time fields are converted. The bindings exist at BINDINGS_URI only
 * while the template renders. The rendered text is collected in a StringWriter and stored as the
 * event result.
 */
package zero.assemble.flow.activity.handler;

import groovy.lang.Writable;

import java.io.File;
import java.io.StringWriter;
import java.util.Map;

import zero.assemble.flow.core.FlowException;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.utils.VDirectory;

/**
 * 
 * Handle the template activity.
 * 
 */

public class TemplateHandler extends BaseHandler {
    private static final String ATTRIBUTE_NAME_FILE = "file";
    public static final String BINDINGS_URI = "/request/flow/groovyBindings";


    /**
     * Handle the template activity.
     */
    @SuppressWarnings("unchecked")
    public void onTemplateActivity() {
        String uri = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES
                + "#" + ATTRIBUTE_NAME_FILE);
        File scriptFile = VDirectory.getVFile("app/views/" + uri);
        // TODO use groovy to do it.
        if (scriptFile == null) {
            throw new FlowException("Template file is not found: app/views/" + uri);
        }

        Map<String, Object> inputs = (Map<String, Object>) GlobalContext
                .zget(ActivityURIs.EVENT_INPUT_MAP);
        
        // The template path selects the model; for example, "list.gt" maps to
        // app/assemble/models/list.json.
        inputs = validateInputDataTypes(uri, inputs);

        GlobalContext.zput(BINDINGS_URI, inputs);
        try {
            // The template returns a Writable; its text is produced by writing it into the
            // StringWriter.
            Writable result = GroovySupport.invokeTemplate(scriptFile);

            StringWriter stringWriter = new StringWriter();
            result.writeTo(stringWriter).toString();

            GlobalContext.zput(ActivityURIs.EVENT_RESULT, stringWriter.toString());
        } catch (Exception e) {
            // A rendering failure is rethrown unchecked, and the finally block still removes the
            // bindings.
            throw new RuntimeException(e);
        } finally {
            GlobalContext.zdelete(BINDINGS_URI);
        }
    }

}
