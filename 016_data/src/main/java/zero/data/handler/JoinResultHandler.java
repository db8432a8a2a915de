package zero.data.handler;

import com.ibm.pdq.annotation.Column;
import com.ibm.pdq.annotation.ColumnOverride;
import com.ibm.pdq.annotation.ColumnOverrides;
import com.ibm.pdq.annotation.Id;
import com.ibm.pdq.runtime.data.handlers.BeanRowHandler;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.handlers.ResultHandler;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.data.utils.Accessor;
import zero.data.utils.BeanUtils;
import zero.data.utils.Messages;

/**
 * The Class JoinResultHandler.
 *
 * @param <T> the generic type
 */
public class JoinResultHandler<T> implements ResultHandler<List<T>> {

    /** The Constant CLASS_NAME. */
    private static String CLASS_NAME = JoinResultHandler.class.getCanonicalName();

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.data.messages");

    /** The root. */
    private Class<T> root;

    /** The has next. */
    private boolean hasNext = false;

    /**
     * Instantiates a new join result handler.
     *
     * @param root the root
     */
    public JoinResultHandler(Class<T> root) {
        this.root = root;
    }

    /**
     * Make a new List<T> from the given ResultSet.
     *
     * @param rs ResultSet to read the rows from.
     *
     * @return A new List<T>
     *
     * @throws DataRuntimeException if a database or reflection error occurs
     */
    @SuppressWarnings("unchecked")
    public List<T> handle(final ResultSet rs) {

        // Builds one root bean per run of consecutive rows that share the root's id values. The
        // query must therefore be ordered so that each parent's child rows are adjacent.
        final String METHOD_NAME = "handle";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME);

        List<T> list = new ArrayList<T>();
        T o = null;
        try {

            // Advance the ResultSet
            hasNext = rs.next();
            // The loop ends when a read sets hasNext to false. A root bean whose joins did not
            // move the cursor, as with a root class without @Join fields, advances it here.
            while (hasNext) {
                // Reset before each root bean so that cursor moves from the previous bean do not
                // suppress this bean's first advance.
                hasAdvanced = false;
                o = doResults(this.root, rs);
                list.add(o);
                if (! hasAdvanced) {
                    hasNext = rs.next();
                }
            }

        } catch (SQLException e) {
            throw new DataRuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new DataRuntimeException(e);
        } catch (InstantiationException e) {
            throw new DataRuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new DataRuntimeException(e);
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,list);
        return list;
    }

    /**
     * Do results.
     *
     * @param <K> the bean type
     * @param klass the klass to get results for
     * @param resultSet the result set
     * @return the filled bean
     * @throws SQLException the sQL exception
     * @throws IllegalAccessException the illegal access exception
     * @throws InstantiationException the instantiation exception
     * @throws ClassNotFoundException the class not found exception
     */
    @SuppressWarnings("unchecked")
    protected <K> K doResults(final Class<K> klass, final ResultSet resultSet) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException {

        // Maps the current row into a new klass bean, then fills its @Join fields recursively.
        // This may move the cursor, and hasNext and hasAdvanced are shared state between calls.
        final String METHOD_NAME = "doResults";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[] {klass, resultSet});

        final BeanRowHandler<K> rowHandler = new BeanRowHandler<K>(klass);
        final K bean = (K) rowHandler.handle(resultSet,null);

        LogHelper.log(logger,Level.FINER,CLASS_NAME,METHOD_NAME,"CREATED_BEAN",new Object[] {bean.getClass().toString()});

        // Load the ids for the parent bean
        final List<String> idNames = getIdColumnNames(klass);
        // The parent's id values are captured before any advance; later rows are compared against
        // them to decide whether they still belong to this bean.
        final List<Object> idValues = new ArrayList<Object>(idNames.size());
        for (final String idName : idNames) {
            idValues.add(resultSet.getObject(idName));
        }

        // Process Joins
        for (Class<?> cls = klass; cls != null; cls = cls.getSuperclass()) {
            for (final Field field : cls.getDeclaredFields()) {

                if (field.isAnnotationPresent(Join.class)) {

                    if (Collection.class.isAssignableFrom(field.getType())) {
                        // The element type comes from the field's single generic argument, so a
                        // raw collection field cannot be used.
                        final Class nestedClass = getNestedClass(field);

                        // get the id names
                        final List<String> nestedIdNames = getIdColumnNames(nestedClass);

                        // An existing collection on the bean is reused, so children accumulate
                        // into it.
                        Collection sublist = newOrExistingCollection(bean,field);

                        doAddLogic(sublist,nestedClass,resultSet,nestedIdNames);

                        // The cursor moves past the first child row unless a nested one-to-one
                        // join has already moved it.
                        if (! hasAdvanced) {
                            hasNext = resultSet.next();
                            LogHelper.log(logger,Level.FINEST,CLASS_NAME,METHOD_NAME,"ADVANCING_ROW");
                        }

                        // Further rows are consumed as long as they carry the same parent id
                        // values. The first row with a different id, or the end of the rows, stops
                        // the loop. Each such row's child is added before the cursor moves on.
                        while (hasNext && isSameParentEntity(idValues,idNames,resultSet)) {
                            hasAdvanced = false;
                            doAddLogic(sublist,nestedClass,resultSet,nestedIdNames);
                            if (! hasAdvanced) {
                                hasNext = resultSet.next();
                                LogHelper.log(logger,Level.FINEST,CLASS_NAME,METHOD_NAME,"ADVANCING_ROW");
                            }
                        }
                        // The cursor has left this bean's rows.
                        hasAdvanced = true;

                        BeanUtils.setValue(bean,field.getName(),sublist);

                    } else {
                        /* type isn't a List, but probably needs a resultSet.next()
                           this was designed to support one-one joins */
                        final Class nestedClass = field.getType();

                        final List<String> nestedIdNames = getIdColumnNames(nestedClass);

                        // Null check for outer join's
                        if (isValidResult(resultSet,nestedIdNames)) {
                            BeanUtils.setValue(bean,field.getName(),doResults(nestedClass,resultSet));
                        }

                        // we need to move the cursor if we aren't already at the end
                        if (! hasAdvanced) {
                            hasNext = resultSet.next();
                            // Marks that the cursor has moved, so the enclosing collection loop
                            // does not skip a row by advancing again.
                            hasAdvanced = true;
                            LogHelper.log(logger,Level.FINEST,CLASS_NAME,METHOD_NAME,"ADVANCING_ROW");
                        }
                    }
                }
            }
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,bean);
        return bean;
    }

    /** The has advanced. */
    private boolean hasAdvanced = false;

    /**
     * Adds the logic.
     *
     * @param list the list
     * @param klass the klass
     * @param resultSet the result set
     * @param idNames the id names
     * @throws SQLException the sQL exception
     * @throws IllegalAccessException the illegal access exception
     * @throws InstantiationException the instantiation exception
     * @throws ClassNotFoundException the class not found exception
     */
    @SuppressWarnings("unchecked")
    private void doAddLogic(final Collection list, final Class klass, final ResultSet resultSet, final List<String> idNames) throws SQLException, IllegalAccessException, InstantiationException, ClassNotFoundException {

        final String METHOD_NAME = "doAddLogic";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[] {list,klass,resultSet,idNames});

        // Null check for outer join's
        if (isValidResult(resultSet,idNames)) {
            list.add(doResults(klass,resultSet));
        }


        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME);
    }

    /**
     * Checks if is same parent entity.
     *
     * @param pk the pk
     * @param idNames the id names
     * @param result the result
     * @return true, if is same parent entity
     * @throws SQLException the sQL exception
     */
    private boolean isSameParentEntity(final List<Object> pk, final List<String> idNames, final ResultSet result) throws SQLException {

        // Compares the saved parent ids with the current row column by column; every id must
        // match. A null saved id throws NullPointerException.
        final String METHOD_NAME = "isSameParentEntity";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[] {pk, idNames, result});

        Boolean returnValue = true;
        if(pk.size() != idNames.size()) {
            throw new DataRuntimeException(Messages.__("ID_ERRORS"));
        }

        for(int i = 0; i < pk.size(); i++) {
            if(! pk.get(i).equals(result.getObject(idNames.get(i)))) returnValue = false;
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,Boolean.valueOf(returnValue));
        return returnValue;
    }

    /**
     * Checks if is valid result.
     *
     * @param result the result
     * @param ids the ids
     * @return true, if is valid result
     */
    private boolean isValidResult(final ResultSet result, final List<String> ids) {

        final String METHOD_NAME = "doResults";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[] {result, ids});

        Boolean returnValue = true;
        try {
            for (String id : ids) {
                Object o = result.getObject(id);
            	// Any null id, or any id whose text is "0", marks the row as invalid; a missing
            	// column counts the same way through the catch below. An empty id list always
            	// passes.
            	if (o == null || "0".equals(o.toString()))
                    returnValue = false;
            }

        } catch (SQLException e) {
            returnValue = false;
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,Boolean.valueOf(returnValue));
        return returnValue;
    }

    /**
     * New default instance.
     *
     * @param <D> the generic type
     * @param klass the klass
     * @return the collection
     * @throws IllegalAccessException the illegal access exception
     * @throws InstantiationException the instantiation exception
     */
    @SuppressWarnings("unchecked")
    private <D> Collection newDefaultInstance(Class<D> klass) throws IllegalAccessException, InstantiationException {

        final String METHOD_NAME = "newDefaultInstance";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,klass);

        Collection returnValue = null;
        // The interface types List, Set and Collection are mapped to concrete classes; any other
        // type must be concrete and have a no-arg constructor.
        if(klass.equals(List.class)) {
            returnValue = ArrayList.class.newInstance();
        } else if (klass.equals(Set.class)) {
            returnValue = HashSet.class.newInstance();
        } else if (klass.equals(Collection.class)) {
            returnValue = ArrayList.class.newInstance();
        } else {
            returnValue = (Collection) klass.newInstance();
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,returnValue);
        return returnValue;
    }

    /**
     * Gets the id column names.
     *
     * @param klass the klass
     * @return the id column names
     */
    private List<String> getIdColumnNames(final Class klass) {
        // Collects id column names in declaration order, from the class first and then its
        // superclasses. This order must match the order in which idValues are built.
        final String METHOD_NAME = "getIdColumnNames";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,klass);

        List<String> idFields = new ArrayList<String>(2);

        for (Class<?> cls = klass; null != cls; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(cls,field.getName(),Accessor.get);
                // A field without a getter, such as one that the Groovy compiler adds, is no id;
                // the annotations of the getter are read below.
                if (pd == null) {
                    continue;
                }
                Method method = pd.getReadMethod();

                // Fields can be ids
                if (field.isAnnotationPresent(Id.class) || method.isAnnotationPresent(Id.class)) {

                    String fieldname = field.getName();

                    // The column name is chosen by precedence: the field name, then a field
                    // @Column, then a getter @Column, then a class @ColumnOverride, then
                    // @ColumnOverrides, with the last match winning.
                    if (field.isAnnotationPresent(Column.class)) {
                        fieldname = ((Column)field.getAnnotation(Column.class)).name();
                    }
                    if (method.isAnnotationPresent(Column.class)) {
                        fieldname = ((Column)method.getAnnotation(Column.class)).name();
                    }

                    if (method.getDeclaringClass().isAnnotationPresent(ColumnOverride.class)) {
                        ColumnOverride col = (ColumnOverride)method.getDeclaringClass().getAnnotation(ColumnOverride.class);

                        if (col.propertyName().equals(field.getName()))
                            fieldname = col.column();
                    }

                    if (method.getDeclaringClass().isAnnotationPresent(ColumnOverrides.class)) {
                        ColumnOverrides col = (ColumnOverrides)method.getDeclaringClass().getAnnotation(ColumnOverrides.class);

                        for (ColumnOverride o : col.value()) {
                            if (o.propertyName().equals(field.getName()))
                                fieldname = o.column();
                        }
                    }

                    if (fieldname != null)
                        idFields.add(fieldname);
                }
            }
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,idFields);

        return idFields;
    }

    /**
     * Gets the nested class.
     *
     * @param field the field
     * @return the nested class
     * @throws ClassNotFoundException the class not found exception
     */
    private Class getNestedClass(final Field field) throws ClassNotFoundException {

        final String METHOD_NAME = "getNestedClass";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,field);

        // The field must be parameterized, or this cast throws ClassCastException.
        ParameterizedType pType = (ParameterizedType) field.getGenericType();
        Type[] typeArguments = pType.getActualTypeArguments();

        if (typeArguments.length != 1)
            throw new DataRuntimeException(Messages.__("PARAMETERIZED_TYPE"));

        Type type = typeArguments[0];
        Class returnValue = parseType(type);

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,returnValue);
        return returnValue;
    }

    /**
     * New or existing collection.
     *
     * @param bean the bean
     * @param field the field
     * @return the collection
     * @throws IllegalArgumentException the illegal argument exception
     * @throws IllegalAccessException the illegal access exception
     * @throws InstantiationException the instantiation exception
     */
    private Collection newOrExistingCollection(final Object bean, final Field field) throws IllegalArgumentException, IllegalAccessException, InstantiationException {

        final String METHOD_NAME = "newOrExistingCollection";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,new Object[]{bean, field});

        Collection sublist = null;
        if (null == BeanUtils.getValue(bean,field.getName())) {
            sublist = newDefaultInstance(field.getType());
        } else {
            sublist = (Collection)BeanUtils.getValue(bean,field.getName());
        }

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,sublist);
        return sublist;
    }

    /**
     * Parses the type.
     *
     * @param type the type
     * @return the class
     * @throws ClassNotFoundException the class not found exception
     */
    private Class parseType(final Type type) throws ClassNotFoundException {

        final String METHOD_NAME = "parseType";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,type);

        Class returnValue = parseType(type.toString());

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,returnValue);
        return returnValue;
    }

    /**
     * Parses the type.
     *
     * @param s the type name, possibly prefixed with "class "
     * @return the class
     * @throws ClassNotFoundException the class not found exception
     */
    private Class parseType(String s) throws ClassNotFoundException {

        final String METHOD_NAME = "parseType";
        if( logger.isLoggable(Level.FINER) ) logger.entering(CLASS_NAME,METHOD_NAME,s);

        // Strips the "class " prefix from the Type's toString, so only plain class arguments
        // resolve. For example, "class a.B" becomes "a.B". The root class's loader also finds
        // classes of the application's scripts.
        s = s.replaceAll("class ","").replaceAll(";","");

        Class returnValue = Class.forName(s, true, root.getClassLoader());

        if( logger.isLoggable(Level.FINER) ) logger.exiting(CLASS_NAME,METHOD_NAME,returnValue);
        return returnValue;
    }

}
