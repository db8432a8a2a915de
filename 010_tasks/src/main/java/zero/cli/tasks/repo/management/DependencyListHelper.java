/*
 * Scans a local repository laid out as organisation directories holding artifact directories,
 * looking for ivy-<revision>.xml files. Each file becomes a Dependency whose revision is cut down
 * to the precision of a VersionFilterType. The Dependency is kept only if it passes the include
 * and exclude lists. Results are gathered in a TreeSet, so they come back in the Dependency
 * natural order. Two helpers map filter types to and from the indexes 0 to 3.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.io.FileFilter;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import zero.cli.tasks.CliException;
import zero.cli.tasks.Repository;

public class DependencyListHelper {

	public static Dependency[] getArtifactsFromLocal(Dependency[] includes, Dependency[] excludes, VersionFilterType versionFilter, File zeroHome, File appdir) throws CliException {
		File repository = Repository.getLocalRepository(zeroHome, appdir);
		return getArtifactsFromLocalRepo(includes, excludes, versionFilter, repository);
	}
	
	public static Dependency[] getArtifactsFromLocalRepo(Dependency[] includes, Dependency[] excludes, VersionFilterType versionFilter, File repository) {
		TreeSet<Dependency> set = new TreeSet<Dependency>();
		// listFiles gives null when the path is not a readable directory, and the method then
		// returns an empty array.
		File[] children = repository.listFiles();
		if(children != null) {
			for(File c : children) {
				if(c.isDirectory()) {
					File[] grandchildren = c.listFiles();
					if(grandchildren == null)
						continue;
					for(File g : grandchildren) {
						if(g.isDirectory()) {
							// Ivy files are read from an optional "ivys" subdirectory as well as
							// from the artifact directory itself.
							File ivysDir = new File(g, "ivys");
							if(ivysDir.exists())
								addVersions(c.getName(), g.getName(), ivysDir, set, includes, excludes, versionFilter);
							addVersions(c.getName(), g.getName(), g, set, includes, excludes, versionFilter);
						}
					}
				}
			}
		}
		Dependency[] deps = new Dependency[set.size()];
		return set.toArray(deps);
	}

	public static void addVersions(String org, String artifact,  File versionsDir, Set<Dependency> depSet, Dependency[] includes, Dependency[] excludes, VersionFilterType versionFilter) {
		File[] versions = versionsDir.listFiles(new FileFilter() {
			public boolean accept(File f) { 
				if(f.getName().startsWith("ivy-") && f.getName().endsWith(".xml"))
					return true;
				else
					return false; 
			} 
		});
		// A null listing means versionsDir could not be read, so nothing is added.
		if(versions == null)
			return;
		for(File v : versions) {
			Dependency d = new Dependency();
			d.org = org;
			d.name = artifact;
			d.revision = getVersionFromIvyFilename(v.getName());
			// Only the file name is examined, so the type cannot be known here.
			d.type = Dependency.dType.unknown;
			addVersion(d, depSet, includes, excludes, versionFilter);
		}
	}

	// adds the dependency to the set if it passes the includes and excludes lists
	public static void addVersion(Dependency toAdd, Set<Dependency> depSet, Dependency[] includes, Dependency[] excludes, VersionFilterType versionFilter) {
		toAdd.revision = convertVersion(toAdd.revision, versionFilter);
		boolean include = true;
		// A null includes list lets every entry through; matching on either list compares only org
		// and name and ignores revision.
		if(includes != null) { // if there is an includes list, filter out list of all but ones specified
			include = false;
			for(Dependency i : includes) {
				if(i.org.equals(toAdd.org) && i.name.equals(toAdd.name)) {
					include = true;
					break;
				}
			}
		}
		boolean exclude = false;
		// Excludes are checked only for included entries, so an entry named in both lists is
		// dropped.
		if(include && excludes != null) { // if I'm still including, then check against excludes list
			for(Dependency e : excludes) {
				if(e.org.equals(toAdd.org) && e.name.equals(toAdd.name)) {
					exclude = true;
					break;
				}
			}
		}
		if(include && !exclude)
			depSet.add(toAdd);
	}

	public static String getVersionFromIvyFilename(String filename) {
		// Strips the four-character "ivy-" prefix and everything from the first ".xml", so
		// "ivy-1.2.3.xml" gives "1.2.3".
		return filename.substring(4, filename.indexOf(".xml"));
	}

	public static VersionFilterType getVersionFilterType(int index) {
		VersionFilterType versionFilter;
		// Index 3 and any other value, negatives included, select major.
		switch(index) {
			case 0 : versionFilter = VersionFilterType.build; break;
			case 1 : versionFilter = VersionFilterType.fix; break;
			case 2 : versionFilter = VersionFilterType.minor; break;
			case 3 : 
			default : versionFilter = VersionFilterType.major; break;
		}
		return versionFilter;
	}

	/**
	 * Truncates a version to the precision of the given filter type,
	 * appending '+' when it was shortened.
	 * @param version
	 * @param type
	 * @return the converted version
	 */
	public static String convertVersion(String version, VersionFilterType type) {
		// StringTokenizer skips empty tokens between repeated dots. For example, under minor
		// "2.1.4" has 3 tokens, which is more than 2, so it becomes "2.1+", while under major "2"
		// has one token and stays unchanged. The build type leaves every version as it is.
		StringTokenizer versionTokenizer = new StringTokenizer(version, ".");
		String convertedVersion = version;
		if(type.equals(VersionFilterType.fix)) {
			// for 1.x.x.x, show 1.x.x+
			if(versionTokenizer.countTokens() > 3) {
				convertedVersion = versionTokenizer.nextToken() + ".";
				convertedVersion += versionTokenizer.nextToken() + ".";
				convertedVersion += versionTokenizer.nextToken() + "+";
			}
		}
		else if(type.equals(VersionFilterType.minor)) {
			// for 1.x.x.x or 1.x.x, show 1.x+
			if(versionTokenizer.countTokens() > 2) {
				convertedVersion = versionTokenizer.nextToken() + ".";
				convertedVersion += versionTokenizer.nextToken() + "+";
			}
		}
		else if(type.equals(VersionFilterType.major)) {
			// for 1.x or 1.x.x, show 1+
			if(versionTokenizer.countTokens() > 1) {
				convertedVersion = versionTokenizer.nextToken() + "+";
			}
		}
		return convertedVersion;
	}

	/**
	 * This is the inverse of getVersionFilterType, and any type other than build, fix or minor
	 * maps to 3.
	 */
	public static int getIndex(VersionFilterType filter) {
		if(filter.equals(VersionFilterType.build))
			return 0;
		else
			if(filter.equals(VersionFilterType.fix))
				return 1;
			else
				if(filter.equals(VersionFilterType.minor))
					return 2;
				else
					return 3; // major
	}
}
