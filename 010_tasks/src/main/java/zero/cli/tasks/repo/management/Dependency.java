/*
 * Holds one module's coordinates (org, name and revision) and turns Ivy resolve nodes into a tree
 * whose links point from a module to the modules that depend on it. An instance comes from an
 * org#name;rev or org:name:rev string, from explicit parts, or from an IvyNode, whose callers are
 * converted into Dependency objects recursively. Sorting uses org plus name and then a
 * numeric-aware revision order. Equality also accepts revisions that differ only by a -project
 * suffix.
 */
package zero.cli.tasks.repo.management;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;

/**
 * dependency to convert an Ivy resolve into a tree
 * 
 */
public class Dependency implements Comparable<Dependency>
{

    /**
     * The IvyNode constructor only ever sets project, and only on callers.
     */
    public enum dType
    {
        unknown, missing, project, repo
    }

    public String name = "";

    public String org = "";

    public String revision = "";

    public dType type = dType.unknown;

    private IvyNode root;

    /**
     * Holds the modules that depend on this one. The list is created lazily by addCaller and
     * getCallers, so getCallers never returns null.
     */
    private List<Dependency> callers;

    public File fileInRepo;

    public String ivyType;

    public Dependency()
    {}

    public Dependency(String dependency)
    {
        setDependency(dependency);
    }

    public Dependency(String org, String name, String revision)
    {
        this.org = org;
        this.name = name;
        this.revision = revision;
    }

    /**
     * Builds the module from the node's revision id and records a Dependency for each module that
     * calls it. The node's own type stays unknown.
     */
    public Dependency(IvyNode node)
    {

        ModuleRevisionId mrid = node.getId();

        setName(mrid.getName());
        setOrg(mrid.getOrganisation());
        setRevision(mrid.getRevision());
        setRoot(node.getRoot());

        IvyNodeCallers.Caller callers[] = node.getAllCallers();

        for (IvyNodeCallers.Caller caller : callers)
        {

            Dependency _caller = new Dependency();

            // When the caller can be found from this node, it is converted recursively and brings
            // its own callers along; otherwise an empty Dependency is used. Either way, the
            // coordinates are then taken from the caller's id.
            IvyNode callerNode = node.findNode(caller.getModuleRevisionId());
            if (callerNode != null)
            {
                _caller = new Dependency(callerNode);
            }

            ModuleRevisionId callerMrid = caller.getModuleRevisionId();

            _caller.setName(callerMrid.getName());
            _caller.setOrg(callerMrid.getOrganisation());
            _caller.setRevision(callerMrid.getRevision());

            // A caller whose descriptor contains any artifact of type project is marked as
            // project; every other caller keeps unknown.
            Artifact artifacts[] = caller.getModuleDescriptor().getAllArtifacts();
            for (Artifact artifact : artifacts)
            {
                if (artifact.getType().equals("project"))
                {
                    _caller.setType(dType.project);
                    break;
                }

            }

            addCaller(_caller);

        }

    }

    /**
     * Ordering is by the concatenation of org and name, then by the parts of the revision split at
     * dots and dashes. A longer part ranks higher, so "10" comes after "9". When all shared parts
     * match, the revision with more parts ranks higher, so 1.0.1 comes after 1.0.
     */
    public int compareTo(Dependency d)
    {
        int result = -1;

        result = (org + name).compareTo(d.org + d.name);

        if (result == 0)
        {

            String revParts1[] = revision.split("[.-]");
            String revParts2[] = d.revision.split("[.-]");

            int i = 0;
            while (i < revParts1.length && i < revParts2.length && result == 0)
            {

                // Parts of equal length compare as text, which for digit strings matches numeric
                // order. A longer part decides the result at once: 1.0.9 against 1.0.10 stops at
                // the third part with -1, and later parts are never looked at.
                if (revParts1[i].length() == revParts2[i].length())
                {

                    result = revParts1[i].compareTo(revParts2[i]);
                }
                else if (revParts1[i].length() > revParts2[i].length())
                {
                    return 1;
                }
                else
                {
                    return -1;
                }

                i++;

            }

            if (result == 0)
            {
                result = revParts1.length - revParts2.length;
            }

        }

        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null)
        {

            // Any object whose toString gives the same org:name:rev text counts as equal, so a
            // Dependency with a, b and 1 equals the String "a:b:1".
            result = this.toString().equals(o.toString());

            if (o instanceof Dependency && !result)
            {

                Dependency d = (Dependency) o;
                // Falls back to the normalized keys, so a:b:1.0-project equals a:b:1.0.
                result = normalized().equals(d.normalized());

            }

        }
        return result;

    }

    /**
     * Parses either org#name;revision or org:name:revision. For example, zero#zero.core;1.0 gives
     * org zero, name zero.core and revision 1.0, while zero.core alone gives an empty org and
     * revision. The argument must not be null.
     */
    public void setDependency(String dependency)
    {

        if (!dependency.contains(":"))
        {

            String t = dependency;

            int index = t.indexOf('#');
            if (index != -1)
            {
                org = t.substring(0, index);
                t = t.substring(index + 1);
            }
            else
            {
                org = "";
            }

            index = t.indexOf(';');

            if (index != -1)
            {

                name = t.substring(0, index);

                if (t.length() > index + 1)
                {
                    revision = t.substring(index + 1);
                }
                else
                {
                    revision = "";
                }
            }
            else
            {
                revision = "";
                name = t;
            }

        }
        else
        {

            // In the colon form, missing parts keep their current values instead of being cleared,
            // and parts after the third are ignored; a:b leaves the revision as it was.
            String parts[] = dependency.split(":");
            org = parts[0];
            if (parts.length > 1)
            {
                name = parts[1];

            }
            if (parts.length > 2)
            {
                revision = parts[2];
            }

        }
    }

    @Override
    public String toString()
    {

        return org + ':' + name + ':' + revision;
    }

    /**
     * Get the normalized dependency key: org, name and revision, where a revision like 1.0.21-project is normalized
     * to 1.0.21. Other revisions stay as they are.
     * 
     * @return the normalized key.
     */
    public String normalized()
    {

        String _revision = revision;

        // Everything from the first -project onward is dropped, so 1.0-project-x becomes 1.0.
        int index = _revision.indexOf("-project");
        if (index != -1)
        {
            _revision = _revision.substring(0, index);
        }

        return org + ':' + name + ':' + _revision;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getOrg()
    {
        return org;
    }

    public void setOrg(String org)
    {
        this.org = org;
    }

    public String getRevision()
    {
        return revision;
    }

    public void setRevision(String revision)
    {
        this.revision = revision;
    }

    public dType getType()
    {
        return type;
    }

    public void setType(dType type)
    {
        this.type = type;
    }

    public IvyNode getRoot()
    {
        return root;
    }

    public void setRoot(IvyNode root)
    {
        this.root = root;
    }

    public void addCaller(Dependency caller)
    {
        if (callers == null)
        {
            callers = new ArrayList<Dependency>();
        }

        callers.add(caller);
    }

    public void setCallers(List<Dependency> callers)
    {
        this.callers = callers;
    }

    public List<Dependency> getCallers()
    {
        if (callers == null)
        {
            callers = new ArrayList<Dependency>();
        }
        return callers;
    }

    /**
     * Returns true when any of org, name or revision is null or empty, for example after parsing a
     * bare name such as zero.core.
     */
    public boolean isMalformed()
    {
        boolean result = false;

        if (org == null || "".equals(org) || name == null || "".equals(name) || revision == null || "".equals(revision))
        {
            result = true;
        }

        return result;
    }

    public File getFileInRepo()
    {
        return fileInRepo;
    }

    public void setFileInRepo(File fileInRepo)
    {
        this.fileInRepo = fileInRepo;
    }

    public void setIvyType(String type)
    {
        ivyType = type;
    }

    public String getIvyType()
    {
        return ivyType;
    }

    /**
     * Returns org:name without the revision, for example zero:zero.core.
     */
    public String getOrgName()
    {
        return this.getOrg() + ":" + this.getName();
    }

    @Override
    public int hashCode()
    {

        // Combines org, name, revision and type with multiplier 7, where a null field adds 0.
        int hash = 3;
        hash = 7 * hash + (null == org ? 0 : org.hashCode());
        hash = 7 * hash + (null == name ? 0 : name.hashCode());
        hash = 7 * hash + (null == revision ? 0 : revision.hashCode());
        hash = 7 * hash + (null == type ? 0 : type.hashCode());

        return hash;

    }

}
