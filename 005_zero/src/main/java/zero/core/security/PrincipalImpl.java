/*
 * Holds a user name as a Principal whose equality and hash both come from the name alone.
 */
package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user principal, known by its name.
 */
public class PrincipalImpl implements Principal, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public PrincipalImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Needs the exact same class, so it never equals a GroupImpl with the same name;
        // String.valueOf keeps a null name from throwing.
        return o != null && o.getClass() == getClass() && String.valueOf(name).equals(String.valueOf(((PrincipalImpl) o).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        return "Principal name: " + name;
    }
}
