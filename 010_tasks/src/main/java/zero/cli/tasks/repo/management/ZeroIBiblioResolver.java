/*
 * Narrows an IBiblio resolver's candidate revisions to the one that an earlier resolve recorded
 * for the requested module, then lets the parent class pick among the survivors. The history file
 * path comes from the Ivy settings variable zero.resolved.history.file.path. If that variable is
 * unset or the file does not exist, every candidate passes through unchanged. Ids that have been
 * filtered are kept in a list in the Zero context, so each one is logged only once, across calls
 * as well as within one.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.latest.LatestStrategy;
import org.apache.ivy.plugins.resolver.IBiblioResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.plugins.resolver.util.ResourceMDParser;

import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * IBiblio resolver that filters out the candidate revisions which differ from
 * the revision recorded in the resolve history.
 */
public class ZeroIBiblioResolver extends IBiblioResolver {
    private static final String CLASS_NAME = ZeroIBiblioResolver.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public ResolvedResource findResource(ResolvedResource[] candidates, ResourceMDParser rmdparser,
            ModuleRevisionId mrid, Date date) {
        String sourceMethod = "findResource";
        LatestStrategy strategy = getLatestStrategy();

        // get the filtered list
        List<String> filteredResources = getFilteredResourcesList();

        // The strategy's sorted list is walked from its end backwards below, so the kept
        // candidates reach the parent in reverse of this order.
        List<?> sorted = strategy.sort(candidates);

        List<ResolvedResource> resolvedResources = new ArrayList<>();

        IvySettings settings = IvyContext.getContext().getSettings();
        // An unset variable or a missing file leaves checkHistory false, and then the loop keeps
        // every candidate.
        String resolveHistory = settings.getVariable("zero.resolved.history.file.path");

        boolean checkHistory = false;
        File history = null;

        // make sure the file exists
        if (resolveHistory != null) {
            history = new File(resolveHistory);
            if (history.exists() == true) {
                checkHistory = true;
                LogHelper.log(log, Level.FINE, CLASS_NAME, sourceMethod,
                        Messages.getString("ZeroFileSystemResolver.foundHistory", history.getPath()));
            }
        }

        ListIterator<?> iter = sorted.listIterator(sorted.size());
        while (iter.hasPrevious()) {
            ResolvedResource rres = (ResolvedResource) iter.previous();

            ModuleRevisionId foundMrid = ModuleRevisionId.newInstance(mrid, rres.getRevision());

            // whether we add or not
            boolean add = true;

            if (checkHistory == true) {
                try {
                    // The history file is read again for each candidate, as a properties map keyed
                    // by the requested module's identity.
                    Properties props = ToolsUtils.getProperties(history);

                    // set id to search for in the props
                    Dependency artifact = new Dependency(mrid.getOrganisation()
                            + ":" + mrid.getName() + ":" + mrid.getRevision());

                    // found version
                    String filteredVersion = props.getProperty(artifact.toString());

                    // Suppose the history maps this module to 1.0.2 and the candidates are 1.0.0,
                    // 1.0.2 and 1.1.0. Only 1.0.2 keeps add true. With no entry (null), every
                    // candidate is kept.
                    if ((filteredVersion != null)
                            && (filteredVersion.equals(foundMrid.getRevision()) == false)) {
                        // the history records another version, so filter
                        // this one
                        String filteredId = foundMrid.toString();

                        // log only the first time an id is filtered
                        if (filteredResources.contains(filteredId) == false) {
                            // adds to the filtered list
                            filteredResources.add(filteredId);
                            // The list comes from the shared context, so an id filtered in an
                            // earlier call is not logged again.
                            LogHelper.log(log, Level.FINER, CLASS_NAME,
                                    sourceMethod, Messages.getString("ZeroFileSystemResolver.foundVersionButFiltered",
                                            filteredId, filteredVersion));
                        }
                        add = false;
                    }
                } catch (IOException ex) {
                    // After a read failure add is still true, so the candidate is kept rather than
                    // dropped.
                    String msg = Messages.getString("errorReadingHistory",
                            ToolsUtils.getPath(history));
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                            msg, ex);
                }
            }
            if (add == true) {
                resolvedResources.add(rres);
            }
        }

        // If every candidate was filtered, the parent receives an empty array, and its handling of
        // that case decides the result.
        ResolvedResource rr = super.findResource(
                resolvedResources.toArray(new ResolvedResource[resolvedResources.size()]),
                rmdparser, mrid, date);

        return rr;
    }

    /**
     * Get the filtered resource list.
     * 
     * @return A list of resources
     */
    @SuppressWarnings("unchecked")
    protected List<String> getFilteredResourcesList() {
        List<String> result = null;

        // The value under this key is shared through the Zero context, so every call on this
        // resolver sees the same list.
        Object list = ZeroContext.getContext().get("zero.filtered.resources");

        // Only the container is checked. The cast does not check that the elements are Strings.
        if (list instanceof List<?>) {
            result = (List<String>) list;
        } else {
            result = null;
        }

        // A missing value, or one that is not a List, is replaced by a new empty list. That list
        // is stored back, so later calls add to the same instance.
        if (result == null) {
            result = new ArrayList<String>();
            ZeroContext.getContext().set("zero.filtered.resources", result);
        }

        return result;
    }
}
