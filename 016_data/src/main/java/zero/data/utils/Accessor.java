package zero.data.utils;

/**
 * Type specifier letting invoker specify a {@link java.beans.PropertyDescriptor} that is 
 * necessary for some non-default {@code get} or {@code set} method names.
 */
public enum Accessor {
    /** get any field **/
    get,
    /** set any field **/
    set,
    /** is any field **/
    is;
}
