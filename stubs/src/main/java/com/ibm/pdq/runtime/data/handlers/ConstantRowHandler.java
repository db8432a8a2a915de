// Stand-in for the data-access runtime's handler (that runtime cannot be had): the first column of a row as a T.
package com.ibm.pdq.runtime.data.handlers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.RowHandler;

public class ConstantRowHandler<T> implements RowHandler<T> {
    private final Class<T> type;

    public ConstantRowHandler(Class<T> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public T handle(ResultSet resultSet, T object) throws SQLException {
        return (T) convert(resultSet.getObject(1), type);
    }

    /** The value as the given type: numbers, text, booleans and primitives are converted. */
    public static Object convert(Object value, Class<?> type) {
        if (type.isPrimitive()) {
            if (value == null) {
                return type == boolean.class ? Boolean.FALSE : convert(0, type);
            }
            type = wrap(type);
        }
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof java.sql.Clob ? clob((java.sql.Clob) value) : value.toString();
        }
        if (type == Boolean.class) {
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString().trim());
        }
        if (type == Character.class && value.toString().length() > 0) {
            return value.toString().charAt(0);
        }
        if (Number.class.isAssignableFrom(type) || type == BigDecimal.class) {
            BigDecimal n = value instanceof Number ? new BigDecimal(value.toString()) : new BigDecimal(value.toString().trim());
            if (type == Integer.class) return n.intValue();
            if (type == Long.class) return n.longValue();
            if (type == Short.class) return n.shortValue();
            if (type == Byte.class) return n.byteValue();
            if (type == Double.class) return n.doubleValue();
            if (type == Float.class) return n.floatValue();
            if (type == BigInteger.class) return n.toBigInteger();
            if (type == BigDecimal.class || type == Number.class) return n;
        }
        throw new DataRuntimeException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == char.class) return Character.class;
        return Boolean.class;
    }

    private static String clob(java.sql.Clob clob) {
        try {
            return clob.getSubString(1, (int) clob.length());
        } catch (SQLException e) {
            throw new DataRuntimeException(e);
        }
    }
}
