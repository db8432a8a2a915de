/*
 * Resolves an Ivy revision conflict by testing the sorted candidates, from latest to oldest,
 * against every conflicting requirement through the settings' version matcher, and returns the
 * first one that all of them accept. When none fits, it falls back to the latest revision and logs
 * a warning, so a fixed conflict still yields a single node.
 */
package zero.cli.tasks.repo.management;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.plugins.latest.LatestRevisionStrategy;
import org.apache.ivy.plugins.version.VersionMatcher;

import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

/**
 * Like {@link ZeroConflictManager}, it takes the latest revision that satisfies all requirements;
 * when none does, it takes the latest revision and logs a warning instead of throwing.
 */
public class ZeroNonStrictConflictManager extends ZeroConflictManager {

    private static final String CLASS_NAME = ZeroNonStrictConflictManager.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    @Override
    public Collection resolveConflicts(IvyNode parent, Collection conflicts) {
        // Zero or one node means there is nothing to choose between.
        if (conflicts.size() < 2) {
            return conflicts;
        }
        // With a dynamic requirement present, it returns null without choosing.
        if (hasDynamic(conflicts)) {
            return null;
        }
        List<IvyNodeArtifactInfo> proposals = new LatestRevisionStrategy().sort(toArtifactInfo(conflicts));
        IvyNode[] requirements = toIvyNodes(conflicts);
        VersionMatcher matcher = IvyContext.getContext().getSettings().getVersionMatcher();
        // The sort puts the latest revision last, so the loop walks downward: with 1.0, 1.5 and
        // 2.0, 2.0 is tested first, and 1.5 wins if it is the newest revision every requirement
        // accepts.
        for (int i = proposals.size() - 1; i >= 0; i--) {
            IvyNode candidate = proposals.get(i).getNode();
            boolean mismatch = false;
            for (IvyNode r : requirements) {
                if (!matcher.accept(r.getId(), candidate.getResolvedId())) {
                    mismatch = true;
                    break;
                }
            }
            if (!mismatch) {
                return Collections.singletonList(candidate);
            }
        }
        IvyNode latest = proposals.get(proposals.size() - 1).getNode();
        LogHelper.log(log, Level.WARNING, CLASS_NAME, "resolveConflicts",
                Messages.getString("ZeroNonStrictConflictManager.usingLatest",
                        latest.getId().getOrganisation() + ":" + latest.getId().getName(),
                        latest.getId().getRevision()));
        return Collections.singletonList(latest);
    }
}
