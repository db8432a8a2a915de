/*
 * Holds a name and type pair whose ordering, equality and hash all follow the string "name:type";
 * a null field prints as "null" there.
 */
package zero.cli.tasks.repo.management;

public class Publication implements Comparable<Publication> {
    public String name;
    public String type;

    public int compareTo(Publication p) {
        return toString().compareTo(p.toString());
    }

    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            // The other object's toString is compared, not its fields.
            result = toString().equals(o.toString());
        }
        return result;
    }

    public String toString() {
        return name + ':' + type;
    }

    public int hashCode() {
        int hash = 25;
        hash = 15 * hash + (null == name ? 0 : name.hashCode());
        hash = 15 * hash + (null == type ? 0 : type.hashCode());
        return hash;
    }


}
