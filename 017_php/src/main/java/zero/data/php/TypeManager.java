/*
 * Converts PHP values of the XAPI runtime to JDBC parameters and JDBC results back to PHP values.
 * It also wraps data sources, result handlers, LOBs and byte arrays as PHP resources, so a script
 * can hand them back in later calls. The constructor registers each resource type once, create
 * names every new resource from a counter, and argument unwraps a resource only when it holds the
 * class asked for.
 */
package zero.data.php;

import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.resources.ResourceType;
import com.ibm.phpj.xapi.RuntimeContext;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.array.XAPIArray;
import com.ibm.phpj.xapi.types.XAPIString;
import com.ibm.phpj.xapi.types.XAPIValueType;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * PHP values to JDBC parameters and JDBC values to PHP values; the resources that hold data
 * sources, result handlers, LOBs and byte data.
 */
class TypeManager {
    /**
     * Shared by every TypeManager and every resource type, and only read and incremented inside
     * the synchronized name, so no two resources get the same number.
     */
    private static long count = 1;
    private final ResourceType dataSourceType;
    private final ResourceType resultHandlerType;
    private final ResourceType lobType;
    private final ResourceType bytesType;

    TypeManager(RuntimeServices services) {
        dataSourceType = services.getResourceService().registerResourceType("query.resource.datasource");
        resultHandlerType = services.getResourceService().registerResourceType("query.resource.resulthandler");
        lobType = services.getResourceService().registerResourceType("query.resource.lob");
        bytesType = services.getResourceService().registerResourceType("query.resource.bytes");
    }

    /**
     * With the counter at 1, a data source resource is named query.resource.datasource1 and the
     * next LOB after it query.resource.lob2.
     */
    private static synchronized String name(ResourceType type) {
        return type.getName() + count++;
    }

    private Resource create(ResourceType type, Object object) {
        return type.createResource(name(type), false, object, null);
    }

    /**
     * Gives null rather than throwing in every mismatch: an index past the last argument, an
     * argument that is not a resource, a handle with no resource, or an implementation of another
     * class, such as a Clob passed where a DataSource is read.
     */
    private <T> T argument(RuntimeContext context, int index, Class<T> type) {
        if (index >= context.countArguments() || context.getArgumentType(index) != XAPIValueType.Resource) {
            return null;
        }
        Resource r = context.getResourceArgument(index).getResource();
        return r != null && type.isInstance(r.getImplementation()) ? type.cast(r.getImplementation()) : null;
    }

    /**
     * The SQL parameters at that argument: a list array gives one parameter per element, an
     * array with names gives one Map (for :name markers), any other value one parameter.
     */
    Vector getArgumentAsJDBCParameters(RuntimeContext context, int index) {
        // Null means the argument is absent; a present null argument gives an empty Vector
        // instead.
        if (index >= context.countArguments()) {
            return null;
        }
        Vector<Object> params = new Vector<Object>();
        Object arg = context.getArgument(index);
        if (arg instanceof XAPIArray) {
            Object values = toJDBC(arg);
            // When copyOut gave a Collection, its converted elements become separate parameters,
            // so a PHP list of two values fills two markers; a map is added as one element.
            if (values instanceof Collection) {
                params.addAll((Collection<?>) values);
            } else {
                params.add(values);
            }
        } else if (arg != null) {
            params.add(toJDBC(arg));
        }
        return params;
    }

    private Object toJDBC(Object value) {
        if (value instanceof XAPIString) {
            return ((XAPIString) value).getString();
        }
        if (value instanceof XAPIArray) {
            Object out = ((XAPIArray) value).copyOut(true);
            if (out instanceof Collection) {
                Vector<Object> list = new Vector<Object>();
                for (Object o : (Collection<?>) out) list.add(toJDBC(o));
                return list;
            }
            // Anything copyOut returns that is not a Collection is cast to a Map; its values are
            // replaced in place, keys untouched, and nested arrays are converted by the recursive
            // call.
            Map<Object, Object> map = (Map<Object, Object>) out;
            for (Map.Entry<Object, Object> e : map.entrySet()) e.setValue(toJDBC(e.getValue()));
            return map;
        }
        if (value instanceof Resource) {
            return ((Resource) value).getImplementation();
        }
        return value;
    }

    /** Rows and values of JDBC as PHP values: maps and arrays become PHP arrays, LOBs resources. */
    Object convertJDBCToXAPI(RuntimeContext context, Object value) {
        // Maps are tested first so a row keeps its column names as keys; lists and arrays are
        // appended in order by putAtTail.
        if (value instanceof Map) {
            XAPIArray array = context.createArray();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                array.put(e.getKey(), convertJDBCToXAPI(context, e.getValue()));
            }
            return array;
        }
        if (value instanceof Object[] || value instanceof Collection) {
            XAPIArray array = context.createArray();
            for (Object o : value instanceof Collection ? ((Collection<?>) value).toArray() : (Object[]) value) {
                array.putAtTail(convertJDBCToXAPI(context, o));
            }
            return array;
        }
        // LOBs are not read here; they go to the script as resources that getArgumentAsBlob or
        // getArgumentAsClob can take back.
        if (value instanceof Blob || value instanceof Clob) {
            return create(lobType, value);
        }
        // These become text, so a BigDecimal keeps all its digits and a java.sql.Timestamp, being
        // a Date, gives its JDBC text; other values pass through unchanged.
        if (value instanceof Date || value instanceof java.math.BigDecimal || value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    Resource createDataSourceResource(DataSource dataSource) {
        return create(dataSourceType, dataSource);
    }

    DataSource getArgumentAsDataSource(RuntimeContext context, int index) {
        return argument(context, index, DataSource.class);
    }

    Resource createResultHandlerResource(ResultHandler handler) {
        return create(resultHandlerType, handler);
    }

    ResultHandler getArgumentAsResultHandler(RuntimeContext context, int index) {
        return argument(context, index, ResultHandler.class);
    }

    Blob getArgumentAsBlob(RuntimeContext context, int index) {
        return argument(context, index, Blob.class);
    }

    Clob getArgumentAsClob(RuntimeContext context, int index) {
        return argument(context, index, Clob.class);
    }

    /** The string's bytes (UTF-8), to bind where a BLOB or binary value is expected. */
    Resource createStringDataResource(String data) {
        // A null string gives a resource that holds null, not a missing resource.
        return create(bytesType, data == null ? null : data.getBytes(StandardCharsets.UTF_8));
    }
}
