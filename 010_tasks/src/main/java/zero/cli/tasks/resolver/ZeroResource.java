/*
 * Represents an Ivy repository resource whose name encodes a workspace coordinate, which it looks
 * up lazily as an open workspace project. getProject splits the name into organisation, module and
 * revision and scans WorkspaceResolver's workspace for an open project with zero nature matching
 * all three. exists stores the match in a field, which getIvy reuses. Size and modification time
 * come from that project's ivy file, or are 0 when no file is found.
 */
package zero.cli.tasks.resolver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.ivy.plugins.repository.Resource;

import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.repo.management.Dependency;

public class ZeroResource implements Resource{
	
	private String name;
	/**
	 * Assigned only by exists; a clone starts without it and looks the project up again.
	 */
	private ZeroProject project;
	
	public ZeroResource(String name){
		this.name = name;
	}
	
	@Override
	public Resource clone(String cloneName) {
		return new ZeroResource(cloneName);
	}
	@Override
	public boolean exists() {
		boolean result = false;
		// Overwrites any earlier value, including with null when the lookup now fails.
		project = getProject();
		if( project != null ){
			result = true;
		}
		return result;
	}
	@Override
	public long getContentLength() {
		long length = 0;
		File ivy = getIvy();
		if( ivy != null ) {
			length = ivy.length();
		}
		
		return length;
	}
	@Override
	public long getLastModified() {
		long last = 0;
		File ivy = getIvy();
		if( ivy != null ) {
			last = ivy.lastModified();
		}
		
		return last;
	}
	@Override
	public String getName() {
		return name;
	}
	@Override
	public boolean isLocal() {
		return true;
	}
	@Override
	public InputStream openStream() throws IOException {
		return null;
	}
	
	public File getIvy() {
		File ivy = null;
		if( project != null ) {
			ivy = project.getIvyFile();
		}
		else {
			ZeroProject p = getProject();
			if( p != null ){
				ivy = p.getIvyFile();
			}
		}
		
		return ivy;
	}
	
	protected Dependency getDependency() {
		Dependency dep = null;
	
		// Skips the root plus one separator character. For example, the root followed by
		// "/acme/core/1.0" gives org "acme", module "core" and revision "1.0". Missing segments
		// stay null, so a name without a revision never matches a project.
		if( name != null && name.startsWith(WorkspaceRepository.WORKSPACE_ROOT) && 
			name.length() > WorkspaceRepository.WORKSPACE_ROOT.length() + 1) {
			String pattern = name.substring(WorkspaceRepository.WORKSPACE_ROOT.length() + 1); 
			
			String[] parts = pattern.split("/");
			String org = null;
			String module = null;
			String revision = null;
			if( parts.length>0 ) { org = parts[0]; }
			if( parts.length>1 ) { module = parts[1]; }
			if( parts.length>2 ) { revision = parts[2]; }
			
			dep = new Dependency();
			dep.org = org;
			dep.name = module;
			dep.revision = revision;
		}
		
		return dep;
	}
	
	protected ZeroProject getProject() {
		ZeroProject _project = null;
		
		try {
			Dependency dependency = getDependency();
	    	if( dependency != null ) {
				List<ZeroProject> projects = WorkspaceResolver.getZeroWorkspace().getProjects();
		    	for(ZeroProject p : projects ) {
		    		if( !p.isOpen() ) { continue; }
		    		// All three coordinates must match exactly; exceptions, for example from a
		    		// project with a null organisation, are printed and give null.
		    		if( p.hasZeroNature() && 	
		    		    p.getOrg().equals(dependency.org) && 	
		    			p.getModule().equals(dependency.name) &&
		    			p.getRevision().equals(dependency.revision)) {
		    			_project = p;
		    			break;
		    		}
		    	} // end for
	    	} // end if
		}
		catch( Exception ex ) {
			ex.printStackTrace();
		}
		
		return _project;
	}	

}
