/*
 * Holds a module identified by organisation, name and revision, together with lists of further
 * ProjectArtifacts that serve as its artifacts and, once set, its projects. Identity rests on
 * toString, "org:name:revision", and equals compares that string only between instances of the
 * same class. checkArtifactsForProject matches on "org:name" alone, so the same module at any
 * revision is found.
 */
package zero.cli.tasks.repo.management;

import java.util.ArrayList;
import java.util.List;

public class ProjectArtifacts {

    public String name;
    public String org;
    public String revision;

    /**
     * Set by the constructor; getArtifactsStrings iterates over it, so it must not be null there.
     */
    public List<ProjectArtifacts> artifacts;

    /**
     * Starts as null and stays null until setProjects is called.
     */
    public List<ProjectArtifacts> projects;

    public ProjectArtifacts(String name, String org, String revision, List<ProjectArtifacts> artifacts) {
        this.name = name;
        this.org = org;
        this.revision = revision;
        this.artifacts = artifacts;
        this.projects = null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ProjectArtifacts> getArtifacts() {
        return artifacts;
    }

    public List<String> getArtifactsStrings() {
        List<String> artifactStrings = new ArrayList<String>();
        for (ProjectArtifacts artifact : artifacts) {
            artifactStrings.add(artifact.toString());
        }
        return artifactStrings;
    }

    public void setArtifacts(List<ProjectArtifacts> artifacts) {
        this.artifacts = artifacts;
    }

    public List<ProjectArtifacts> getProjects() {
        return projects;
    }

    public void setProjects(List<ProjectArtifacts> projects) {
        this.projects = projects;
    }

    @Override
    public boolean equals(Object other) {
        if (other != null && other.getClass().equals(this.getClass())) {
            ProjectArtifacts elem = (ProjectArtifacts) other;
            // When org, name or revision is null, toString is empty, so any two such incomplete
            // instances compare equal.
            return this.toString().equals(elem.toString());
        }
        return false;
    }

    public String getOrgAndName() {
        if (this.org != null && this.name != null) {
            // For example, org "acme" and name "util" give "acme:util"; the result is null if
            // either part is missing.
            return this.org + ':' + this.name;
        }
        return null;
    }

    public ProjectArtifacts checkArtifactsForProject(List<ProjectArtifacts> listOfArtifacts) {
        ProjectArtifacts ret = null;
        for (ProjectArtifacts artifact : listOfArtifacts) {
            // Revision is ignored, so "acme:util:1.0" finds "acme:util:2.0"; the first match in
            // list order is returned, or null when none matches.
            if (artifact.getOrgAndName().equals(getOrgAndName())) {
                ret = artifact;
                break;
            }
        }
        return ret;
    }


    @Override
    public String toString() {
        if (this.org != null && this.name != null && this.revision != null) {
            return this.org + ':' + this.name + ':' + this.revision;
        }
        return "";
    }


    /**
     * Computes a hash code from the org, name and revision.
     *
     * @return hash code for the ProjectArtifacts.
     */
    @Override
    public int hashCode() {
        int hash = 33;
        // Each null field adds 0; for example, org "a" with null name and revision gives
        // ((33*9+97)*9)*9 = 31914.
        hash = 9 * hash + (null == this.org ? 0 : this.org.hashCode());
        hash = 9 * hash + (null == this.name ? 0 : this.name.hashCode());
        hash = 9 * hash + (null == this.revision ? 0 : this.revision.hashCode());
        return hash;
    }
}
