package zero.core.groovysupport;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.MetaClass;

import java.util.List;

import zero.core.context.GlobalContext;

/**
 * Groovy-friendly wrapper for a path to an object in the GlobalContext;
 * returned by the GlobalContext Groovy metaclass.
 *
 */
public class GCAccessor extends GroovyObjectSupport {
    private String _path;
    private static final String SEPARATOR = "/";

    public GCAccessor(String path) {
        _path = path;
        // Routing the current metaclass through setMetaClass wraps it in the delegating metaclass
        // below; without this call an empty-list getAt would not read the path itself.
        setMetaClass(getMetaClass());
    }

    /**
     * Allow smartPath expressions, e.g. zget.foo.bar returns a GCAccessor to the /ThisClass/foo/bar
     * @param name A path within the GlobalContext
     * @return An object path MAY point to a non-existent object.
     */
    public Object getProperty(String name) {
        // Only extends the path and never reads the context, so zget.foo.bar gives an accessor for
        // "<path>/foo/bar" whether or not anything is stored there.
        return new GCAccessor(_path + SEPARATOR + name);
    }

    /**
     * Set zput.foo = "something" will set /<thisClass>/foo to "something"
     * @param name Name of the property being set
     * @param value Value of the property being set
     */
    public void setProperty(String name, Object value) {
        GlobalContext.zput(_path + SEPARATOR + name, value);
    }

    /**
     * Get the value stored under the key <code>name</code> at this path.
     */
    public Object getAt(String name) {
        // Keyed entries are joined with "#" rather than "/", e.g. path "/a" and name "b" read
        // "/a#b".
        return GlobalContext.zget(_path + "#" + name);
    }
    public Object getAt(int index) {
        // Integer indexes become string keys, so [0] reads "<path>#0".
        return getAt("" + index);
    }

    public void putAt(String name, Object value) {
        GlobalContext.zput(_path + "#" + name, value);
    }
    public void putAt(int index, Object value) {
        putAt("" + index, value);
    }

    /**
     * We use the metaclass to automatically wrap getAt expressions
     * in zget.
     */
    @Override
    public void setMetaClass(MetaClass metaClass) {
        MetaClass newMetaClass = new DelegatingMetaClass(metaClass) {
            public Object invokeMethod(Object object, String methodName, Object[] originalArguments) {
                // getAt with an empty list argument returns the value at the
                // full path itself rather than a keyed entry below it.
                if ("getAt".equals(methodName) && isEmptyList(originalArguments[0])) {
                    return GlobalContext.zget(_path);
                }
                // Every other call, including getAt with a name or index, goes to the wrapped
                // metaclass.
                return delegate.invokeMethod(object, methodName, originalArguments);
            }
        };
        super.setMetaClass(newMetaClass);
    }

    private boolean isEmptyList(Object arg) {
        return arg instanceof List && ((List<?>)arg).size() == 0;
    }


    @Override
    public String toString() {
        return _path;
    }
}
