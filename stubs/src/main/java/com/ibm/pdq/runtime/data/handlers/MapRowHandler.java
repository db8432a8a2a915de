// Stand-in for the data-access runtime's handler (that runtime cannot be had): a row as a map of column label to value.
// Keys are the labels in lower case; a look-up by a label in any case finds them.
package com.ibm.pdq.runtime.data.handlers;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.ibm.pdq.runtime.handlers.RowHandler;

public class MapRowHandler implements RowHandler<Map<String, Object>> {

    public Map<String, Object> handle(ResultSet resultSet, Map<String, Object> map) throws SQLException {
        Map<String, Object> row = map != null ? map : new RowMap();
        ResultSetMetaData meta = resultSet.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            row.put(meta.getColumnLabel(i), resultSet.getObject(i));
        }
        return row;
    }

    static class RowMap extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        private static Object key(Object key) {
            return key instanceof String ? ((String) key).toLowerCase(Locale.ENGLISH) : key;
        }

        public Object put(String key, Object value) {
            return super.put((String) key(key), value);
        }

        public Object get(Object key) {
            return super.get(key(key));
        }

        public boolean containsKey(Object key) {
            return super.containsKey(key(key));
        }

        public Object remove(Object key) {
            return super.remove(key(key));
        }
    }
}
