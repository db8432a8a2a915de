/*
 * Writes the object stored at /request/json/output to the request writer as JSON. It sets the
 * Content-Type to application/json when no outgoing Content-Type exists yet. If nothing is stored,
 * the handler only logs a warning.
 */
package zero.core.views;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;

public class JSONHandler {
    private static final String CLASS_NAME = JSONHandler.class.getName();

    public static final String JSON_OUTPUT = "/request/json/output";

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.views.messages");

    public void onRender() {
        // Passing this as the default acts as a sentinel. It separates a missing key from a stored
        // null, which is still encoded.
        Object output = GlobalContext.zget(JSON_OUTPUT, this);

        // set the Content-Type (if needed)
        if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
            GlobalContext.zput("/request/headers/out/Content-Type", "application/json");
        }

        if (output != this) {
            try {
                Json.encode(output, (PrintWriter) GlobalContext.zget("/request/writer"));
            } catch (Exception e) {
                // Any encoding failure becomes unchecked, because onRender declares no exceptions.
                throw new RuntimeException(e);
            }
        } else {
            // The header has already been set, but no body is written.
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRender", "MISSING_OUTPUT", JSON_OUTPUT);
        }
    }

}
