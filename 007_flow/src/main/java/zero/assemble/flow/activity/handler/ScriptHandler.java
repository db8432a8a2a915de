/*
 * Runs a Groovy script from app/scripts, named by the file attribute. The script is bound to the
 * event input map after the inherited validateInputDataTypes has converted its date-time fields.
 * The bindings sit at BINDINGS_URI only for the duration of the call and are removed in a finally
 * block. The script's return value becomes the event result.
 */
package zero.assemble.flow.activity.handler;

import java.io.File;
import java.util.Map;

import zero.assemble.flow.core.FlowException;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.utils.VDirectory;

/**
 * 
 * Handle the script activity.
 * 
 */

public class ScriptHandler extends BaseHandler {
    private static final String ATTRIBUTE_NAME_FILE = "file";
    /**
     * TemplateHandler uses the same key; both remove it after use, so bindings from one activity
     * do not remain for the next.
     */
    public static final String BINDINGS_URI = "/request/flow/groovyBindings";

    /**
     * Handle the script activity.
     */
    @SuppressWarnings("unchecked")
    public void onScriptActivity() {

        String scriptFileName = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES
                + "#" + ATTRIBUTE_NAME_FILE);
        File scriptFile = VDirectory.getVFile("app/scripts/" + scriptFileName);
        // TODO use groovy to do it.
        if (scriptFile == null) {
            throw new FlowException("Script file is not found: app/scripts/" + scriptFileName);
        }
        Map<String, Object> inputs = (Map<String, Object>) GlobalContext
                .zget(ActivityURIs.EVENT_INPUT_MAP);
        for (String input : inputs.keySet()) {
            inputs.get(input);
        }
        // The script name selects the model; for example, "report.groovy" looks up
        // app/assemble/models/report.json.
        inputs = validateInputDataTypes(scriptFileName, inputs);

        GlobalContext.zput(BINDINGS_URI, inputs);
        try {
            Object result = GroovySupport.invokeScript(scriptFile);
            GlobalContext.zput(ActivityURIs.EVENT_RESULT, result);
        } catch (Exception e) {
            // A script failure is rethrown unchecked, and the finally block still removes the
            // bindings.
            throw new RuntimeException(e);
        } finally {
            GlobalContext.zdelete(BINDINGS_URI);
        }
    }

}
