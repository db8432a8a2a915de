/*
 * Filters the revisions found for a module against the resolve history whose path comes from the
 * Ivy variable zero.resolved.history.file.path. getResolvedResources sorts the candidates with the
 * given LatestStrategy, walks them from the end of the sorted list, and keeps only those whose
 * revision matches the one the history records for the requested module. A module without a
 * recorded entry keeps all candidates, and with no variable or no file nothing is filtered.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.latest.LatestStrategy;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;

import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * <code>ZeroResolverWithHistory</code> allows the resolver to choose artifacts according to the history file
 * configured in the Ivy settings.
 * 
 */
public class ZeroResolverWithHistory {

    private static final String CLASS_NAME = ZeroResolverWithHistory.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    public static List<ResolvedResource> getResolvedResources(ResolvedResource[] rress, LatestStrategy strategy, ModuleRevisionId mrid) {
        String sourceMethod = "getResolvedResources";
        List<ResolvedResource> resolvedResources = new ArrayList<ResolvedResource>();
        List<?> sorted = strategy.sort(rress);
        IvySettings settings = IvyContext.getContext().getSettings();
        // An absent variable or a missing file leaves checkHistory false, so every candidate
        // passes through.
        String resolveHistory = settings.getVariable("zero.resolved.history.file.path");
        boolean checkHistory = false;
        File history = null;
        if (resolveHistory != null) {
            history = new File(resolveHistory);
            if (history.exists()) {
                checkHistory = true;
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod, Messages.getString(
                        "ZeroFileSystemResolver.foundHistory", history.getPath()));
            }
        }
        // Walking backwards puts the latest revision first in the result, since
        // LatestStrategy.sort orders from oldest to latest.
        ListIterator<?> iter = sorted.listIterator(sorted.size());
        while (iter.hasPrevious()) {
            ResolvedResource rres = (ResolvedResource) iter.previous();
            ModuleRevisionId foundMrid = ModuleRevisionId.newInstance(mrid, rres.getRevision());
            boolean add = true;
            if (checkHistory) {
                try {
                    // The history file is read again for every candidate rather than once per
                    // call.
                    Properties props = ToolsUtils.getProperties(history);
                    // Skip revisions that differ from the one recorded in the history for the requested module.
                    Dependency artifact = new Dependency(mrid.getOrganisation() + ':' + mrid.getName() + ':'
                            + mrid.getRevision());
                    String filteredVersion = props.getProperty(artifact.toString());
                    // For example, with 1.0.2 recorded and candidates 1.0.1, 1.0.2 and 1.0.3, only
                    // 1.0.2 is kept and the other two are reported as filtered at WARNING.
                    if (filteredVersion != null && !filteredVersion.equals(foundMrid.getRevision())) {
                        Dependency dep = new Dependency(foundMrid.toString());
                        String message = Messages.getString("ZeroFileSystemResolver.foundVersionButFiltered", dep.toString(), filteredVersion);
                        Report.reportFilteredModule(Level.WARNING, message);
                        add = false;
                    }
                } catch (IOException ex) {
                    // A read failure is logged and the candidate is still kept, since add stays
                    // true.
                    String msg = Messages.getString("errorReadingHistory", ToolsUtils.getPath(history));
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
                }
            }
            if (add) {
                resolvedResources.add(rres);
            }
        }
        return resolvedResources;
    }
}
