// Stand-in for the data-access runtime's handler (that runtime cannot be had): a row as a bean of the given class.
// A column goes to the field or getter/setter whose @Column names it, to the property a class @ColumnOverride(s)
// maps to it, else to the property or field of the same name (case and underscores ignored); other columns are skipped.
package com.ibm.pdq.runtime.data.handlers;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.db.PropertyIntrospector;

public class BeanRowHandler<T> implements RowHandler<T> {
    private final Class<T> beanClass;
    private ResultSetMetaData mapped;
    private AccessibleObject[] targets;

    public BeanRowHandler(Class<T> beanClass) {
        this.beanClass = beanClass;
    }

    public T handle(ResultSet resultSet, T bean) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        if (meta != mapped) {
            targets = map(meta);
            mapped = meta;
        }
        try {
            if (bean == null) {
                Constructor<T> c = beanClass.getDeclaredConstructor();
                c.setAccessible(true);
                bean = c.newInstance();
            }
            for (int i = 0; i < targets.length; i++) {
                if (targets[i] instanceof Field) {
                    Field f = (Field) targets[i];
                    f.set(bean, ConstantRowHandler.convert(resultSet.getObject(i + 1), f.getType()));
                } else if (targets[i] instanceof Method) {
                    Method m = (Method) targets[i];
                    m.invoke(bean, ConstantRowHandler.convert(resultSet.getObject(i + 1), m.getParameterTypes()[0]));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DataRuntimeException(beanClass.getName(), e);
        }
        return bean;
    }

    private AccessibleObject[] map(ResultSetMetaData meta) throws SQLException {
        PropertyIntrospector pi = new PropertyIntrospector();
        List<Field> fields = pi.getFields(beanClass);
        List<Method> methods = pi.getMethods(beanClass);
        Map<String, String> overrides = pi.getColumnOverideAnnotations(beanClass);
        AccessibleObject[] result = new AccessibleObject[meta.getColumnCount()];
        for (int i = 0; i < result.length; i++) {
            String column = meta.getColumnLabel(i + 1);
            AccessibleObject target = pi.mapAnnotations(fields, column);
            if (target == null) {
                Method m = pi.mapAnnotations_2(methods, column);
                target = m == null ? null : m.getName().startsWith("set") ? m : setter(methods, property(m.getName()));
            }
            if (target == null && overrides != null) {
                for (Map.Entry<String, String> e : overrides.entrySet()) {
                    if (e.getValue().equalsIgnoreCase(column)) {
                        target = property(methods, fields, e.getKey());
                    }
                }
            }
            if (target == null) {
                target = property(methods, fields, column);
            }
            if (target != null) {
                target.setAccessible(true);
            }
            result[i] = target;
        }
        return result;
    }

    private static String property(String accessor) {
        return accessor.substring(accessor.startsWith("is") ? 2 : 3);
    }

    private static boolean same(String a, String b) {
        return a.replace("_", "").equalsIgnoreCase(b.replace("_", ""));
    }

    private static Method setter(List<Method> methods, String name) {
        for (Method m : methods) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && same(property(m.getName()), name)) {
                return m;
            }
        }
        return null;
    }

    private static AccessibleObject property(List<Method> methods, List<Field> fields, String name) {
        Method m = setter(methods, name);
        if (m != null) {
            return m;
        }
        for (Field f : fields) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers()) && same(f.getName(), name)) {
                return f;
            }
        }
        return null;
    }
}
