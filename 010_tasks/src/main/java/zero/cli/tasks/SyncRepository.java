package zero.cli.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.cli.tasks.commands.Search;
import zero.cli.tasks.concurrent.TimeOutException;
import zero.cli.tasks.repo.management.Dependency;
import zero.cli.tasks.repo.management.GetModules;

/**
 * Resolves module sets from the named resolvers and collects the org/name/revision strings of the
 * modules actually fetched, which getModules() then returns.
 */
public class SyncRepository {
	
	public static final String LATEST = "latest";
	public static final String NUM_OF_VERSIONS = "numOfVersions";
	public static final String REPORT_ONLY = "report";
	
	private List<String> modules = null;
	private Repository repository; 

	/**
	 * Constructor
	 */
	public SyncRepository(Repository repository)
	{
		this.repository = repository;
	}
	
	
	/**
	 * Get Dependencies for given list of dependencies
	 * @param dependencies dependencies
	 * @param syncResolverName the sync resolver name
	 * @param getResolverName the get resolver name
	 * @param options optional command parameters
	 * @throws ResolveException
	 * @throws CliException
	 * @throws TimeOutException 
	 */
	public void getDependencies(List<Dependency> dependencies, String syncResolverName, String getResolverName, Map<String, String> options) throws ResolveException, CliException, TimeOutException
	{
		 // This is an alias, not a copy. When the list is empty, the wildcard entry below is added
		 // to the caller's own list, so the list must be mutable.
		 List<Dependency> deps = dependencies;
		 
		 // set default values
		 
		 if (deps.isEmpty()){
			 // search all modules
			 Dependency dep = new Dependency();
			 dep.org = "*";
			 dep.name = "*";
			 dep.name = "*";
			 // The wildcard sets no revision, unlike updateDependencies, which searches "+".
			 deps.add(dep);
		 }
		 
		 //set modules
		 modules = new ArrayList<String>();

		 // When latest=true, it takes precedence and numOfVersions is ignored. When neither is
		 // given, null is passed to search.
		 Integer numOfVersions = null;
		 
		 // parse user options
		 if (options.get(LATEST)!= null)
			 if (options.get(LATEST).equalsIgnoreCase("true"))
				 numOfVersions = 1;
		 
		 if ((numOfVersions == null) && (options.get(NUM_OF_VERSIONS)!= null))
		 {	 
			 String num = options.get(NUM_OF_VERSIONS);
			 try
			 {
				 numOfVersions = Integer.parseInt(num);
			 }
			 
			 catch(NumberFormatException  ex)
			 {
				 throw new CliException(ex);
			 }
		 }
		
         // search for modules in syncResolverName
		 // find all deps
		 
		Search search = new Search();
		search.setRepository(repository);
		 List<Dependency> allDependencies = new ArrayList<Dependency>();
		 
		 for (Dependency dep:deps)
		 {
			 List<Dependency> results = search.search(dep, syncResolverName, numOfVersions);
			 allDependencies.addAll(results);
		 }
		 
		 // report only?
		 boolean reportOnly = false;  
		 
		 String report = options.get(REPORT_ONLY);
		 if (report != null)
		 {
			 reportOnly = Boolean.parseBoolean(report);
		 }
		 
		 // create a list of found deps
		 
		 List<String> foundDeps = new ArrayList<String>();
		 
		 for (Dependency all: allDependencies)
		 {
			 // Results are deduplicated by toString, so a module found by several patterns is
			 // requested only once.
			 String found = all.toString();
			 if (!foundDeps.contains(found))
				 foundDeps.add(found);
		 }
		 
		 // get all foundDeps
		 getModules(foundDeps, getResolverName, reportOnly);
		 
	}

	
	public void updateDependencies(String localResolverName, String syncResolverName, String getResolverName, Map<String, String> options) throws ResolveException, CliException, TimeOutException
	{
		 // This list is always empty when checked, so the wildcard org "*", name "*", revision "+"
		 // is always the only search pattern.
		 List<Dependency> deps = new ArrayList<Dependency>();
		 
		 if (deps.isEmpty()){
			 Dependency dep = new Dependency();
			 dep.org = "*";
			 dep.name = "*";
			 dep.revision = "+";
			 deps.add(dep);
		 }
		 
		 //set modules
		 modules = new ArrayList<String>();
		 
		 Integer numOfVersions = null;
		 
		 // parse user options
		 if (options.get(LATEST)!= null)
		 {
			 if (options.get(LATEST).equalsIgnoreCase("true"))
			 {
				 numOfVersions = 1;
			 }
		 }
		 
		 if ((numOfVersions == null) && (options.get(NUM_OF_VERSIONS)!= null))
		 {	 
			 String num = options.get(NUM_OF_VERSIONS);
			 
			 try
			 {
				 numOfVersions = Integer.parseInt(num);
			 }
			 
			 catch(NumberFormatException  ex)
			 {
				 throw new CliException(ex);
			 }
		 }
		 
		// find all dependencies in the local resolver
		Search search = new Search(); 
		search.setRepository(repository);
		List<Dependency> localModules = new ArrayList<Dependency>();
        for (Dependency dep:deps)
        {
        	 // Only the newest local version of each module is used as the basis for looking up
        	 // updates.
        	 List<Dependency> results = search.search(dep, localResolverName, 1);
        	 localModules.addAll(results);
        }
						
		// When nothing is installed locally, nothing is fetched, and getModules() stays an empty
		// list.
		if (!localModules.isEmpty())
		{
			// assign any updates
			
			List<Dependency> updateDependencies = new ArrayList<Dependency>();
			String revision;
			
			for (Dependency localModule: localModules )
			{
				 // The revision is always "+", so each local module is searched in the sync
				 // resolver at any version, limited only by numOfVersions.
				 revision = getDynamicRevision(localModule, deps);
				 
				 updateDependencies.add(new Dependency(localModule.org, localModule.name, revision));
			}
			
            // find all updates in the sync resolver
			List<Dependency> remoteModules = new ArrayList<Dependency>();
			
			for (Dependency dep: updateDependencies)
			{
				List<Dependency> results = search.search(dep, syncResolverName, numOfVersions);
				remoteModules.addAll(results);
			}
			
			boolean reportOnly = false;  
			 
			String report = options.get(REPORT_ONLY);
			 if (report != null)
			 {
				 reportOnly = Boolean.parseBoolean(report);
			 }
			 
			 // create a list of found deps
			 
			 List<String> foundDeps = new ArrayList<String>();
			 
			 for (Dependency all: remoteModules)
			 {
				 String found = all.toString();
				 if (!foundDeps.contains(found))
					 foundDeps.add(found);
			 }
			 
			 // get all foundDeps
			 getModules(foundDeps, getResolverName, reportOnly);
		}  
	}
	
	
	/**
	 * Get these modules from getResolver
	 * @param requestedDeps list of requested dependencies
	 * @param getResolverName the get Resolver
	 * @param reportOnly boolean indicating whether this is a report only
	 * @throws ResolveException
	 * @throws CliException 
	 * @throws TimeOutException 
	 */
	
	protected void getModules(List<String> requestedDeps, String getResolverName, boolean reportOnly) throws ResolveException, CliException, TimeOutException
	{
		// An empty request skips resolution entirely.
		if (requestedDeps.size() >0)
		{
			GetModules getModules = new GetModules(repository);
            getModules.setReportOnly(reportOnly);
            getModules.setResolver(getResolverName);
            getModules.setConflictManager("zero-non-strict-conflict-manager");
            try{
			    getModules.resolveDependencies(requestedDeps);
			 }
			 finally{
		         // This runs in a finally block, so modules that were resolved before a failure
		         // are still recorded while the exception propagates.
		         List<Dependency> resolvedModules = getModules.getRemoteModules();
			     // add to modules if resolved
			     for (Dependency resolvedModule: resolvedModules)
			     {
                    String resolved = resolvedModule.toString();
                    if (!this.modules.contains(resolved))
                    	this.modules.add(resolved);
                 }
			 }
		}
	}

	/**
	 * @return the list of modules
	 */
	public List<String> getModules() {
		return modules;
	}

	/**
	 * Set module  list
	 */
	protected void setModules(List<String> modules) {
		this.modules = modules;
	}


	

	/**
	 * 
	 * @param localModule
	 * @param deps
	 * @return the dynamic revision to search for
	 */
	protected String getDynamicRevision(Dependency localModule,    List<Dependency> deps) 
	{
		String revision = "+";
          
		return revision;
	}

		
	
	
}
