/*
 * Central lookup for activity and service metadata. Registered activities are built lazily from
 * config entries under /config/activity/metadata into a map cached at /tmp/activity/metadataMap.
 * Extension activities defined in groovy come from GroovyExtensionActivityUtils, and registered
 * entries take precedence over them in both listing and lookup. Service descriptions are XML files
 * under /app/assemble/services/. Each is parsed into Metadata through a
 * ServiceDescrtiptionCacheEntry cached at /tmp/assemble/services/{name}, and is parsed again when
 * the entry reports that the file was updated.
 */
package zero.assemble.flow.metadata;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.util.GroovyExtensionActivityUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

public class MetadataHelper {
    private static final String CLASS_NAME = MetadataHelper.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, MetadataHelper.class.getPackage().getName() + ".messages");

    public static final String XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";

    private static final String APP_ASSEMBLE_SERVICIES = "/app/assemble/services/";

    private static Map<String, Metadata> listRegisteredActivities() {
        // The map is built only when the cache key is missing, so config changes made after the
        // first build are not picked up by this path.
        if (!GlobalContext.zcontains("/tmp/activity/metadataMap")) {
            processMetadata();
        }

        return (Map<String, Metadata>) GlobalContext.zget("/tmp/activity/metadataMap");
    }

    /**
     * All registered and supported activities, including definitions from groovy scripts
     * @return
     */
    public static Map<String, Metadata> listActivities() {
        Map<String, Metadata> map = new HashMap<String, Metadata>();
        //first groovy, then registered metadata
        map.putAll(GroovyExtensionActivityUtils.listExtensionActivities());
        // Registered activities are added after the groovy ones, so a registered activity replaces
        // a groovy one of the same name, as in getMetadata.
        map.putAll(listRegisteredActivities());
        return map;
    }

    /**
     * Get the metadata of the activity in QName format.
     *
     * @param qname
     * @return the metadata, or <code>null</code> if not found
     */
    public static Metadata getMetadata(QName qname) {
        // Only the local part is used, so the QName's namespace plays no role in the lookup.
        return getMetadata(qname.getLocalPart());
    }

	/**
     * Get the metadata of the activity, registered activities go first, groovy extension activities are only used as a fallback.
     *
     * @param activityName
     * @return the metadata
     */
    public static Metadata getMetadata(String activityName) {
        Map<String, Metadata> stmap = listRegisteredActivities();
        Metadata result = null;

        // A registered activity wins. The groovy source is consulted only when the name is not
        // registered.
        if (stmap != null && stmap.containsKey(activityName)) {
            result = stmap.get(activityName);
        } else {
            result = GroovyExtensionActivityUtils.getMetadata(activityName);
        }
        // A missing activity is logged as a warning and null is returned, not an exception.
        if(result==null){
            logger.log(Level.WARNING, "METADATA_NOT_PROVIDED", activityName);//notify the problem if the activity is not available from any source
        }

        return result;
    }

	private static void processMetadata() {
        Map<String, Metadata> stmap = new HashMap<String, Metadata>();

        // Each child name under /config/activity/metadata is an activity name, and its entry must
        // be a map for the cast below.
        List<String> activityNames = GlobalContext.zlist("/config/activity/metadata", false);

        for (String activityName : activityNames) {
            String activityMetadataURI = "/config/activity/metadata/" + activityName;

            Map<String, Object> config = (Map<String, Object>) GlobalContext.zget(activityMetadataURI);
            // The Metadata constructor throws FlowException for a reserved or duplicate attribute
            // name. The map is then never stored, so the next call rebuilds it from the start.
            Metadata metadata = new Metadata(activityName, config);
            stmap.put(activityName, metadata);
        }

        GlobalContext.zput("/tmp/activity/metadataMap", stmap);
    }

    /**
     * This method is used to list all registered service, and load information on-demand,
     *  Registered service are stored under /app/assemble/services/{Service Name}.xml
     *
     * @return
     */
    public static Map<String, Metadata> listServices() {


        //list all service descriptions
        List<File> files = VDirectory.listFiles(APP_ASSEMBLE_SERVICIES, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only regular files whose names end in ".xml" count as service descriptions.
                return pathname.isFile() && pathname.getName().endsWith(".xml");
            }
        });

        Map<String, Metadata> result = new HashMap<String, Metadata>();

        for (File file : files) {
            String fileName = file.getName();
            // Removes the ".xml" suffix, so "weather.xml" becomes the service name "weather".
            String serviceName = fileName.substring(0, fileName.length() - ".xml".length());


            // Any failure is swallowed here, so a description that cannot be parsed is simply left
            // out of the map. The loader has already logged it.
            try {
                Metadata metadata = loadServiceFromFileWithCache(serviceName, file);
                if (metadata != null) {
                    result.put(serviceName, metadata);
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Service description is treated as a pureFile, it is stored in app/assemble/services/{ServiceName}.xml
     *
     * @param serviceName
     * @return
     * @throws FileNotFoundException
     */
    public static Metadata resolveService(String serviceName) throws FileNotFoundException {
        // When no file is returned, the loader below throws FileNotFoundException.
        File serviceFile = VDirectory.getVFile(APP_ASSEMBLE_SERVICIES + serviceName + ".xml");
        return loadServiceFromFileWithCache(serviceName, serviceFile);
    }

    private static Metadata loadServiceFromFileWithCache(String serviceName, File serviceFile) throws FileNotFoundException {
        Metadata result = null;
        String key = "/tmp/assemble/services/" + serviceName;
        if (serviceFile != null) {
            ServiceDescrtiptionCacheEntry cachedEntry = (ServiceDescrtiptionCacheEntry) GlobalContext.zget(key);
            // Parses again when nothing is cached yet or when the cached entry reports that the
            // file was updated; otherwise the cached Metadata is reused.
            if (cachedEntry == null || cachedEntry.isUpdated(serviceFile)) {
                try {
                    cachedEntry = new ServiceDescrtiptionCacheEntry(serviceFile, serviceName);
                    // The cache is only replaced after the new entry is built without error, so a
                    // failed parse leaves the previous entry in place.
                    GlobalContext.zput(key, cachedEntry);
                    result = cachedEntry.getMetadata();
                } catch (Exception ex) {
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "loadServiceFromFileWithCache", "SERVICE_DESCRIPTION_LOAD_FAILED", serviceFile.getAbsolutePath(), ex);
                    // A parse failure is logged with the file path, then rethrown as an unchecked
                    // exception that wraps the cause.
                    throw new RuntimeException("Could not parse the serivce descritpion file \"" + serviceFile.getAbsolutePath() + "\"", ex);
                }
            } else {
                result = cachedEntry.getMetadata();
            }
        } else {
            throw new FileNotFoundException("Could not find the serivce descritpion file for \"" + serviceName + "\" under app/assemble/services");
        }
        return result;
    }

}
