// Stand-in for the data-access runtime's JDBC implementation of Data (that runtime cannot be had).
// Markers in the SQL: ? takes the next parameter, ?N parameter N, ?N.name a property or map entry of parameter N,
// :name a property or map entry of parameter 1; all are bound as JDBC ? parameters. Statements of the
// query* methods that hand back a list, array or row are closed; iterators and result sets keep theirs open.
package com.ibm.pdq.runtime.internal.db;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.data.handlers.BaseResultIterator;
import com.ibm.pdq.runtime.data.handlers.BeanRowHandler;
import com.ibm.pdq.runtime.data.handlers.ConstantRowHandler;
import com.ibm.pdq.runtime.data.handlers.MapRowHandler;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

public class JdbcData implements Data {
    private final Connection connection;

    public JdbcData(Connection connection) {
        this.connection = connection;
    }

    /** A statement with its markers turned into JDBC ? markers: for each, the parameter index (0-based, -1 for the next one) and property. */
    private static class Sql {
        final StringBuilder text = new StringBuilder();
        final List<Integer> index = new ArrayList<Integer>();
        final List<String> property = new ArrayList<String>();
        boolean positional = true;

        Sql(String sql) {
            int n = sql.length();
            for (int i = 0; i < n; i++) {
                char c = sql.charAt(i);
                if (c == '\'' || c == '"') {
                    int end = sql.indexOf(c, i + 1);
                    end = end < 0 ? n - 1 : end;
                    text.append(sql, i, end + 1);
                    i = end;
                } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                    int end = sql.indexOf('\n', i);
                    end = end < 0 ? n - 1 : end;
                    text.append(sql, i, end + 1);
                    i = end;
                } else if (c == '?') {
                    int j = i + 1;
                    while (j < n && Character.isDigit(sql.charAt(j))) j++;
                    int k = j;
                    if (j > i + 1 && j + 1 < n && sql.charAt(j) == '.' && Character.isJavaIdentifierStart(sql.charAt(j + 1))) {
                        k = name(sql, j + 1);
                    }
                    marker(j > i + 1 ? Integer.parseInt(sql.substring(i + 1, j)) - 1 : -1, k > j ? sql.substring(j + 1, k) : null);
                    i = k - 1;
                } else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':')) {
                    int k = name(sql, i + 1);
                    marker(0, sql.substring(i + 1, k));
                    i = k - 1;
                } else {
                    text.append(c);
                }
            }
        }

        private static int name(String sql, int from) {
            while (from < sql.length() && (Character.isJavaIdentifierPart(sql.charAt(from)) || sql.charAt(from) == '.')) from++;
            return from;
        }

        private void marker(int i, String p) {
            positional &= i == -1;
            index.add(i);
            property.add(p);
            text.append('?');
        }

        Object[] values(Object[] parameters) {
            Object[] params = parameters == null ? new Object[0] : parameters;
            if (positional && params.length != index.size()) {
                throw new IllegalArgumentException("The statement has " + index.size() + " parameter markers but " + params.length + " values were given: " + text);
            }
            Object[] values = new Object[index.size()];
            int next = 0;
            for (int i = 0; i < values.length; i++) {
                int at = index.get(i) < 0 ? next++ : index.get(i);
                if (at >= params.length) {
                    throw new IllegalArgumentException("No value for parameter " + (at + 1) + ": " + text);
                }
                values[i] = property.get(i) == null ? params[at] : property(params[at], property.get(i));
            }
            return values;
        }
    }

    private static Object property(Object bean, String path) {
        for (String name : path.split("\\.")) {
            if (bean instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) bean;
                Object value = map.get(name);
                if (value == null) {
                    for (Map.Entry<?, ?> e : map.entrySet()) {
                        if (name.equalsIgnoreCase(String.valueOf(e.getKey()))) value = e.getValue();
                    }
                }
                bean = value;
            } else if (bean != null) {
                try {
                    Object value = null;
                    boolean found = false;
                    for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                        if (pd.getName().equalsIgnoreCase(name) && pd.getReadMethod() != null) {
                            value = pd.getReadMethod().invoke(bean);
                            found = true;
                        }
                    }
                    if (!found) {
                        value = bean.getClass().getField(name).get(bean);
                    }
                    bean = value;
                } catch (Exception e) {
                    throw new DataRuntimeException("No property " + name + " in " + bean.getClass().getName(), e);
                }
            }
        }
        return bean;
    }

    private PreparedStatement prepare(String sql, String[] keys, Object[] parameters) throws SQLException {
        Sql s = new Sql(sql);
        String text = s.text.toString();
        PreparedStatement ps = keys == null ? connection.prepareStatement(text)
                : keys.length > 0 ? connection.prepareStatement(text, keys) : connection.prepareStatement(text, Statement.RETURN_GENERATED_KEYS);
        try {
            bind(ps, s.values(parameters));
        } catch (SQLException | RuntimeException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object v = values[i];
            if (v == null) {
                int type;
                try {
                    type = ps.getParameterMetaData().getParameterType(i + 1);
                } catch (SQLException e) {
                    type = Types.VARCHAR;
                }
                ps.setNull(i + 1, type);
            } else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp || v instanceof java.sql.Date || v instanceof java.sql.Time)) {
                ps.setTimestamp(i + 1, new java.sql.Timestamp(((java.util.Date) v).getTime()));
            } else if (v instanceof CharSequence || v instanceof Character) {
                ps.setString(i + 1, v.toString());
            } else if (v instanceof Enum) {
                ps.setString(i + 1, ((Enum<?>) v).name());
            } else {
                ps.setObject(i + 1, v);
            }
        }
    }

    private static DataRuntimeException failure(SQLException e) {
        return new DataRuntimeException(e.getMessage(), e);
    }

    private static void close(Statement statement) {
        try {
            statement.close();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> RowHandler<T> rowHandler(Class<T> type) {
        if (Map.class.isAssignableFrom(type)) {
            return (RowHandler<T>) new MapRowHandler();
        }
        if (type.isPrimitive() || type.isArray() || type.getName().startsWith("java.")) {
            return new ConstantRowHandler<T>(type);
        }
        return new BeanRowHandler<T>(type);
    }

    public <T> T query(String sql, ResultHandler<T> handler, Object... parameters) {
        PreparedStatement ps = null;
        boolean keep = false;
        try {
            ps = prepare(sql, null, parameters);
            T result = handler.handle(ps.executeQuery());
            keep = result instanceof Iterator || result instanceof ResultSet;
            return result;
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            if (ps != null && !keep) close(ps);
        }
    }

    public ResultSet queryResults(String sql, Object... parameters) {
        try {
            return prepare(sql, null, parameters).executeQuery();
        } catch (SQLException e) {
            throw failure(e);
        }
    }

    public <T> Iterator<T> queryIterator(String sql, RowHandler<T> handler, Object... parameters) {
        return new BaseResultIterator<T>(queryResults(sql, parameters), handler);
    }

    public <T> List<T> queryList(String sql, RowHandler<T> handler, Object... parameters) {
        return query(sql, rs -> {
            List<T> list = new ArrayList<T>();
            try {
                while (rs.next()) list.add(handler.handle(rs, null));
            } catch (SQLException e) {
                throw failure(e);
            }
            return list;
        }, parameters);
    }

    public <T> T queryFirst(String sql, RowHandler<T> handler, Object... parameters) {
        return query(sql, rs -> {
            try {
                return rs.next() ? handler.handle(rs, null) : null;
            } catch (SQLException e) {
                throw failure(e);
            }
        }, parameters);
    }

    @SuppressWarnings("unchecked")
    public <T> T[] queryArray(String sql, RowHandler<T> handler, Object... parameters) {
        List<T> list = queryList(sql, handler, parameters);
        Class<?> type = Object.class;
        for (T t : list) {
            if (t != null) {
                type = t.getClass();
                break;
            }
        }
        for (T t : list) {
            if (t != null && !type.isInstance(t)) type = Object.class;
        }
        return list.toArray((T[]) Array.newInstance(type, list.size()));
    }

    @SuppressWarnings("unchecked")
    public <T> T[] queryArray(String sql, Class<T> returnClass, Object... parameters) {
        List<T> list = queryList(sql, rowHandler(returnClass), parameters);
        return list.toArray((T[]) Array.newInstance(returnClass, list.size()));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object>[] queryArray(String sql, Object... parameters) {
        return queryList(sql, parameters).toArray(new Map[0]);
    }

    public <T> T queryFirst(String sql, Class<T> returnClass, Object... parameters) {
        return queryFirst(sql, rowHandler(returnClass), parameters);
    }

    public Map<String, Object> queryFirst(String sql, Object... parameters) {
        return queryFirst(sql, new MapRowHandler(), parameters);
    }

    public <T> Iterator<T> queryIterator(String sql, Class<T> returnClass, Object... parameters) {
        return queryIterator(sql, rowHandler(returnClass), parameters);
    }

    public Iterator<Map<String, Object>> queryIterator(String sql, Object... parameters) {
        return queryIterator(sql, new MapRowHandler(), parameters);
    }

    public <T> List<T> queryList(String sql, Class<T> returnClass, Object... parameters) {
        return queryList(sql, rowHandler(returnClass), parameters);
    }

    public List<Map<String, Object>> queryList(String sql, Object... parameters) {
        return queryList(sql, new MapRowHandler(), parameters);
    }

    public int update(String sql, Object... parameters) {
        PreparedStatement ps = null;
        try {
            ps = prepare(sql, null, parameters);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            if (ps != null) close(ps);
        }
    }

    public <T> T update(String sql, Class<T> returnClass, String[] columnNames, Object... parameters) {
        PreparedStatement ps = null;
        try {
            ps = prepare(sql, columnNames == null ? new String[0] : columnNames, parameters);
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            return keys != null && keys.next() ? rowHandler(returnClass).handle(keys, null) : null;
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            if (ps != null) close(ps);
        }
    }

    public <T> int[] updateMany(String sql, Iterator<T> parameters) {
        Sql s = new Sql(sql);
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement(s.text.toString());
            while (parameters != null && parameters.hasNext()) {
                Object row = parameters.next();
                Object[] values = row instanceof Object[] ? (Object[]) row
                        : row instanceof Collection ? ((Collection<?>) row).toArray() : new Object[] { row };
                bind(ps, s.values(values));
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw failure(e);
        } finally {
            if (ps != null) close(ps);
        }
    }

    public <T> int[] updateMany(String sql, Iterable<T> parameters) {
        return updateMany(sql, parameters == null ? null : parameters.iterator());
    }

    public <T> int[] updateMany(String sql, T[] parameters) {
        return updateMany(sql, parameters == null ? null : java.util.Arrays.asList(parameters).iterator());
    }
}
