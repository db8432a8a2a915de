/*
 * Collects two lists from an Ivy resolve report at construction: unresolved module IDs and modules
 * whose artifacts failed to download. Each becomes a Dependency of organisation, name and
 * revision.
 */
package zero.cli.tasks;

import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;

import zero.cli.tasks.repo.management.Dependency;

/**
 * Thrown when an Ivy resolve leaves dependencies unresolved. It is not a CliException, so callers
 * can catch both separately.
 */
public class ResolveException extends Exception {
	private static final long serialVersionUID = -2318907755108163720L;

	private List<Dependency> missingDependencies = new ArrayList<Dependency>();
	private List<Dependency> failedDownloads = new ArrayList<Dependency>();

	/**
	 * No message reaches the superclass; getMessage builds it on each call instead.
	 */
	public ResolveException(ResolveReport report) {
		for (IvyNode node : report.getUnresolvedDependencies()) {
			missingDependencies.add(toDependency(node.getId()));
		}
		for (ArtifactDownloadReport adr : report.getFailedArtifactsReports()) {
			// A module with several failed artifacts is added once per artifact report.
			failedDownloads.add(toDependency(adr.getArtifact().getModuleRevisionId()));
		}
	}

	private static Dependency toDependency(ModuleRevisionId mrid) {
		return new Dependency(mrid.getOrganisation(), mrid.getName(), mrid.getRevision());
	}

	@Override
	public String getMessage() {
		// Only the missing dependencies appear in the message; failed downloads are reachable only
		// through getFailedDownloads.
		return Messages.getString(Messages.Zero_RESOLVE_FAILED, missingDependencies.toString());
	}

	public List<Dependency> getMissingDependencies() {
		return missingDependencies;
	}

	public List<Dependency> getFailedDownloads() {
		return failedDownloads;
	}
}
