package zero.acf;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorFactory;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Factory to create filters.
 * Each ACFProcessor is produced based on the tuple of (content-type, filter-rule-file-name).
 * The created instance of ACFProcessor is cached and reused whenever the exact tuple of
 * content-type and filter-rule-file-name is given.
 */
public class ACFFactory {

    private static final String CLASS_NAME = ACFFactory.class.getCanonicalName();
    private static final Logger logger =
        Logger.getLogger(CLASS_NAME, "zero.acf.resource.messages");

    /**
     * Cache of wrappers keyed by content type concatenated with the rule file name as given, e.g.
     * "text/html" + "rules.xml" gives "text/htmlrules.xml". The map is a HashMap wrapped for
     * synchronized access.
     */
    private static final Map<String,ACFProcessor> processorMap =
        Collections.synchronizedMap(new HashMap<String,ACFProcessor>());

    /** 
     * No instances; all methods are static.
     */
    private ACFFactory() {
    }

    public static final ACFProcessor getActiveContentProcessor(String contentType)
    throws ACFException {
        // An empty file name means no filter rule file; the key is then just the content type.
        return getActiveContentProcessor(contentType, "");
    }

    /**
     * @param contentType
     * @param filterRuleFileName String denoting the filter rule file path, or null or
     *    empty for none.
     *    Relative path is interpreted as the one under /<app-root>/config directory.
     *    Absolute path is interpreted as-is.
     * @throws ACFException
     */
    public static final ACFProcessor getActiveContentProcessor(String contentType,
        String filterRuleFileName) throws ACFException {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getActiveContentProcessor",
                new Object[] {contentType, filterRuleFileName});
        }

        // if an ACP for the same content type and file name exists, use the same one.
        ACFProcessor processor =
            processorMap.get(contentType + filterRuleFileName);
        // On a miss a new processor is built and stored. Two callers missing at once can each
        // build one, and the last put wins.
        if (processor == null) {

            String cacheKey = null;
            InputStream configFile = null;
            // Both null and empty mean no rule file; configFile and cacheKey then stay null and
            // the factory gets no configuration.
            if ((filterRuleFileName != null) && (!"".equals(filterRuleFileName))) {
                // Filter rule file is denoted
                File file = new File(filterRuleFileName);
                String filterRuleFilePath = filterRuleFileName;

                // A relative name is resolved under the application root, e.g. root "/app" and
                // "rules.xml" give "/app/config/rules.xml".
                if (! file.isAbsolute()) {
                    String appRoot = (String)GlobalContext.zget("/config/root");
                    filterRuleFilePath = appRoot +
                        File.separatorChar + "config" + File.separatorChar + filterRuleFileName;
                    file = new File(filterRuleFilePath);
                }

                try {
                    configFile = new FileInputStream(file);
                    // The cache key handed to the underlying factory is the resolved path, while
                    // processorMap is keyed by the name as given. The same file reached by two
                    // spellings gets two entries here.
                    cacheKey = filterRuleFilePath;
                } catch (FileNotFoundException e) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getActiveContentProcessor",
                        "CONFIG_FILE_NOT_FOUND", filterRuleFileName, e);
                    // A missing rule file is logged and raised as an ACFException, and nothing is
                    // cached, so the next call tries again.
                    throw new ACFException("CONFIG_FILE_NOT_FOUND", e);
                }

            }

            // Create a new ACP
            if (logger.isLoggable(Level.FINE)) {
                StringBuilder buf = new StringBuilder(
                    "Instantiating a Active Content Processor with");
                buf.append(" contentType[").append(contentType).append("], ");
                buf.append(" cacheKey[").append(cacheKey).append("], ");
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "getActiveContentProcessor",
                    buf.toString());
            }

            ActiveContentProcessor acp;
            try {
                ActiveContentProcessorFactory factory =
                    ActiveContentProcessorFactoryHome.getActiveContentProcessorFacory();
                // The opened stream is handed over as is and is not closed in this method.
                acp = factory.getActiveContentProcessor(contentType, null, cacheKey, configFile);
            } catch (Exception e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getActiveContentProcessor",
                 "FAILED_ACF_INSTANTIATIATION", filterRuleFileName, e);
                // Any failure inside the underlying factory is wrapped the same way, and no cache
                // entry is made.
                throw new ACFException("FAILED_ACF_INSTANTIATIATION", e);
            }

            // Wrap the ACP with ACFProcessor, and cache it
            processor = new ACFProcessor(acp);
            // Stored under the same key used for the lookup above, so that key must stay unchanged
            // for the cache to hit.
            processorMap.put(contentType + filterRuleFileName, processor);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getActiveContentProcessor", processor);
        }
        return processor;
    }

}
