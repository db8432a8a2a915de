/*
 * Chooses which error page file answers the current request and registers it as the resolved
 * handler. The request status must already be set. A page named in REQUEST_ERROR_PAGE takes
 * priority over all others. Otherwise the code builds a list of candidate names from the content
 * type and the status. Every name is paired with every default extension. Each dependency root is
 * then searched in order, and the first existing file is added to /event/resolvedHandlers. If
 * nothing matches, the method throws.
 */
package zero.core.views;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.fileserver.FileServerResolver;
import zero.core.logging.LogHelper;

public class ErrorResolver {
    private static final String CLASS_NAME = ErrorResolver.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.views.messages");

    protected static final String ERROR_PAGE_PREFIX = "error";
    protected static final String ERROR_DIR = "app/errors";

    public void onResolveHandlers() {
        Object statusObject = GlobalContext.zget("/request/status", null);
        if (statusObject == null) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onRender", "NO_STATUS");
            throw new RuntimeException("No status code set");
        }

        final String[] errorFilenames;
        String requestedErrorPage = (String) GlobalContext.zget(ErrorPage.REQUEST_ERROR_PAGE, null);
        if (requestedErrorPage != null) {
            // Removed right away so that the next render of the request falls back to choosing by
            // status.
            GlobalContext.zdelete(ErrorPage.REQUEST_ERROR_PAGE);
            errorFilenames = new String[] {requestedErrorPage};
        } else {
            String statusPage = statusObject.toString();
            statusPage = ERROR_PAGE_PREFIX + statusPage;
            // Keeps the prefix plus the first status digit. For example, status 404 gives
            // "error404" and then "error4XX".
            String statusXX = statusPage.substring(0, ERROR_PAGE_PREFIX.length() + 1) + "XX";
            // The outgoing Content-Type set by the application wins. The incoming request header
            // is only used when no outgoing one exists.
            String contentType = (String) GlobalContext.zget("/request/headers/out/Content-Type#0");
            if (contentType == null) {
                contentType = (String) GlobalContext.zget("/request/headers/in/Content-Type");
            }
            // JSON requests get one candidate, regardless of status, so their error body stays in
            // JSON form.
            if (contentType != null && (contentType.indexOf("application/json") != -1 || contentType.indexOf("text/json") != -1)) {
                errorFilenames = new String[] {"errorJson"};
            } else {
                // Candidates run from most to least specific, so error404 is tried before
                // error4XX, and error4XX before the generic error.
                errorFilenames = new String[] {statusPage, statusXX, "error"};
            }
        }
        List<String> extensions = (List<String>) GlobalContext.zget("/config/fileserver/defaultExtensions");

        // Name-major order keeps the specificity ranking. With three names and two extensions,
        // slots 0-1 hold error404 with each extension, 2-3 hold error4XX, and 4-5 hold error.
        String[] errorPages = new String[errorFilenames.length * extensions.size()];
        for (int i = 0; i < errorFilenames.length; i++) {
            for (int j = 0; j < extensions.size(); j++) {
                errorPages[i * extensions.size() + j] = ERROR_DIR + "/" + errorFilenames[i] + extensions.get(j);
            }
        }

        List<String> listOfDependencies = (List<String>) GlobalContext.zget("/config/dependencies");
        // Dependencies are the outer loop, so a less specific page in an earlier root beats a more
        // specific page in a later root.
        for (String dependency : listOfDependencies) {
            String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/" + dependency);
            for (String errorPage : errorPages) {
                File page = new File(dependencyRoot, errorPage);
                if (logger.isLoggable(Level.FINE))
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "onResolveHandler", "looking for " + page.getPath());
                if (page.isFile()) {
                    HandlerInfo handlerInfo;
                    try {
                        handlerInfo = FileServerResolver.getFileHandlerInfo(page, null, null, true);
                    } catch (IOException e) {
                        // Wrapped because the method declares no checked exceptions.
                        throw new RuntimeException(e);
                    }
                    if (logger.isLoggable(Level.FINE))
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "onResolveHandler", "found " + handlerInfo);

                    List<HandlerData> handlerDatas = (List<HandlerData>) GlobalContext.zget("/event/resolvedHandlers");
                    handlerDatas.add(new HandlerData(handlerInfo, null));
                    // Stops at the first match, so at most one error handler is added.
                    return;
                }
            }
        }

        LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onResolveHandler", "NO_ERROR_PAGE", statusObject);
        throw new RuntimeException("No error page found for " + statusObject);
    }
}
