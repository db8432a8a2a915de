package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.annotation.Column;
import com.ibm.pdq.annotation.ColumnOverride;
import com.ibm.pdq.annotation.ColumnOverrides;
import com.ibm.pdq.runtime.exception.DataRuntimeException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection helpers that match bean fields and get/set/is methods to database column names.
 */
public class PropertyIntrospector
{

  public List<Field> getFields(Class beanClass)
  {

    List<Field> fieldArray = new ArrayList<Field>();

    // Walks from the given class up to, but not including, Object, so subclass fields come before
    // inherited ones. Private and static fields are included. A null class gives an empty list.
    while (beanClass != null && beanClass != Object.class)
    {
      Field[] field = beanClass.getDeclaredFields();
      if (field != null)
      {
        for (int i = 0; i < field.length; i++)
          fieldArray.add(field[i]);

      }
      beanClass = beanClass.getSuperclass();
    }

    return fieldArray;

  }

  /**
   * 
   * Take the List of Field objects and return the Field object whose Column annotation matches the passed in one ie: try to match from
   * a column in the database table to a corresponding field in the bean object
   * 
   * @param fieldsArray List of Field objects
   * @param columnName String column name to mapped to the field
   * @return Field object
   */
  public Field mapAnnotations(List<Field> fieldsArray, String columnName)
  {
    for (Field field : fieldsArray)
    {
      // The first match wins and names compare ignoring case. Because subclass fields come first,
      // a subclass field wins over an inherited field with the same column name.
      if (isAnnotationPresent(field, Column.class) && getAnnotation(field, Column.class).name().equalsIgnoreCase(columnName))
        return field;
    }

    return null;
  }

  public boolean isAnnotationPresent(Field field, Class<? extends Annotation> annotationClass)
  {

    return field.isAnnotationPresent(annotationClass);

  }

  private <T extends Annotation> T getAnnotation(Field field, Class<T> annotationClass)
  {

    return field.getAnnotation(annotationClass);

  }

  /**
     * This method retrieves the ColumnOverride annotations dynamically
     * 
     * @param clazz class which contains the annotation
     * @return map of property name to lower-cased column name, or null if no overrides are present
     */
    public Map<String, String> getColumnOverideAnnotations(Class<?> clazz)
    {

        Map<String, String> columnOverrideMap = null;

        boolean foundColumnOverrides = false;
        boolean foundColumnOverride = false;

        if (clazz.isAnnotationPresent(ColumnOverrides.class))
        {
            // When both annotations are present on the class, the check in the next block is the
            // one that throws.
            if (foundColumnOverride)
            {
                throw new DataRuntimeException("Class \"" + clazz.getCanonicalName() +
                    "\" ColumnOverrides can not be combined with ColumnOverride annotations");
            }
            else
            {
                foundColumnOverrides = true;
                ColumnOverride[] columnOverrides = clazz.getAnnotation( ColumnOverrides.class ).value();
                // A ColumnOverrides with an empty value array still yields an empty, non-null map.
                if ( columnOverrides != null )
                {
                    columnOverrideMap = new HashMap<String, String>();
                    for ( ColumnOverride override : columnOverrides )
                    {
                        addOverideToMap( columnOverrideMap, override );
                    }
                }
            }
        }
        if (clazz.isAnnotationPresent(ColumnOverride.class))
        {
            // A class with both ColumnOverrides and ColumnOverride always throws here, because the
            // block above has already set this flag.
            if (foundColumnOverrides)
            {
                throw new DataRuntimeException("Class \"" + clazz.getCanonicalName() +
                    "\" ColumnOverride can not be combined with ColumnOverrides annotations");
            }
            else
            {
                foundColumnOverride = true;
                ColumnOverride override = clazz.getAnnotation( ColumnOverride.class );
                columnOverrideMap = new HashMap<String, String>();
                addOverideToMap( columnOverrideMap, override );
            }
        }
        return columnOverrideMap;
    }

    private void addOverideToMap( Map<String, String> columnOverrideMap, ColumnOverride override )
    {
        String fieldName = getAnnotationValue( override, "propertyName", "" );
        String databaseColumnName = getAnnotationValue( override, "column", "" );
        // Column names are lower-cased but property names are kept as written. If a property name
        // repeats, the last column given for it wins.
        columnOverrideMap.put( fieldName, databaseColumnName.toLowerCase() );
    }

    /**
     * Any reflective failure, such as a missing member, returns the default instead of throwing.
     * The cast is unchecked, so a wrong T only fails at the caller.
     */
    protected <T> T getAnnotationValue( Annotation annotation, String name, T defaultValue )
    {
        try
        {
            Class annotationType = annotation.annotationType();
            Method sqlMethod = annotationType.getMethod( name, (Class[]) null );
            return (T) sqlMethod.invoke( annotation, (Object[]) null );
        }
        catch ( Exception e )
        {
            return defaultValue;
        }
    }
    
    public Field getFieldFromFieldArray( List<Field> fieldsArray, String columnName )
    {
        // Matches on the Java field name ignoring case, not on any Column annotation.
        for ( Field field : fieldsArray )
            if ( field.getName().equalsIgnoreCase( columnName ) )
                return field;

        return null;
    }
    
    /**
     * This method retrieves the Column annotation dynamically by mapping the
     * value( like "name" to java method getName)
     *
     * @param field
     * @return columnName from Annotations
     */
    protected  String getColumnAnnotationFromField(Field field) {

        String columnName = null;

        if (isAnnotationPresent(field, Column.class)) {
            Annotation columnAnnot = getAnnotation(field, Column.class);
            // Stays null when the annotation is absent or its name cannot be read.
            columnName = getAnnotationValue(columnAnnot, "name", null);
        }

        return columnName;
    }
    
    /**
     * This method retrieves the List of Method Objects that are of type get/set/is.
     * 
     * @param beanClass class whose public methods are examined
     * @return List of Method Objects that are of type get/set/is.
     */
    public List<Method> getMethods(Class beanClass)
    {

        List<Method> methodArray = new ArrayList<Method>();

        // getMethods returns public methods only, including inherited ones, so JDK-declared
        // methods are filtered out below.
        Method[] methods = beanClass.getMethods();

        if (methods != null)
        {
            for (int i = 0; i < methods.length; i++)
            {
                String declaringClassName = methods[i].getDeclaringClass().getName();
                Type returnType = methods[i].getReturnType();
                
                // Discard if its belongs to packages java.* or javax.*
                // These classes are usually framework classes
                if ( declaringClassName.startsWith( "java." ) || declaringClassName.startsWith( "javax." ) )
                {
                    continue;
                }

                String methodName = methods[i].getName();
                // Getters need no parameters and a non-void return. "is" methods must return
                // boolean or Boolean. Setters must return void and take exactly one parameter.
                if (methodName.startsWith("get") && !returnType.equals(void.class))
                {
                    if ((methods[i].getGenericParameterTypes()).length == 0)
                        addMethodToArray(methodArray, methods, i);

                }
                else if (methodName.startsWith("is")
                            && (returnType.equals(boolean.class) || returnType.equals(Boolean.class)))
                {
                    if ((methods[i].getGenericParameterTypes()).length == 0)
                        addMethodToArray(methodArray, methods, i);

                }
                else if (methodName.startsWith("set") && returnType.equals(void.class))
                {
                    if ((methods[i].getGenericParameterTypes()).length == 1)
                        addMethodToArray(methodArray, methods, i);

                }
            }
        }

        return methodArray;

    }

    private void addMethodToArray(List<Method> methodArray, Method[] methods, int i)
    {
        int methodModifier = methods[i].getModifiers();

        // add the method only if its public and not of type abstract or volatile
        if (Modifier.isPublic(methods[i].getModifiers())
                    && !Modifier.isAbstract(methodModifier) && !Modifier.isVolatile(methodModifier))
        {
            methodArray.add(methods[i]);
        }

    }

    /**
     * 
     * Take the List of Method objects and return the Method object whose Column annotation matches the passed in column name
     * 
     * @param methodArray List of method objects
     * @param columnName String column name to be matched
     * @return matching Method object or null
     */
    public Method mapAnnotations_2(List<Method> methodArray, String columnName)
    {
        for (Method method : methodArray)
        {

            // Same rules as for fields: the first match wins and the comparison ignores case.
            if (isAnnotationPresent(method, Column.class) && getAnnotation(method, Column.class).name().equalsIgnoreCase(columnName))
                return method;
        }

        return null;
    }


    public boolean isAnnotationPresent(Method method, Class<? extends Annotation> annotationClass)
    {

        return method.isAnnotationPresent(annotationClass);

    }

    private <T extends Annotation> T getAnnotation(Method method, Class<T> annotationClass)
    {

        return method.getAnnotation(annotationClass);

    }
    
    /**
     * This method retrieves the Column annotation dynamically by mapping the
     * value( like "name" to java method getName)
     *
     * @param method
     * @return columnName from Annotations
     */
    protected  String getColumnAnnotationFromMethod(Method method) {

        String columnName = null;

        if (isAnnotationPresent(method, Column.class)) {
            Annotation columnAnnot = getAnnotation(method, Column.class);
            columnName = getAnnotationValue(columnAnnot, "name", null);
        }

        return columnName;
    }

}
