/*
 * Walks the dependency nodes of an Ivy resolve report, finds each artifact's file, and passes it
 * through one shared ToolsContext to a chain of ToolCallable extensions. Afterwards it writes the
 * resolved info when the resolve had no errors, and returns the resolved jars. init registers
 * three default callables, and for every artifact they run in list order, each reading the context
 * fields set for that artifact. checkIncludedPath, addRootCaller and getCallers climb the caller
 * graph to decide whether a node's artifacts count as included. retrieve is synchronized, so
 * concurrent calls on one instance run one after another.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.cache.ArtifactOrigin;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.plugins.resolver.DependencyResolver;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Messages;
import zero.cli.tasks.Repository;
import zero.cli.tasks.ToolCallable;
import zero.cli.tasks.ToolsContext;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.logging.LogHelper;

public class Retriever 
{

	/**
	 * Supplies the app, home, local, private and expanded directories; retrieve refuses to run
	 * while it is null.
	 */
	private Repository repository;
	
	/**
	 * When false, a clean resolve writes no resolved info; a resolve with errors still deletes any
	 * old file.
	 */
	private boolean writeResolvedProperties = true;
	
	/**
	 * When true, the application's own classpath entry is added to the context before resolved
	 * info is written.
	 */
	private boolean includeRootProject = true;
	
	/**
	 * Callables run in list order for every retrieved artifact.
	 */
	private List<ToolCallable> extensions = new ArrayList<ToolCallable>();

	private static final String CLASS_NAME = Retriever.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	
	public Retriever(Repository repository) 
	{
		init(repository);
	}
	
	public void init(Repository repository) 
	{
		this.repository = repository;
		
		// Default order is project, then zero, then lib callables; calling init again appends a
		// second set.
		extensions.add(new ProjectArtifactCallable());
		extensions.add(new ZeroArtifactCallable());
		extensions.add(new LibArtifactCallable());
	}

	/**
	 * Deletes the resolved folder, passes every resolved artifact to the
	 * extensions and writes the resolved info
	 * @param ivy Ivy instance to perform retrieve
	 * @param report resolve report
	 * @param manager manager used to locate the artifacts
	 * @return list of resolved jars
	 * @throws IOException
	 * @throws CliException 
	 */
	public synchronized List<File> retrieve(Ivy ivy, ResolveReport report, Manager manager) throws IOException, CliException 
	{
            String sourceMethod= "retrieve";

            // Checked first, so nothing is deleted when there is no repository.
            if (repository == null) 
            {
                String msg = Messages.getString("Zero.repositoryNotFound");
                LogHelper.log(log,Level.SEVERE,CLASS_NAME,sourceMethod,msg);

		throw (new CliException(msg));
            }
		
            // Delete the resolved dir if it exists
            File appDir = repository.getAppdir();
            // The resolved directory is wiped at the start of each retrieve, so the callables
            // rebuild its content from scratch.
            File resolvedDir = ToolsUtils.createFile(appDir, "resolved");
            if (resolvedDir.exists()) 
            {
                ToolsUtils.deleteDir(resolvedDir);
            }   
		
            File zeroHome = repository.getZerohome();

            // One context serves all artifacts: per-artifact fields are overwritten on each pass,
            // while the collected paths accumulate across the whole run.
            ToolsContext context = new ToolsContext();
            context.setRepository(repository);
            context.setResolvedDir(resolvedDir);
        
            File localRepository = repository.getLocalRepository();
            context.setLocalRespositoryDir(localRepository);
            // The app name, taken from the root module id, later also keys the root project's
            // ClasspathInfo in the paths map.
            context.setAppName(report.getModuleDescriptor().getModuleRevisionId().getName());
            
            context.setPrivateRespositoryDir(repository.getPrivateRepository());

            File nativeDir = ToolsUtils.getNativeDir(zeroHome, appDir);
            if (nativeDir.exists()) 
            {
                context.getNativeIncludeDirectories().add(nativeDir);
            }   
		
            // The root module is handed to isSkipNode together with each node to decide which
            // nodes are skipped.
            Dependency rootDependency = new Dependency(report.getModuleDescriptor().getModuleRevisionId().toString());
            List<IvyNode> dependencies = report.getDependencies();
            for (int i=0; i<dependencies.size(); ++i) 
            {
                IvyNode ivyNode = dependencies.get(i);
                if (ToolsUtils.isSkipNode(ivyNode, rootDependency)) 
                {
                    continue;
                }
                
                boolean includeArtifacts = true;
                // make sure that if this is a reactor build, only take the jars from the
                // project that is trying to retrieve artifacts
                includeArtifacts = checkIncludedPath(ivyNode);

                // The resolver name stays empty when the node has no module revision, has no
                // resolver, or the lookup throws; a failure is logged only at FINER.
                String resolver = "";
                try 
                {
                    ResolvedModuleRevision rmr = ivyNode.getModuleRevision();
                    if (rmr != null) 
                    {
                        DependencyResolver dep = ivyNode.getModuleRevision().getResolver();
                        if (dep != null) 
                        {
                            resolver = dep.getName();
                        }						
                    }
                } 
                catch (Exception ex) 
                {
                	LogHelper.log(log,Level.FINER,CLASS_NAME,sourceMethod,"Could not get the resolver name for dependency {0}",new Object[] {ivyNode.toString()});
                }
                
                for (Artifact artifact : ivyNode.getAllArtifacts()) 
                {
                    // The expand dir changes only for the private and userhome resolvers; for any
                    // other resolver it keeps the value set for an earlier artifact, if any.
                    if ("private".equals(resolver)) 
                    {
                        context.setExpandDir(repository.getPrivateExpanded());
                    } 
                    else if ("userhome".equals(resolver)) 
                    {
                    	context.setExpandDir(repository.getExpandedDirectory());
                    }
				
                    
                    ArtifactOrigin origin = manager.getSavedArtifactOrigin(artifact);
                    String location = null;
                    File archive = null;
			// A local origin points straight at the file; otherwise the cached file is used, and
			// if it is not on disk the manager is asked for the artifact's path.
			if (origin!=null && origin.isLocal()) 
                        {
                            location = origin.getLocation();
                            archive = new File(location);
                        }
                        else 
                        {
                            archive = manager.getArchiveFileInCache(artifact);
                            if (!archive.exists()) 
                            {
                                archive = manager.getArtifactPath(artifact, ivy,repository);
                            }
                        }
                    

                    // Coordinates come from the artifact's own module revision id, not from the
                    // node.
                    ModuleRevisionId mrid = artifact.getModuleRevisionId();
                    context.setOrganization(mrid.getOrganisation());
                    context.setModuleName(mrid.getName());
                    context.setRevision(mrid.getRevision());
                    context.setArtifact(archive);
                    context.setIncluded(includeArtifacts);
                    context.setManager(manager);
                    context.setIvyArtifact(artifact);
                    
                    for (Iterator<?> copyIter=extensions.iterator(); copyIter.hasNext();) 
                    {
                        ToolCallable callable = (ToolCallable) copyIter.next();
                        callable.invoke(context);
                    }
                }
            }
		
            // With errors, any old resolved properties file is deleted so stale data is not left
            // behind; a failed delete only logs a warning.
            if (report.hasError()) 
            {
		//delete the existing resolved.properties if any
            
                File resolvedInfo = ToolsUtils.getZeroResolvedProperty(appDir);
                if (resolvedInfo.exists() && !resolvedInfo.delete()) 
                {
                    LogHelper.log(log,Level.WARNING,CLASS_NAME,sourceMethod,Messages.getString("Zero.deleteFailed",ToolsUtils.getPath(resolvedInfo)));	
        	} 
            }
            else if (writeResolvedProperties) 
            {
		if (includeRootProject) 
                { 
                    //reuse the classpath info already collected for the application, if any
                    ClasspathInfo info = (ClasspathInfo) context.getPaths().get(context.getAppName());
                    // Reuses a ClasspathInfo that a callable already stored under the app name;
                    // otherwise it creates a new project-type entry for the app directory.
                    if(info==null)
                    {
                        info = new ClasspathInfo(appDir,false,ClasspathInfo.Type.project);
                    }
                    
                    ProjectArtifactCallable.addCliClasspathInfo(info,appDir);
                    context.getPaths().put(context.getAppName(), info);
                }

		//only write resolved if resolved without errors
		try 
                {
                    ToolsUtils.writeResolvedInfo(report, context,appDir);
		} 
                catch (IOException ex) 
                {
                    LogHelper.log(log,Level.SEVERE,CLASS_NAME,sourceMethod,Messages.getString("Resolver.errorWritingResolvedProperties"),ex);
                    // Write failures are logged and rethrown as CliException, which ends retrieve
                    // before the jar list is built.
                    throw (new CliException(ex));
                }
            }
		
            // The jar list is read from disk whether or not the resolve had errors.
            List<File> files = ToolsUtils.getResolvedJars(appDir, zeroHome);

            return (files);
	}
        
	public List<ToolCallable> getExtensions() 
        {
            return (extensions);
	}
    
	public void addExtensions(ToolCallable extension) 
        {
            // Recreates the list if setExtensions left it null.
            if (extensions == null ) 
            {
                extensions = new ArrayList<ToolCallable>();
            }
            extensions.add(extension);
	}
    
	public void setExtensions(List<ToolCallable> extensions) 
	{
            // Replaces the whole list, including the three default callables.
            this.extensions = extensions;
	}

	public boolean isWriteResolvedProperties() 
	{
            return (writeResolvedProperties);
	}

	public void setWriteResolvedProperties(boolean writeResolvedProperties) 
	{
            this.writeResolvedProperties = writeResolvedProperties;
	}





    // Artifacts are only included when no other project node is among the root callers
    protected boolean checkIncludedPath(IvyNode ivyNode) 
    {
        // Example: a node reached only from project P gets callers [P]; because P is a project
        // node other than the node itself, its artifacts are excluded. A node with no callers is
        // its own root caller, so a project node with no callers keeps its artifacts.
        boolean includeArtifacts = true;
        List<IvyNode> callers = new ArrayList<IvyNode>();
        addRootCaller(callers, ivyNode);
        for (IvyNode caller : callers) 
        {
            if (isAProjectNode(caller)) 
            {
                if (!ivyNode.equals(caller)) 
                {
                    includeArtifacts = false;
                    break;
                }
            }
        }
        
        return (includeArtifacts);
    }
    
    // Look thru the artifacts list to see if the node comes from a project build
    protected boolean isAProjectNode(IvyNode node) 
    {
        boolean isAProject = false;
		
        // A node counts as a project when any of its artifacts has the type "project".
        for (Artifact curPathArtifact : node.getAllArtifacts()) 
        {
            if (curPathArtifact.getType().equals("project")) 
            {
                isAProject = true;
                break;
            }
        }
		
        return (isAProject);
    }
	
    protected void addRootCaller(List<IvyNode> callers, IvyNode ivyNode) 
    {
        // Climbs callers recursively. A project caller is recorded and not climbed past, a node
        // with no callers is recorded as a root, and a caller identical to the node itself is
        // skipped so the method does not recurse on the same node.
        List<IvyNode> nodes = getCallers(ivyNode);
        if (nodes.size() > 0) 
        {
            for (IvyNode node : nodes) 
            {
                if (isAProjectNode(node)) 
                {
                    callers.add(node);
                    continue;
                }
                                
                if (!ToolsUtils.isSameIvyNode(node, ivyNode)) {
                    addRootCaller(callers, node);
                }
            }
        } 
        else 
        {
            callers.add(ivyNode);
        }
    }
	
    protected List<IvyNode> getCallers(IvyNode node) 
    {
        List<IvyNode> callers = new ArrayList<IvyNode>();
        
        // Caller ids are mapped to nodes of the same resolve; ids with no matching node are
        // dropped.
        IvyNodeCallers.Caller[] allCallers = node.getAllCallers();
        for (IvyNodeCallers.Caller caller : allCallers) 
        {
            IvyNode parent = node.findNode(caller.getModuleRevisionId());
            if (parent != null) 
            {
                callers.add(parent);
            }
	}
        
        return (callers);
    }
    
	public boolean isIncludeRootProject() 
	{
		return (includeRootProject);
	}

	public void setIncludeRootProject(boolean includeRootProject) 
	{
            this.includeRootProject = includeRootProject;
	}
}
