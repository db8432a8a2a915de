/*
 * Holds a group name as a Principal whose equality and hash both rest on that name.
 */
package zero.core.security;

import java.io.Serializable;

/**
 * A group principal, known by its name.
 */
public class GroupImpl implements Group, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public GroupImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Only an object of exactly this class matches, and String.valueOf lets a null name
        // compare without throwing.
        return o != null && o.getClass() == getClass() && String.valueOf(name).equals(String.valueOf(((GroupImpl) o).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        return "Group name: " + name;
    }
}
