/*
 * Narrows a URL resolver's candidate revisions to the one recorded for the requested module in a
 * resolve history file. It then passes the survivors to the parent class, which picks the result.
 * The file path is the Ivy settings variable zero.resolved.history.file.path. If it is unset or
 * the file is absent, nothing is filtered. Each filtered id is logged once per call, at INFO
 * level.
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
import org.apache.ivy.plugins.resolver.URLResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.plugins.resolver.util.ResourceMDParser;

import zero.cli.tasks.Messages;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

/**
 * URL resolver that filters out the candidate revisions which differ from the
 * revision recorded in the resolve history.
 */
public class ZeroUrlResolver extends URLResolver {
    private static final String CLASS_NAME = ZeroUrlResolver.class.getCanonicalName();
    private static final Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public ResolvedResource findResource(ResolvedResource[] candidates, ResourceMDParser rmdparser,
            ModuleRevisionId mrid, Date date) {
        String sourceMethod = "findResource";
        LatestStrategy strategy = getLatestStrategy();

        // The sorted list is walked from its end backwards, so the kept candidates reach the
        // parent in reverse of this order.
        List<?> sorted = strategy.sort(candidates);
        List<ResolvedResource> filtered = new ArrayList<>();

        IvySettings settings = IvyContext.getContext().getSettings();
        // An unset variable or a nonexistent path leaves checkHistory false, and then the loop
        // keeps every candidate.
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

        // Local to this call, so the same filtered id is logged again on the next call to
        // findResource.
        List<String> warned = new ArrayList<>();

        ListIterator<?> iter = sorted.listIterator(sorted.size());
        while (iter.hasPrevious()) {
            ResolvedResource rres = (ResolvedResource) iter.previous();

            ModuleRevisionId foundMrid = ModuleRevisionId.newInstance(mrid, rres.getRevision());

            // whether we add or not
            boolean add = true;

            if (checkHistory == true) {
                try {
                    // The history properties are read again for each candidate and looked up by
                    // the requested module's identity.
                    Properties props = ToolsUtils.getProperties(history);

                    // set id to search for in the props
                    Dependency artifact = new Dependency(mrid.getOrganisation()
                            + ":" + mrid.getName() + ":" + mrid.getRevision());

                    // found version
                    String filteredVersion = props.getProperty(artifact.toString());

                    // For example, if the history records 2.0 and the candidates are 1.9, 2.0 and
                    // 2.1, then 1.9 and 2.1 are dropped. A module with no entry (null) keeps all
                    // of its candidates.
                    if ((filteredVersion != null)
                            && (filteredVersion.equals(foundMrid.getRevision()) == false)) {
                        // the history records another version, so filter
                        // this one
                        String filteredId = foundMrid.toString();

                        if (warned.contains(filteredId) == false) {
                            warned.add(filteredId);
                            LogHelper.log(log, Level.INFO, CLASS_NAME, sourceMethod,
                                    Messages.getString("ZeroFileSystemResolver.foundVersionButFiltered",
                                            filteredId, filteredVersion));
                        }
                        add = false;
                    }
                } catch (IOException ex) {
                    // When the file cannot be read, add stays true and the candidate is kept.
                    String msg = Messages.getString("errorReadingHistory",
                            ToolsUtils.getPath(history));
                    LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod,
                            msg, ex);
                }
            }
            if (add == true) {
                filtered.add(rres);
            }
        }

        // If every candidate was filtered out, the parent gets an empty array, and what it returns
        // then is up to the parent.
        ResolvedResource rr = super.findResource(
                filtered.toArray(new ResolvedResource[filtered.size()]),
                rmdparser, mrid, date);

        return rr;
    }
}
