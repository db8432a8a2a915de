package zero.cli.tasks.repo.management;

import java.util.Date;
import java.util.List;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.plugins.resolver.FileSystemResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.plugins.resolver.util.ResourceMDParser;

/**
 * File system resolver of the local repositories (userhome, private) that leaves out the revisions
 * which differ from the revision recorded in the resolve history.
 */
public class ZeroFileSystemResolver extends FileSystemResolver {

    @Override
    public ResolvedResource findResource(ResolvedResource[] rress, ResourceMDParser rmdparser,
            ModuleRevisionId mrid, Date date) {
        // The history filter runs first, so the parent chooses by its matcher and dates only among
        // the revisions the history keeps.
        List<ResolvedResource> filtered = ZeroResolverWithHistory.getResolvedResources(rress, getLatestStrategy(), mrid);
        return super.findResource(filtered.toArray(new ResolvedResource[filtered.size()]), rmdparser, mrid, date);
    }
}
