/*
 * Resolves Ivy dependencies against projects open in a workspace, so nothing is fetched from a
 * remote repository. getDependency has two paths. If the settings variable
 * zero.project.check.version is "true", it uses the inherited repository lookup, which goes
 * through WorkspaceRepository and parse. Otherwise it scans workspace projects directly by
 * organisation and module name. Either way, a project's ivy file is parsed and turned by
 * getResolvedModuleRevision into a new descriptor whose one artifact has type "project", with the
 * configurations and dependencies carried over. download marks every artifact as not downloaded.
 * The workspace used is a static one shared with ZeroResource, unless another is registered under
 * "zero.workspace".
 */
package zero.cli.tasks.resolver;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.descriptor.Configuration;
import org.apache.ivy.core.module.descriptor.DefaultDependencyDescriptor;
import org.apache.ivy.core.module.descriptor.DefaultModuleDescriptor;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ExcludeRule;
import org.apache.ivy.core.module.descriptor.IncludeRule;
import org.apache.ivy.core.module.descriptor.MDArtifact;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ArtifactDownloadReport;
import org.apache.ivy.core.report.DownloadReport;
import org.apache.ivy.core.report.DownloadStatus;
import org.apache.ivy.core.report.MetadataArtifactDownloadReport;
import org.apache.ivy.core.resolve.DownloadOptions;
import org.apache.ivy.core.resolve.ResolveData;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.plugins.parser.ModuleDescriptorParser;
import org.apache.ivy.plugins.parser.ModuleDescriptorParserRegistry;
import org.apache.ivy.plugins.repository.Resource;
import org.apache.ivy.plugins.resolver.AbstractResolver;
import org.apache.ivy.plugins.resolver.RepositoryResolver;
import org.apache.ivy.plugins.resolver.util.ResolvedResource;
import org.apache.ivy.util.Message;

import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIWorkspace;

public class WorkspaceResolver extends RepositoryResolver {

    /**
     * Fallback workspace shared by every instance and by ZeroResource; setZeroWorkspace replaces
     * it, but getZeroWorkspace only uses it when no workspace is registered.
     */
    private static ZeroWorkspace zeroWorkspace = new CLIWorkspace();

    public WorkspaceResolver() {
        setRepository(new WorkspaceRepository());
    }

    /**
     * Type and extension of the artifact getResolvedModuleRevision creates; download recognises
     * workspace artifacts by this type.
     */
    public static final String PROJECT_TYPE = "project";

    @Override
    public DownloadReport download(Artifact[] artifacts, DownloadOptions options) {
        DownloadReport dr = new DownloadReport();        

        for (int i = 0; i < artifacts.length; i++) {
            ArtifactDownloadReport adr = new ArtifactDownloadReport(artifacts[i]);
            dr.addArtifactReport(adr);
            // Both branches report the artifact as not downloaded, since no file is fetched; only
            // project artifacts also get a size of 0.
            if (artifacts[i].getType().equals(PROJECT_TYPE)) {
                Message.verbose("\t[WORKSPACE   ] " + artifacts[i]);
                adr.setDownloadStatus(DownloadStatus.NO);
                adr.setSize(0);
            } else {
                Message.verbose("\t[Workspace resolver - skipping non-project artifact] " + artifacts[i]);
                adr.setDownloadStatus(DownloadStatus.NO);
            }
        }

        return dr;
    }

    @Override
    public ResolvedModuleRevision getDependency(DependencyDescriptor dd, ResolveData data) throws ParseException {
        AbstractResolver resolver = this;
        ResolvedModuleRevision rmr = null;
        // Only the exact string "true" selects the versioned lookup; any other value, or no
        // variable at all, uses the name-only scan.
        String checkVersion = resolver.getSettings().getVariable("zero.project.check.version");
        if (checkVersion != null && checkVersion.equals("true")) {
            rmr = super.getDependency(dd, data);
            if (rmr != null) {
                // The descriptor found by the inherited lookup is still rewritten so that its
                // artifact becomes a project artifact; when nothing is found, null passes through.
                rmr = getResolvedModuleRevision(rmr.getDescriptor(), rmr.getId().getName(), dd);
            }
        } else {
            rmr = getDependencyNoVersionCheck(resolver, dd, data);
        }
        
        return rmr;
    }
    
    @Override
    public void publish(Artifact artifact, File src, boolean overwrite) throws IOException {
        // Publishing is refused, so Ivy can never write into the workspace through this resolver.
        throw new UnsupportedOperationException(Messages.getString("ToolsResolver.publishNotSupported"));
    }

    /** The metadata report of a workspace module: nothing is downloaded, and reports need a status. */
    private static MetadataArtifactDownloadReport metadataReport(ModuleDescriptor md) {
        MetadataArtifactDownloadReport report = new MetadataArtifactDownloadReport(md.getMetadataArtifact());
        report.setDownloadStatus(DownloadStatus.NO);
        return report;
    }

    public static ZeroWorkspace getZeroWorkspace() {
        // Checked on every call, so a registered workspace always wins over the value given to
        // setZeroWorkspace.
        ZeroWorkspace registered = ZeroWorkspace.getWorkspace("zero.workspace");
        return registered != null ? registered : zeroWorkspace;
    }

    public static void setZeroWorkspace(ZeroWorkspace zeroWorkspace) {
        WorkspaceResolver.zeroWorkspace = zeroWorkspace;
    }

    @Override
    public ResolvedModuleRevision parse(ResolvedResource ivyRef, DependencyDescriptor dd,
                                        ResolveData data) throws ParseException {
        ResolvedModuleRevision rmr = null;

        // Returns null, after a warning, when no parser matches the resource or reading the ivy
        // file fails. It also returns null without a warning when the resource is not a
        // ZeroResource or has no project or ivy file.
        ModuleDescriptorParser parser = ModuleDescriptorParserRegistry.getInstance().getParser(ivyRef.getResource());
        if (parser == null) {
            Message.warn(Messages.getString("ToolsResolver.noModuleDescriptor", new Object[]{ivyRef.getResource()}));
        }
        else {
            Resource resource = ivyRef.getResource();
            if (resource instanceof ZeroResource) {
                // resource backed by a workspace project
                ZeroProject project = ((ZeroResource) resource).getProject();
                if (project != null) {
                    File ivyFile = project.getIvyFile();
                    if (ivyFile != null) {
                        try {
                            URL ivyUrl = ivyFile.toURL();
                            // The descriptor is read from the project's ivy file URL, not from the
                            // resource's stream; the resource is passed only alongside it.
                            ModuleDescriptor md = parser.parseDescriptor(data.getSettings(), ivyUrl, ivyRef.getResource(), doValidate(data));
                            // Unlike the getDependency paths, the parsed descriptor is returned as
                            // it is, with this resolver acting both as resolver and as artifact
                            // resolver.
                            rmr = new ResolvedModuleRevision(this, this, md, metadataReport(md));
                        }
                        catch (IOException ex) {
                            Message.warn(Messages.getString("ToolsResolver.ioProblemWithIvy", new Object[]{ivyRef.getResource(), ex.getMessage()}));
                        }
                    }
                }
            }
        }

        return rmr;
    }

    /**
     * The first open project with zero nature wins if its module and organisation match the
     * requested ModuleId and its parsed descriptor has that same ModuleId. The requested revision
     * is ignored. For example, a request for a/b rev 1.0 matches an open project a/b at 2.0. A
     * failure on one project is printed and the scan goes on; any other failure yields null.
     */
    private ResolvedModuleRevision getDependencyNoVersionCheck(AbstractResolver resolver, DependencyDescriptor dd,
                                                               ResolveData data) {
        try {
            ModuleId mid = dd.getDependencyId();

            List<ZeroProject> projects = getZeroWorkspace().getProjects();
            for (ZeroProject project : projects) {
                if( !project.isOpen() ) { continue; }
                try {
                    if (project.hasZeroNature() && project.getModule().equals(mid.getName()) &&
                        project.getOrg().equals(mid.getOrganisation())) {
                        ModuleDescriptor md = findModuleDescriptor(project);
                        // Guards against the project's own metadata disagreeing with the ModuleId
                        // written in its ivy file.
                        if (md != null && mid.equals(md.getModuleRevisionId().getModuleId())) {
                            return getResolvedModuleRevision(md, project.getModule(), dd);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a release-status descriptor with the default flag set and this call's time as
     * last-modified. It has one artifact, named after the module with type and extension
     * "project", placed in each configuration of the project's descriptor. A null descriptor gives
     * null.
     */
    private ResolvedModuleRevision getResolvedModuleRevision(ModuleDescriptor md, String module, DependencyDescriptor dd) {
        ResolvedModuleRevision rmr = null;

        if (md != null) {
            // The revision comes from what was requested, adjusted by generateLocalId, not simply
            // from the project's own revision.
            ModuleRevisionId localId = generateLocalId(dd.getDependencyRevisionId(), md.getModuleRevisionId().getRevision());
            DefaultModuleDescriptor workspaceMd = new DefaultModuleDescriptor(localId, "release", null, true);
            Artifact af = new MDArtifact(workspaceMd, module, PROJECT_TYPE, PROJECT_TYPE);
            workspaceMd.setLastModified(System.currentTimeMillis());
            String[] allConfs = md.getConfigurationsNames();
            // A descriptor without configurations would leave the artifact unreachable, so a
            // "default" configuration is created to hold it.
            if (allConfs.length == 0) {
                // handle module with no configuration
                workspaceMd.addConfiguration(new Configuration("default")); //$NON-NLS-1$
                workspaceMd.addArtifact("default", af); //$NON-NLS-1$
            }
            else {
                for (int k = 0; k < allConfs.length; k++) {
                    workspaceMd.addConfiguration(new Configuration(allConfs[k]));
                    workspaceMd.addArtifact(allConfs[k], af);
                }
            }

            // copy the dependencies of the project's module descriptor
            for (DependencyDescriptor mdd : md.getDependencies()) {
                // The force, changing and transitive flags are copied as they are; the
                // configuration mapping is rebuilt one module configuration at a time.
                DefaultDependencyDescriptor newDD = new DefaultDependencyDescriptor(workspaceMd,
                        mdd.getDependencyRevisionId(), mdd.isForce(), mdd.isChanging(),
                        mdd.isTransitive());
                for (String moduleConf : mdd.getModuleConfigurations()) {
                    for (String depConf : mdd.getDependencyConfigurations(moduleConf)) {
                        newDD.addDependencyConfiguration(moduleConf, depConf);
                    }
                    // carry over the exclude and include rules
                    ExcludeRule[] excludeRules = mdd.getAllExcludeRules();
                    for (ExcludeRule excludeRule : excludeRules) {
                        newDD.addExcludeRule(moduleConf, excludeRule);
                    }
                    
                    IncludeRule[] includeRules = mdd.getAllIncludeRules();
                    for (IncludeRule includeRule : includeRules) {
                        newDD.addIncludeRule(moduleConf, includeRule);
                    }
                }
                workspaceMd.addDependency(newDD);
            }
            // The metadata report marks the descriptor as not downloaded.
            rmr = new ResolvedModuleRevision(this, this, workspaceMd, metadataReport(workspaceMd));
        }
        
        return rmr;
    }

    /**
     * Keeps the other parts of the requested id and replaces only a dynamic revision. For example,
     * with a project at 1.0, "latest.integration" becomes "1.0-project". Both "1.+" and
     * "[1.0,2.0)" become "1.0-project." followed by the current time in yyyyMMddHHmm form. A fixed
     * request such as "0.9" stays "0.9", even though the project is at 1.0.
     */
    private ModuleRevisionId generateLocalId(ModuleRevisionId requestedId, String actualRevision) {

        String rev = requestedId.getRevision();
        if (rev.startsWith("latest.")) {
            rev = actualRevision+"-project";
        }
        else if (rev.endsWith("+")) {
            rev = actualRevision + "-project." + new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
        }
        else if (isRange(rev)) {
            rev = actualRevision + "-project." + new SimpleDateFormat("yyyyMMddHHmm").format(new Date());            
        }

        return ModuleRevisionId.newInstance(requestedId, rev);
    }

    private boolean isRange(String rev) {
        boolean result = false;

        // Only the first character is checked, so "[1.0,2.0]", "]1.0,2.0]" and "(,2.0]" all count
        // as ranges.
        if( rev.startsWith("[") || rev.startsWith("]") || rev.startsWith("(") ) {
            result = true;
        }

        return result;    	
    }

    /**
     * Parses with the settings of the current IvyContext, without validation. Any failure,
     * including a project with no ivy file, becomes a ParseException at offset 0 that names the
     * project's organisation and module.
     */
    private ModuleDescriptor findModuleDescriptor(ZeroProject project) throws ParseException {
        try {
            File ivyFile = project.getIvyFile();
            URL ivyURL = ivyFile.toURL();
            IvyContext context = IvyContext.getContext();
            ModuleDescriptor md = ModuleDescriptorParserRegistry.getInstance()
                    .parseDescriptor(context.getSettings(), ivyURL, false);
            return md;
        }
        catch (Exception e) {
            throw new ParseException(Messages.getString("ToolsResolver.errorParsingIvy", project.getOrg(),
                    project.getModule()), 0);
        }
    }

}
