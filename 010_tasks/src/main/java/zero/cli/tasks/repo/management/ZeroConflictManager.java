/*
 * Resolves Ivy conflicts between nodes of one module by choosing the newest candidate whose
 * resolved revision satisfies what every conflicting node requested. Fewer than two nodes are
 * returned unchanged, and any dynamic revision makes it return null so Ivy decides later. When no
 * candidate fits, it logs and throws ZeroConflictException with each node and its callers.
 * IvyNodeArtifactInfo adapts nodes so LatestRevisionStrategy can sort them. The version matcher
 * comes from the current IvyContext, so calls must happen while Ivy's settings are in that
 * context.
 */
package zero.cli.tasks.repo.management;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;
import org.apache.ivy.plugins.conflict.ConflictManager;
import org.apache.ivy.plugins.latest.ArtifactInfo;
import org.apache.ivy.plugins.latest.LatestRevisionStrategy;

import zero.cli.tasks.Messages;
import zero.core.logging.LogHelper;

/**
 * The <code>ZeroConflictManager</code> will do the following:
 *
 * <ol>
 *  <li>resolve conflict based on the version using the latest version that satisfies all requirements</li>
 *  <li>If no version satisfies all requirements, throw
 *      {@link ZeroConflictException}.</li>
 * </ol>
 */
public class ZeroConflictManager implements ConflictManager {

    private static final String CLASS_NAME = ZeroConflictManager.class.getCanonicalName();

    private static final Logger log = Logger.getLogger(CLASS_NAME);

    /**
     * The adapter gives the sort strategy each node's resolved revision and time, and getNode
     * recovers the node once sorting is done.
     */
    protected static final class IvyNodeArtifactInfo implements ArtifactInfo {
        private final IvyNode node;

        private IvyNodeArtifactInfo(IvyNode dep) {
            node = dep;
        }

        public long getLastModified() {
            return node.getLastModified();
        }

        public String getRevision() {
            return node.getResolvedId().getRevision();
        }

        public IvyNode getNode() {
            return node;
        }
    }

    /**
     * The elements of the raw collection are cast to IvyNode throughout, so anything else fails
     * with ClassCastException.
     */
    public Collection resolveConflicts(IvyNode parent, Collection conflicts) {
        if (conflicts.size() < 2) {
            return conflicts;
        }
        if (hasDynamic(conflicts)) {
            return null;
        }
        LatestRevisionStrategy lrs = new LatestRevisionStrategy();
        // The sorted list runs from oldest to latest, so walking it backwards tries the newest
        // revision first. Example: A asks [1.0,2.0[ and resolves 1.5, B asks 1.2 and resolves 1.2.
        // B rejects 1.5, but both accept 1.2, so B's node is returned.
        List<IvyNodeArtifactInfo> proposals = lrs.sort(toArtifactInfo(conflicts));
        IvyNode[] requirements = toIvyNodes(conflicts);
        for (int i = proposals.size() - 1; i >= 0; i--) {
            IvyNodeArtifactInfo p = proposals.get(i);
            boolean mismatch = false;
            for (IvyNode r : requirements) {
                // The requester's own id, which may hold a range, is matched against the
                // candidate's resolved id, and the first requirement that rejects it ends the
                // check for that candidate.
                if (!IvyContext.getContext().getSettings().getVersionMatcher().accept(r.getId(), p.getNode().getResolvedId())) {
                    mismatch = true;
                    break;
                }
            }
            if (!mismatch) {
                return Collections.singletonList(p.getNode());
            }
        }

        // throw a ZeroConflictException
        final StringBuilder msg = new StringBuilder(Messages.getString("ZeroResolveConflict"));
        msg.append(" ");
        for (Iterator iter = conflicts.iterator(); iter.hasNext();) {
            IvyNode next = (IvyNode)iter.next();
            msg.append(next.getId().getOrganisation());
            msg.append(':');
            msg.append(next.getId().getName());
            msg.append(':');
            msg.append(next.getId().getRevision());

            msg.append(" required by ");

            for (int i=0; i<next.getAllCallers().length; i++) {
                IvyNodeCallers.Caller c = next.getAllCallers()[i];
                msg.append(c.getModuleRevisionId().getOrganisation());
                msg.append(':');
                msg.append(c.getModuleRevisionId().getName());
                msg.append(':');
                msg.append(c.getModuleRevisionId().getRevision());

                if (i < next.getAllCallers().length - 1) {
                    msg.append(", ");
                }
            }

            if (iter.hasNext()) {
                msg.append("; ");
            }
        }

        LogHelper.log(log, Level.SEVERE, CLASS_NAME, "resolveConflicts", msg.toString());
        throw new ZeroConflictException(msg.toString());
    }

    /**
     * A node whose dynamic revision is not resolved yet is decided once it is loaded: null tells
     * Ivy that the conflict is still pending.
     */
    protected boolean hasDynamic(Collection conflicts) {
        // The resolved id is checked, so a node still holding a dynamic revision such as
        // "latest.integration" makes the whole conflict pending.
        for (IvyNode n : toIvyNodes(conflicts)) {
            if (IvyContext.getContext().getSettings().getVersionMatcher().isDynamic(n.getResolvedId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The array keeps the collection's iteration order.
     */
    protected IvyNode[] toIvyNodes(Collection conflicts) {
        final List<IvyNode> artifacts = new ArrayList<IvyNode>(conflicts.size());
        final Iterator<IvyNode> iter = conflicts.iterator();

        while (iter.hasNext()) {
            artifacts.add(iter.next());
        }

        return artifacts.toArray(new IvyNode[artifacts.size()]);
    }

    protected IvyNodeArtifactInfo[] toArtifactInfo(Collection conflicts) {
        final List<IvyNodeArtifactInfo> artifacts = new ArrayList<IvyNodeArtifactInfo>(conflicts.size());
        final Iterator<IvyNode> iter = conflicts.iterator();

        while (iter.hasNext()) {
            final IvyNode node = iter.next();
            artifacts.add(new IvyNodeArtifactInfo(node));
        }
        return artifacts.toArray(new IvyNodeArtifactInfo[artifacts.size()]);
    }

    /**
     * The runtime class name is used, so subclasses report their own name.
     */
    public String getName() {
        return this.getClass().getName();
    }

    public void handleAllBlacklistedRevisions(DependencyDescriptor dd, Collection foundBlacklisted) {
    }
}
