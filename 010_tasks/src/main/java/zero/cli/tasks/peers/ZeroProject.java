package zero.cli.tasks.peers;

import java.io.File;

/**
 * Represents a Zero project
 *
 */
public interface ZeroProject {

    /**
     * Shared name constants; the shown code does not use them itself.
     */
    public static final String COMPILE = "compile";
    public static final String RESOLVE = "resolve";

    /**
     * Get the root directory of this project
     * 
     * @return root directory
     */
    public File getRootDir();

    /**
     * Returns true if the project has a 'ZERO nature'. Generally this means
     * that there is an ivy.xml file in the config directory of the project root.
     * 
     * @return True if the package has the zero nature
     */
    public boolean hasZeroNature();

    /**
     * @return returns the package's ivy file
     */
    public File getIvyFile();
    
    /**
     * Returns a Folder presented by the given name.
     * 
     * @param name
     * @return the folder with the given name
     */
    public File getFolder(String name);

    /**
     * Whether or not this project is open. On a Zero level
     * - 'open' means is there for active development
     * 
     * @return whether or not this project is open
     */
    public boolean isOpen();

    
    /**
     * Identity values read from the project's ivy file; the setters overwrite them in memory only.
     */
    public String getOrg();
    public void setOrg(String org);
    public String getRevision();
    public void setRevision(String ver);
    public String getModule();
    public void setModule(String module);
    /**
     * The getter is spelled getModulegroup while the setter is setModuleGroup; implementations
     * must match both names exactly.
     */
    public String getModulegroup();
    public void setModuleGroup(String moduleGroup);
    
}
