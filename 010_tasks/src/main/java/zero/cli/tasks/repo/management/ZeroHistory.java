/*
 * Records, compares and restores the dependency versions chosen by a resolve, kept as a properties
 * file named resolve.history in the shared directory of an application. writeHistoryFile builds
 * the current entries through getCurrentResolve and compares them with the stored file through
 * historyChanged. Only on a change does it copy the old file into the private directory and then
 * store the new one. revertHistoryFile copies that backup back and then rewrites the module group
 * through setModuleGroup. getResolveHistory gives each method the same file location, and
 * MAX_HISTORY sets how many numbered backups the rotation keeps.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * <code>ZeroHistory</code> maintains the resolve history.
 * The resolve history appears in <code>resolve.history</code> in the zero shared directory.
 * 
 */
public class ZeroHistory {

    /**
     * Number of numbered backups kept in the private directory; with 1, the rotations in
     * writeHistoryFile and revertHistoryFile touch only resolve.history.1.
     */
    private static int MAX_HISTORY = 1;

    /**
     * Property key under which the module group is stored next to the dependency entries;
     * getCurrentResolve, getModuleGroup and setModuleGroup all use it.
     */
    public static final String MODULE_GROUP = "modulegroup";
    /**
     * Global context key that receives the File of the backup made by writeHistoryFile.
     */
    public static final String HISTORY_GC_KEY = "/tmp/cli/history";

    private static final String CLASS_NAME = ZeroHistory.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * Stores the current resolve as the new history only when it differs from the stored one, so
     * an unchanged resolve leaves both the history file and its backup untouched. When no stored
     * file exists, the resolve counts as changed. An IOException while reading, copying or storing
     * is rethrown wrapped in a CliException.
     */
    public static void writeHistoryFile(ResolveReport report, Repository repository) throws CliException {
        File appDir = repository.getAppdir();
        File sharedDir = ToolsUtils.getZeroShared(appDir);
        ToolsUtils.mkdirs(sharedDir);
        File resolvedHistory = getResolveHistory(appDir);
        try {
            Properties currentResolve = getCurrentResolve(report, repository);
            boolean hasChanged = true;
            if (resolvedHistory.exists()) {
                Properties lastResolve = ToolsUtils.getProperties(resolvedHistory);
                // A module group found under /tmp/cli/switchedFrom replaces the stored one before
                // the comparison, so the check is made against that group rather than the group
                // last written to the file.
                String switchFromModuleGroup = (String) GlobalContext.zget("/tmp/cli/switchedFrom");
                if (switchFromModuleGroup != null) {
                    lastResolve.put(MODULE_GROUP, switchFromModuleGroup);
                }
                hasChanged = historyChanged(currentResolve, lastResolve);
            }
            if (hasChanged) {
                File privateDir = ToolsUtils.getZeroPrivate(appDir);
                // Rotates from the highest number down so each copy moves up before its source is
                // overwritten: with MAX_HISTORY of 3, .2 goes to .3, then .1 to .2, then the live
                // file to .1.
                for (int i = MAX_HISTORY; i > 0; i--) {
                    File src = ToolsUtils.createFile(privateDir, resolvedHistory.getName() + '.' + Integer.toString(i - 1));
                    String extension = '.' + Integer.toString(i);
                    // The lowest slot takes its copy from the live file in the shared directory,
                    // not from a .0 file in the private directory.
                    if (i == 1) {
                        src = resolvedHistory; // Current history file
                    }
                    if (src.exists()) {
                        File target = ToolsUtils.createFile(privateDir, resolvedHistory.getName() + extension);
                        ToolsUtils.copyFile(src, target);
                        if (i == 1) {
                            // Remember the backup of the previous history in the global context.
                            GlobalContext.zput(HISTORY_GC_KEY, target);
                        }
                    }
                }
                // Written only after the old content has been copied to the backup.
                ToolsUtils.storeProperties(currentResolve, resolvedHistory);
            }
        } catch (IOException ex) {
            throw new CliException(ex);
        }
    }

    /**
     * Get the current resolve history.
     * 
     * @throws CliException
     */
    public static Properties getCurrentResolve(ResolveReport report, Repository repository) throws CliException {
        String sourceMethod = "getCurrentResolve";
        Properties currentResolve = new Properties();
        if (repository == null) {
            String msg = Messages.getString("Zero.repositoryNotFound");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException(msg);
        }
        // The module group goes in first, then one entry per dependency, keyed by
        // organisation:name:requested revision and valued with the revision actually resolved.
        String currentModuleGroup = repository.getModuleGroup();
        currentResolve.put(MODULE_GROUP, currentModuleGroup);
        @SuppressWarnings("rawtypes")
        List dependencies = report.getDependencies();
        // Built from the report's own module id and passed with each node to
        // ToolsUtils.isSkipNode; nodes for which it returns true get no entry.
        Dependency rootDependency = new Dependency(report.getModuleDescriptor().getModuleRevisionId().toString());
        for (int i = 0; i < dependencies.size(); i++) {
            IvyNode node = (IvyNode) dependencies.get(i);
            if (ToolsUtils.isSkipNode(node, rootDependency)) {
                continue;
            }
            ModuleRevisionId id = node.getId();
            ModuleDescriptor md = node.getDescriptor();
            String actualRevision = md.getResolvedModuleRevisionId().getRevision();

            // Strip a "-project" suffix and anything after it from the resolved revision.
            int index = actualRevision.indexOf("-project");
            // For example 1.2.0-project and 1.2.0-project-x both become 1.2.0; a revision without
            // the suffix is kept whole.
            if (index != -1) {
                actualRevision = actualRevision.substring(0, index);
            }
            // Two nodes with the same organisation, name and requested revision share a key, so
            // the later one in the report's order overwrites the earlier.
            currentResolve.put(id.getOrganisation() + ":" + id.getName() + ":" + id.getRevision(), actualRevision);
        }
        return currentResolve;
    }

    /**
     * Revert repository history file
     * 
     * @throws IOException
     * @throws FileNotFoundException
     * @throws CliException
     */
    public static boolean revertHistoryFile(Repository repository) throws IOException, FileNotFoundException, CliException {
        String sourceMethod = "revertHistory";
        boolean reverted = false;
        if (repository == null) {
            String msg = Messages.getString("Zero.repositoryNotFound");
            LogHelper.log(log, Level.SEVERE, CLASS_NAME, sourceMethod, msg);
            throw new CliException(msg);
        }

        File appDir = repository.getAppdir();
        File privateDir = ToolsUtils.getZeroPrivate(appDir);
        File resolvedHistory = getResolveHistory(appDir);
        // When the live file is missing, nothing is restored and false is returned, even if
        // backups exist.
        if (resolvedHistory.exists()) {
            try {
                // Copies .1 back over the live file and, with more slots, .2 over .1 and so on,
                // deleting each source after its copy so the same backup is not restored a second
                // time.
                for (int i = 0; i < MAX_HISTORY; i++) {
                    File src = ToolsUtils.createFile(privateDir, resolvedHistory.getName() + '.' + Integer.toString(i + 1));
                    File target = ToolsUtils.createFile(privateDir, resolvedHistory.getName() + '.' + Integer.toString(i));
                    if (i == 0) {
                        target = resolvedHistory;
                    }
                    if (src.exists()) {
                        reverted = true;
                        ToolsUtils.copyFile(src, target);
                        if (!src.delete()) {
                            LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,Messages.getString(
                                    "Zero.deleteFailed", ToolsUtils.getPath(src)));
                        }
                    }
                }
            } catch (IOException ex) {}
            // The restored file carries the module group of the backup, so the repository's
            // current group is written back into it while the restored dependency versions stay.
            if (reverted) {
                String currentModuleGroup = repository.getModuleGroup();
                setModuleGroup(appDir, currentModuleGroup);
            }
        }
        return reverted;
    }

    /**
     * Single source of the history location, shared/resolve.history, used by every method here
     * that reads or writes the file.
     */
    public static File getResolveHistory(File apphome) {
        return new File(ToolsUtils.getZeroShared(apphome), "resolve.history");
    }

    /**
     * Get the module group from <code>resolve.history</code>
     * 
     * @param apphome Project apphome
     */
    public static String getModuleGroup(File apphome) {
        String sourceMethod = "getModuleGroup";
        String result = null;
        File history = getResolveHistory(apphome);
        // Returns null both when the file is absent and when it cannot be read; a read failure is
        // only logged at FINE.
        if (history != null && history.exists()) {
            try {
                result = ToolsUtils.getProperty(history, MODULE_GROUP);
            } catch (IOException ex) {
                String msg = "Could not get module group from {0}";
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, msg, new Object[] { ToolsUtils
                        .getPath(history) }, ex);
                result = null;
            }
        }
        return result;
    }

    /**
     * Set the current module group in <code>resolve.history</code>
     * 
     * @throws CliException
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static void setModuleGroup(File appDir, String moduleGroup) throws CliException, IOException, FileNotFoundException {
        File resolvedHistory = ZeroHistory.getResolveHistory(appDir);
        Properties props = ToolsUtils.getProperties(resolvedHistory);
        String oldModuleGroup = props.getProperty(MODULE_GROUP);
        // The file is written only when the stored group is missing or differs, so setting the
        // same group again leaves the file as it was.
        if (oldModuleGroup == null || !oldModuleGroup.equals(moduleGroup)) {
            props.setProperty(MODULE_GROUP, moduleGroup);
            // Parent directories are created for a file not yet on disk so the first store can
            // succeed.
            if (!resolvedHistory.exists()) {
                ToolsUtils.mkdirs(resolvedHistory.getParentFile());
            }
            ToolsUtils.storeProperties(props, resolvedHistory);
        }
    }

    /**
     * Reports a change when the key counts differ or when any key of the current resolve has
     * another value, or none, in the last one. For example {modulegroup=stable, a:b:1.+=1.0.2}
     * against {modulegroup=stable, a:b:1.+=1.0.1} gives true, identical entries give false, and
     * equal counts with one key renamed give true because the renamed key is absent from the last
     * set.
     */
    protected static boolean historyChanged(Properties currentResolve, Properties lastResolve) {
        boolean result = false;
        Set<?> currentSet = currentResolve.keySet();
        Set<?> lastSet = lastResolve.keySet();
        if (currentSet.size() == lastSet.size()) {
            for (Object keyObject : currentSet) {
                String key = keyObject.toString();
                if (!currentResolve.getProperty(key).equals(lastResolve.get(key))) {
                    result = true;
                }
            }
        } else {
            result = true;
        }
        return result;
    }
}
