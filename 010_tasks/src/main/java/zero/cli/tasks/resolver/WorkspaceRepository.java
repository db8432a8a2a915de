/*
 * Answers Ivy repository requests from the projects of the "zero.workspace" workspace rather than
 * from a remote store. list turns a query under workspace.root into an org filter and an optional
 * module filter, and findProjects builds one path per matching project, ending in that project's
 * Ivy revision. getResource wraps each source string in a ZeroResource kept in a per-source cache,
 * and get copies that resource's Ivy file to the destination while firing transfer events. put
 * always throws, so nothing can be uploaded.
 */
package zero.cli.tasks.resolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.plugins.repository.AbstractRepository;
import org.apache.ivy.plugins.repository.RepositoryCopyProgressListener;
import org.apache.ivy.plugins.repository.Resource;
import org.apache.ivy.plugins.repository.TransferEvent;
import org.apache.ivy.util.FileUtil;
import org.w3c.dom.Document;

import zero.cli.tasks.Messages;
import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.utils.IvyUtils;
import zero.core.logging.LogHelper;

public class WorkspaceRepository extends AbstractRepository {
	private static final String CLASS_NAME = WorkspaceRepository.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);
	
	/** A listener for transfer */
	private RepositoryCopyProgressListener _progress;
	
	/**
	 * Keyed by the exact source string and shared by getResource and get, so repeated requests for
	 * one source reuse the same ZeroResource; this class never removes entries.
	 */
	private Map<String, Resource> _resourcesCache;

	/**
	 * Prefix that list expects on its query and that findProjects puts at the start of every path
	 * it returns.
	 */
	public static final String WORKSPACE_ROOT = "workspace.root";

	public WorkspaceRepository() {
		super();
		_progress = new RepositoryCopyProgressListener(this);
		_resourcesCache = new HashMap<>();
	}
	
    /**
     * Returns a resource for artifact source
     */
    public Resource getResource(String source) throws IOException {
        // check cache
        Resource res = _resourcesCache.get(source);
        if (res == null) {
        	  // resource not in cache
        	  res = new ZeroResource(source);
        	  
        	  // add it to cache
        	  _resourcesCache.put(source, res);
        }
        return res;
    }

    /**
     * Downloads artifact at source location to destination file
     */
    public void get(String source, File destination) throws IOException {
        // getResource is called again just below; the cache makes both calls return the same
        // object, so the event and the copy refer to one resource.
        fireTransferInitiated(getResource(source), TransferEvent.REQUEST_GET);
        try {
			  Resource res = getResource(source);
			  if (res instanceof ZeroResource) {
				  ZeroResource zr = (ZeroResource)res;
				  
			      long totalLength = res.getContentLength();
			      // A length of zero or less leaves the listener's total at null, so the copy runs
			      // without a known size.
			      if (totalLength > 0) {
			      	_progress.setTotalLength(totalLength);
			      }
	
		        FileUtil.copy(zr.getIvy(), destination, _progress);
				  
			  }
        } catch (IOException ex) {
            fireTransferError(ex);
            throw ex;
        } catch (RuntimeException ex) {
            fireTransferError(ex);
            throw ex;
        } finally {
            // The listener is shared by every get call, so the total is cleared in finally to keep
            // one download's length from carrying into the next.
            _progress.setTotalLength(null);
        }
    }

    /**
     * Uploads artifact at source location to destination location. Unsupported.
     */
    public void put(File source, String destination, boolean overwrite) throws IOException {
        throw new UnsupportedOperationException(Messages.getString("ToolsResolver.putNotSupported"));
    }

    /**
     * List artifact listing at source location.
     * We accept query strings like this:
     * workspace.root/oid/*
     * workspace.root/oid/shell
     * where oid = org.id
     */
    public List<String> list(String parent) throws IOException {
    	  List<String> result = null;
    	  if (parent.startsWith(WORKSPACE_ROOT) && parent.length() > WORKSPACE_ROOT.length() + 1) {
	    	  String pattern = parent.substring(WORKSPACE_ROOT.length() + 1);
	    	  
	    	  String[] parts = pattern.split("/");
	    	  String org = null;
	    	  String module = null;
	    	  if (parts.length > 0) {
	    		  org = parts[0];
	    	  }
	    	  // A "*" or a missing second part leaves module null, which findProjects reads as any
	    	  // module of the org.
	    	  if (parts.length > 1 && !"*".equals(parts[1])) {
	    		  module = parts[1];
	    	  }
	    	  
	    	  result = findProjects(org, module);
	      }
    	  return result;
    }
    
    protected List<String> findProjects(String org, String module) {
        final String sourceMethod = "findProjects"; //$NON-NLS-1$;
    	List<String> result = new ArrayList<>();
    	ZeroWorkspace workspace = ZeroWorkspace.getWorkspace("zero.workspace");
    	if (workspace != null) {
    		List<ZeroProject> projects = workspace.getProjects();
    		for (ZeroProject project : projects) {
    			if (!project.isOpen()) {
    				continue;
    			}
    			
    			try {
	    			// Only open projects with the zero nature whose org equals the query match; a
	    			// null org matches nothing.
	    			if (project.hasZeroNature() && org != null && project.getOrg().equals(org)) {
	    				if (module == null) {
	    		    		  Document doc = IvyUtils.getDocument(project.getIvyFile());
	    		    		  String revision = IvyUtils.getRevision(doc);
	    					result.add(WORKSPACE_ROOT + "/" + org + "/*/" + revision);
	    				} else {
	    					if (project.getModule().equals(module)) {
	    			    		  Document doc = IvyUtils.getDocument(project.getIvyFile());
	    			    		  String revision = IvyUtils.getRevision(doc);
	    						result.add(WORKSPACE_ROOT + "/" + org + "/" + module + "/" + revision);
	    					}
	    				}
	    			}
    			} catch (Exception ex) {
    				String msg = Messages.getString("errorFindingModules");
    				LogHelper.log(log, Level.WARNING, CLASS_NAME, sourceMethod, msg, ex);
    			}
    		}
    	}
    	return result;
    }
    
}
