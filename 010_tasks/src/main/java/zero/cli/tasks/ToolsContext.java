/*
 * Gives typed access to a string-keyed HashMap that carries settings and per-artifact state
 * between tasks: each getter casts whatever is stored under its constant key, and each setter puts
 * the value under that key. Most getters return null when the key is absent. Four supply a
 * fallback instead: getNativeIncludeDirectories and getPaths create and store an empty collection
 * on first read, isIncluded answers false, and getForceExpand answers FALSE. getZeroHomeDir reads
 * through the stored Repository, so setRepository has to run before it.
 */
package zero.cli.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ivy.core.module.descriptor.Artifact;

import zero.cli.tasks.repo.management.ClasspathInfo;
import zero.cli.tasks.repo.management.Manager;

/**
 * Since this is a plain HashMap, code can also read or write these entries with raw get and put
 * under the key strings. A value of the wrong type stored that way fails only later, as a
 * ClassCastException in the matching typed getter.
 */
public class ToolsContext extends HashMap<String, Object>
{
	   /**
	    * Fixed serialization id for the Serializable HashMap. Changing it makes contexts
	    * serialized under the old id fail to deserialize.
	    */
	   private static final long serialVersionUID = 3520092565474168295L;

	   public static final String REPOSITORY = "zero.repository";
	   public static final String EXPORT_DIR = "zero.export.dir";
	   public static final String APP_NAME = "zero.app.name";
	   public static final String VERSION = "zero.version";
	   public static final String DIRS_TO_INCLUDE = "zero.dirs.to.include";
	   public static final String SRC_DIR_NAME = "zero.src.dir.name";
	   public static final String TEMPLATE_NAME = "zero.template.name";
	   public static final String TEMPLATE_DIR = "zero.template.dir";
	   public static final String CONFIG_DIR = "zero.config.dir";
	   public static final String CACHE_DIR = "zero.cache.dir";
	   public static final String LOCAL_REPOSITORY_DIR = "zero.local.repository.dir";
	   public static final String PRIVATE_REPOSITORY_DIR = "zero.private.repository.dir";
	   public static final String IVY_FILE = "zero.ivy.file";
	   public static final String RESOLVER_NAME = "zero.resolver.name";
	   public static final String PLUGINS_DIR = "zero.plugins.dir";
	   public static final String LIB_DIR = "zero.lib.dir";
	   public static final String STANDALONE = "zero.standalone";
	   public static final String MAVEN2 = "zero.maven2";
	   public static final String ZIP_TEMP_DIR = "zero.zip.temp.dir"; // tempory place for expanding zip files
	   /**
	    * The constant name and its key string differ, so code that uses the raw map must use
	    * "zero.install.dir" for this entry.
	    */
	   public static final String EXPAND_DIR = "zero.install.dir"; // where this module will be expanded to in the workspace
	   public static final String RESOLVED_DIR = "zero.resolved.dir"; // final resting place for resolved artifacts
	   public static final String ARTIFACT = "zero.artifact"; // the file representing this artifact on disk.
	   public static final String NATIVEINCLUDES = "zero.native.includes"; // a List<File> of directories containing native headers
	   public static final String IVY_ARTIFACT = "zero.ivy.artifact"; // the artifact information about the item being resolved
	   public static final String WRITE_CLASSPATH = "zero.write.classpath"; // whether or not to write the classpath file
	   public static final String MODULE_NAME = "zero.module.name";
	   public static final String ORGANIZATION = "zero.organization";
	   public static final String REVISION = "zero.revision";
	   public static final String PATHS = "zero.paths";
	   /**
	    * INCLUDED and MANAGER are private, so outside this class they are normally reached only
	    * through setIncluded/isIncluded and setManager/getManager.
	    */
	   private static final String INCLUDED = "zero.included";
	   private static final String MANAGER = "zero.manager";
	   public static final String FORCE_EXPAND = "zero.force.expand"; // defaults to false when not set
	   
	   public Repository getRepository()
	   {
		   // Returns null until setRepository has been called. The cast fails if something else
		   // was put under this key.
		   return (Repository)get(REPOSITORY);
	   }
	   
	   public void setRepository(Repository repository)
	   {
		   put(REPOSITORY, repository);
	   }
	   
	   public File getZeroHomeDir()
	   {
		   // Throws NullPointerException when no Repository is stored, because getRepository
		   // returns null in that case.
		   return getRepository().getZerohome();
	   }
	   
	   public File getExportDir()
	   {
		   return (File)get(EXPORT_DIR);
	   }
	   
	   public void setExportDir(File exportDir)
	   {
		   put(EXPORT_DIR, exportDir);
	   }
	   
	   public String getAppName()
	   {
		   return (String)get(APP_NAME);
	   }
	   
	   public void setAppName(String appName)
	   {
		   put(APP_NAME, appName);
	   }
	   
	   public String getSourceDirName()
	   {
		   return (String)get(SRC_DIR_NAME);
	   }
	   
	   public void setSourceDirName(String sourceDirName)
	   {
		   put(SRC_DIR_NAME, sourceDirName);
	   }
	   
	   public String getVersion()
	   {
		   return (String)get(VERSION);
	   }
	   
	   public void setVersion(String version)
	   {
		   put(VERSION, version);
	   }
	   
	   @SuppressWarnings("unchecked")
	   public List<String> getDirsToInclude()
	   {
		   // Unchecked cast: the element type is not verified here, so a list of other objects
		   // stored under this key only fails when an element is used as a String.
		   return (List<String>)get(DIRS_TO_INCLUDE);
	   }
	   
	   public void setDirsToInclude(List<String> dirsToInclude)
	   {
		   put(DIRS_TO_INCLUDE, dirsToInclude);
	   }
	   
	   public String getTemplateName()
	   {
		   return (String)get(TEMPLATE_NAME);
	   }
	   
	   public void setTemplateName(String templateName)
	   {
		   put(TEMPLATE_NAME, templateName);
	   }
	   
	   public File getTemplateDir()
	   {
		   return (File)get(TEMPLATE_DIR);
	   }
	   
	   public void setTemplateDir(File templateDir)
	   {
		   put(TEMPLATE_DIR, templateDir);
	   }
	   
	   public File getConfigDir()
	   {
		   return (File)get(CONFIG_DIR);
	   }
	   
	   public void setConfigDir(File configDir)
	   {
		   put(CONFIG_DIR, configDir);
	   }
	   
	   public File getCacheDir()
	   {
		   return (File)get(CACHE_DIR);
	   }
	   
	   public void setCacheDir(File cacheDir)
	   {
		   put(CACHE_DIR, cacheDir);
	   }
	   
	   public File getLocalRepositoryDir()
	   {
		   return (File)get(LOCAL_REPOSITORY_DIR);
	   }
	   
	   public void setLocalRespositoryDir(File localRepositoryDir)
	   {
		   put(LOCAL_REPOSITORY_DIR, localRepositoryDir);
	   }
	   
	   public File getPrivateRepositoryDir()
	   {
		   return (File)get(PRIVATE_REPOSITORY_DIR);
	   }
	   
	   public void setPrivateRespositoryDir(File privateRepositoryDir)
	   {
		   put(PRIVATE_REPOSITORY_DIR, privateRepositoryDir);
	   }
	   
	   public File getIvyFile()
	   {
		   return (File)get(IVY_FILE);
	   }
	   
	   public void setIvyFile(File ivyFile)
	   {
		   put(IVY_FILE, ivyFile);
	   }
	   
	   public String getResolverName()
	   {
		   return (String)get(RESOLVER_NAME);
	   }
	   
	   public void setResolverName(String resolverName)
	   {
		   put(RESOLVER_NAME, resolverName);
	   }
	   
	   public File getPluginsDir()
	   {
		   return (File)get(PLUGINS_DIR);
	   }
	   
	   public void setPluginsDir(File pluginsDir)
	   {
		   put(PLUGINS_DIR, pluginsDir);
	   }
	   
	   public File getLibDir()
	   {
		   return (File)get(LIB_DIR);
	   }
	   
	   public void setLibDir(File libDir)
	   {
		   put(LIB_DIR, libDir);
	   }
	   
	   public Boolean getStandalone()
	   {
		   // Unlike getForceExpand, this returns null when unset, so unboxing the result straight
		   // into a boolean throws NullPointerException.
		   return (Boolean)get(STANDALONE); 
	   }
	   
	   public void setStandalone(Boolean standalone)
	   {
		   put(STANDALONE, standalone);
	   }
	   
	   public Boolean getMaven2()
	   {
		   // Returns null when unset, the same as getStandalone, so callers must handle null
		   // before unboxing.
		   return (Boolean)get(MAVEN2); 
	   }
	   
	   public void setMaven2(Boolean maven2)
	   {
		   put(MAVEN2, maven2);
	   }

	   public File getZipTempDir()
	   {
		   return (File)get(ZIP_TEMP_DIR);
	   }
	   
	   public void setZipTempDir(File zipTempDir)
	   {
		   put(ZIP_TEMP_DIR, zipTempDir);
	   }
	   
	   public File getExpandDir()
	   {
		   return (File)get(EXPAND_DIR);
	   }
	   
	   public void setExpandDir(File expandDir)
	   {
		   put(EXPAND_DIR, expandDir);
	   }
	   
	   public File getArtifact()
	   {
		   return (File)get(ARTIFACT);
	   }
	   
	   public void setArtifact(File artifact)
	   {
		   put(ARTIFACT, artifact);
	   }

	   public Artifact getIvyArtifact()
	   {
		   return (Artifact)get(IVY_ARTIFACT);
	   }
	   
	   public void setIvyArtifact(Artifact artifact)
	   {
		   put(IVY_ARTIFACT, artifact);
	   }
	   
	   public File getResolvedDir()
	   {
		   return (File)get(RESOLVED_DIR);
	   }
	   
	   public void setResolvedDir(File resolvedDir)
	   {
		   put(RESOLVED_DIR, resolvedDir);
	   }
	   
	   /**
	    * Shares the instance lock with getNativeIncludeDirectories, so this put cannot interleave
	    * with that method's check-and-create step on the same context.
	    */
	   public synchronized void setNativeIncludeDirectories(List<File> directories)
	   {
		   put(NATIVEINCLUDES, directories);
	   }
	   
	   @SuppressWarnings("unchecked")
	   public synchronized List<File> getNativeIncludeDirectories()
	   {
		   // The empty list is stored before it is returned, so directories a caller adds to it
		   // are seen by every later reader of this context.
		   if (!containsKey(NATIVEINCLUDES))
			   setNativeIncludeDirectories(new ArrayList<File>());
		   
		   return (List<File>)get(NATIVEINCLUDES);
	   }
	   
	   public Boolean getWriteClasspath()
	   {
		   return (Boolean)get(WRITE_CLASSPATH);
	   }
	   
	   public void setWriteClasspath(Boolean write)
	   {
		   put(WRITE_CLASSPATH, write);
	   }
	   
	   public String getModuleName()
	   {
		   return (String)get(MODULE_NAME);
	   }
	   
	   public void setModuleName(String moduleName)
	   {
		   put(MODULE_NAME, moduleName);
	   }
	   
	   public String getOrganization()
	   {
		   return (String)get(ORGANIZATION);
	   }
	   
	   public void setOrganization(String organization)
	   {
		   put(ORGANIZATION, organization);
	   }
	   
	   public String getRevision()
	   {
		   return (String)get(REVISION);
	   }
	   
	   public void setRevision(String revision)
	   {
		   put(REVISION, revision);
	   }
	   
	   public void setPaths(Map<String, ClasspathInfo> paths)
	   {
		   put(PATHS, paths);
	   }
	   
	   @SuppressWarnings("unchecked")
	   public Map<String, ClasspathInfo> getPaths()
	   {
		   // Unchecked cast: a map with other value types stored under PATHS only fails when one
		   // of its values is used.
		   Map<String, ClasspathInfo> paths = (Map<String, ClasspathInfo>) get(PATHS);
		   
		   if (paths == null)
		   {
			   // Created lazily and stored through setPaths, so the caller's additions persist in
			   // the context. The initial capacity of 3 affects only sizing, not behaviour.
			   paths = new HashMap<String, ClasspathInfo>(3);
			   setPaths(paths);
		   }
		   
		   return paths;
	   }
	   
	   public void setIncluded(boolean included)
	   {
		   // The primitive argument is autoboxed to Boolean, which is the type isIncluded casts
		   // back to.
		   put(INCLUDED, included);
	   }
	   
	   public boolean isIncluded()
	   {
		   Boolean val = (Boolean)get(INCLUDED); 
		   
		   // A missing entry means setIncluded was never called. Returning false here avoids the
		   // NullPointerException that unboxing null would cause.
		   if (val == null)
		   {
			   return false;
		   }
		   
		   return val;  
	   }
	   
	   public Manager getManager()
	   {
		   // Returns null when no Manager has been set.
		   return (Manager) get(MANAGER);
	   }
	   
	   public void setManager(Manager manager)
	   {
		   put(MANAGER, manager);
	   }
	   
	   public Boolean getForceExpand()
	   {
		   Boolean result = (Boolean)get(FORCE_EXPAND);
		   
		   // Covers both an absent key and an explicit setForceExpand(null), so callers always get
		   // a non-null Boolean.
		   if (result == null)
		   {
			   result = Boolean.FALSE;
		   }
		   
		   return result;
	   }
	   
	   public void setForceExpand(Boolean force)
	   {
		   put(FORCE_EXPAND, force);
	   }
}
