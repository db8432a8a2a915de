/*
 * Serializable sentinel that stands in for a stored null value. The shared NULL_OBJECT instance is
 * named "GlobalContext", and equals compares names, so a separately created instance with the same
 * name counts as equal.
 */
package zero.core.context.zones.support;

import java.io.Serializable;

/**
 * A Serializable object representing a null object.
 *
 */
public class GCNullObject implements Serializable {

    private static final long serialVersionUID = -3619295724366794031L;
    public static final Object NULL_OBJECT = new GCNullObject("GlobalContext");
    protected String name;


    public GCNullObject(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "NULL_OBJECT object for " + name + " :" + super.toString();
    }

    @Override
    public boolean equals(Object o) {

        boolean ret = (o == this);
        // Instances that are not identical are equal only when their names match.
        if (!ret && o != null && o instanceof GCNullObject) {
            GCNullObject other = (GCNullObject) o;
            ret = name.equals(other.name);
        }
        return ret;
    }

}
