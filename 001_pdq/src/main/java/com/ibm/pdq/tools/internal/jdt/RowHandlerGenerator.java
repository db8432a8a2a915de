package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.tools.exception.GenerationException;

import java.util.List;
import java.util.Map;

/**
 * The only state kept is the target buffer, so one instance can write several handlers, one after
 * another, into the same output.
 */
public class RowHandlerGenerator
{

  //========================================================================
  // Field Summary
  //========================================================================
  private static final String copyrightNotice                = "© Copyright Sample Vendor 2006, 2007";

  /**
   * Every method appends here and none clears it, so the text of successive calls builds up in
   * call order.
   */
  private StringBuilder       stringBuffer_           = null;

  //========================================================================
  // Constructor Summary
  //========================================================================

  public RowHandlerGenerator(ClassInfo classInfo, StringBuilder stringBuffer)
  {
    this.stringBuffer_ = stringBuffer;
  }

  //========================================================================
  // Method Summary
  //========================================================================

  public void generateRowHandler(MethodInfo methodInfo, TypeInfo returnType)
  {
    // Header and body both use the base type, so the handler's generic parameter and the object
    // built in the body are the same type.
    TypeInfo baseReturnType = returnType.getBaseType();
    generateRowHandlerHeader(methodInfo, baseReturnType);
   
    

    JavaType javaType = baseReturnType.getJavaType();
    // MAP builds a name-to-value map, the four collection kinds build a collection of beans, and
    // every other type goes to bean or single-value mapping.
    switch (javaType)
    {
      case MAP:
        generateCodeToCreateAndPopulateMap(methodInfo, baseReturnType);
        break;
      case LIST:
      case ITERABLE:      
      case ITERATOR:
      case COLLECTION:
        generateCodeToCreateReturnCollation (methodInfo, baseReturnType);
        break;
      default:
        generateCodeToCreateAndPopulateObject(methodInfo, baseReturnType);
        break;
    }
    // Closes the handle method and class that the header opened; each body branch must leave
    // returnObject assigned before this runs.
    generateRowHandlerFooter();
  }

  private void generateCodeToCreateReturnCollation(MethodInfo methodInfo, TypeInfo baseReturnType)
  {
    // Both arrays come from the same result metadata and are indexed by 0-based column position;
    // JDBC column numbers in the emitted code are this index plus one.
    String[] fieldNames = methodInfo.getResultMetaDataInfo().getFieldNames();
    String[] fieldTableNames = methodInfo.getResultMetaDataInfo().getTableNames();
 

    // a single "this" column maps the whole row onto the return object
    if (fieldNames.length == 1 && fieldNames[0].equalsIgnoreCase("this")) {
        // The whole first column is cast to the collection type instead of building a new one.
        stringBuffer_.append("      returnObject = (" + baseReturnType.getTypeName() + ") rs.getObject (1);\n");
    } else {      
        // The emitted code calls a no-argument constructor on the collection type, so that type
        // must be instantiable.
        stringBuffer_.append("      returnObject = new " + baseReturnType.getTypeName () + " ();\n\n");
    }
        
    // i is pre-incremented, so the first element variable is returnObject1, the second
    // returnObject2, and so on.
    int i = 0;
    List <TypeInfo> baseParamertizedType = baseReturnType.getParameterizedType();
    for (TypeInfo typeInfo : baseParamertizedType)
    {
       // Passing true makes the bean method declare a new local variable. Each parameterized type
       // is filled from the full column list; with a single "this" column this call throws.
       generateCodeToCreateAndPopulateBean(methodInfo, typeInfo, fieldNames, fieldTableNames, "returnObject" + ++i, true);
       stringBuffer_.append("      returnObject.add (returnObject" + i + ");\n\n");
    }
  }

  /*
   * Generate the code to create the bean properties from the field names and
   * field table names.
   * 
   * If the resultset metadata for this particular method has patterns in
   * it for mapping tables to bean properties, this information will be 
   * used to do the mapping.  
   */
  
  private void generateCodeToCreateAndPopulateBean(MethodInfo methodInfo, TypeInfo  baseReturnType, String[] fieldNames, String[] fieldTableNames,
      String returnObjectName, boolean instantiateNewObject)
  {
    // A single "this" column can only be cast into the existing returnObject; a new local bean
    // cannot be built that way, so the instantiating case is rejected.
    if (fieldNames.length == 1 && fieldNames[0].equalsIgnoreCase ("THIS")) {
        
        if (instantiateNewObject)
            throw new GenerationException ("For the method " + methodInfo.getMethodName() +
                    ", there is no current support QOC to return results for multiple beans", null, null, methodInfo);
        stringBuffer_.append("      returnObject = (" + baseReturnType.getTypeName() + ") rs.getObject (1);\n");
        // Returning here skips all per-property mapping, because the cast object already holds the
        // row.
        return;
    } else {      
        // A new local variable is declared when true; otherwise the existing variable, such as the
        // handler's returnObject parameter, is assigned.
        if (instantiateNewObject)
            stringBuffer_.append("      " + baseReturnType.getTypeName () + " " + returnObjectName + " = new " + baseReturnType.getTypeName () + " ();\n");
        else
            stringBuffer_.append("      " + returnObjectName + " = new " + baseReturnType.getTypeName () + " ();\n");
    }
    
    String returnValueClassFullyQualifiedName = baseReturnType.getFullyQualifiedName();
    // The fully qualified name is needed below, both to build table-pattern keys and to compare
    // with RSM bean class names.
    if (null == returnValueClassFullyQualifiedName || returnValueClassFullyQualifiedName.trim().equals("")) {
        throw new GenerationException ("For the method " + 
                methodInfo.getMethodName () + ", the return type is not properly set in baseReturnType.  An internal" +
                                          "error occurred.", null, null, methodInfo);
    }
    
    // A null map means no pattern of that kind was registered for the method.
    Map<String, String> tableMappingFromPatterns = null;
    Map<Integer, String> beanMappingFromRSMPatterns = null;
    Map<Integer, String> propertyMappingFromRSMPatterns = null;

    if (null != methodInfo.getPatternContainer ()) {
        
        //LOGIC: get the patterns registered for this method
        tableMappingFromPatterns = 
            methodInfo.getPatternContainer ().getTablePattern();
            
        beanMappingFromRSMPatterns = 
            methodInfo.getPatternContainer ().getBeanMappingForRSM();
            
        propertyMappingFromRSMPatterns =
            methodInfo.getPatternContainer ().getPropertyMappingForRSM();
        
    }
    
    // LOGIC: Don't allow both a TABLE_MAPPING and a RSM_MAPPING at the same time
    if (null != tableMappingFromPatterns && 
            ((null != beanMappingFromRSMPatterns) || (null != propertyMappingFromRSMPatterns)))
        throw new GenerationException ("Table mapping patterns and RSM patterns both provided for the method " + 
                methodInfo.getMethodName () + ".  At most one of these two pattern types may be used.", 
                null, null, methodInfo);

    //LOGIC: generate a flag here so we don't have to lookup maps later
    boolean noPatternsProvided = (null == tableMappingFromPatterns &&
                                  null == beanMappingFromRSMPatterns &&
                                  null == propertyMappingFromRSMPatterns);
    
    // Bean introspection is done once for all columns; an invalid bean aborts generation with the
    // bean's own error text.
    BeanInformation beanInfo = methodInfo.getOutputBeanInfo(baseReturnType);
    if (!beanInfo.isValidBean())
    {
      throw new GenerationException("Problems found in the bean " + beanInfo.getErrorString(), null, null, methodInfo);
    }
    
    // This is a generic setter taking a property name and value, used as the last fallback. It is
    // null when the bean has none.
    String setMethod =  beanInfo.getParameterWrapperForSetMethod();
    
    for (int ii = 0; ii < fieldNames.length; ii++)
    {
        // These values are reset for each column, so a match on one column never carries over to
        // the next.
        String beanFromRSMPatternClassName = null;
        boolean returnValueClassNameMatchesBeanFromTablePatternClassNameAndNotNull = false;
        boolean returnValueClassNameMatchesBeanFromRSMPatternClassNameAndNotNull = false;
        
        // LOGIC: first check to see if table mapping patterns will be used
        String tableFromTablePatternClassName = null; 
        if (null != tableMappingFromPatterns) {
            
            //LOGIC: get table name from resultset metadata
            String tableNameFromRSMetaDataInfo = methodInfo.getResultMetaDataInfo ().getTableNames ()[ii];
            
            if (null != tableNameFromRSMetaDataInfo && !tableNameFromRSMetaDataInfo.trim ().equals ("")) {

                //LOGIC: construct key for table map    
                String keyForTableAndBeanNameForTableAlias = 
                    tableNameFromRSMetaDataInfo.toLowerCase()+"=>"+
                    returnValueClassFullyQualifiedName.toLowerCase();
                
                tableFromTablePatternClassName = tableMappingFromPatterns.get (keyForTableAndBeanNameForTableAlias);
                // Any non-null value under the key counts as a match for this bean.
                if (null != tableFromTablePatternClassName) 
                    returnValueClassNameMatchesBeanFromTablePatternClassNameAndNotNull = true;
            }    
        }
        
        // LOGIC: see if there are RSM patterns provided
        if (null != beanMappingFromRSMPatterns && !beanMappingFromRSMPatterns.equals ("")) {
            // RSM pattern maps are keyed by 1-based column number, hence ii+1.
            beanFromRSMPatternClassName = beanMappingFromRSMPatterns.get (ii+1);
        }
        
        //LOGIC: see if the return value class name matches the bean classname specified in the rsm pattern
        returnValueClassNameMatchesBeanFromRSMPatternClassNameAndNotNull = returnValueClassFullyQualifiedName.equals (beanFromRSMPatternClassName);

        //LOGIC: map the column when no patterns were provided or one of the patterns matches this bean
        
        if (noPatternsProvided ||
            returnValueClassNameMatchesBeanFromTablePatternClassNameAndNotNull ||
            returnValueClassNameMatchesBeanFromRSMPatternClassNameAndNotNull) {

            BeanPropertyInformation propertyIntrospector = null;
            //LOGIC:  see if there are RSM patterns provided 
            String propertyNameFromRSMPatterns = null;
            if (null != propertyMappingFromRSMPatterns && !propertyMappingFromRSMPatterns.equals ("")) {
                propertyNameFromRSMPatterns = propertyMappingFromRSMPatterns.get (ii+1);
            }
            TypeInfo propertyTypeInfo = null;
            // A property name from an RSM pattern replaces the column name for the lookup; both
            // lookups ignore case.
            if(null != propertyNameFromRSMPatterns)
            {
              propertyIntrospector = beanInfo.getPropertyUsingCaseInSensitiveName(propertyNameFromRSMPatterns);
              propertyTypeInfo = getTypeInfo(beanInfo, propertyNameFromRSMPatterns);
            }
            else
            {
              propertyIntrospector = beanInfo.getPropertyUsingCaseInSensitiveName(fieldNames[ii]);
              propertyTypeInfo = getTypeInfo(beanInfo, fieldNames[ii]);
            }
            
            // This stays null when neither a property type nor a generic setter is available; the
            // check before each emitted assignment then rejects the column.
            String valueToBeSetAsValueOfProperty = null;
            
            // Without a known property type, fall back to getObject for the generic set method
            if (null != propertyTypeInfo)
              valueToBeSetAsValueOfProperty = generateGetterMethodString (propertyTypeInfo.getJavaType(), ii +1, methodInfo);
            else if (null != setMethod)
              valueToBeSetAsValueOfProperty = generateGetterMethodString (JavaType.OBJECT, ii +1, methodInfo);
           
            
            String writeMethod= null;
            String propertyFieldName = null;
            // Targets are tried in this order: the property's write method, then its public field,
            // then the generic setter. A column with no property and no generic setter emits
            // nothing.
            if(null != propertyIntrospector && null != (writeMethod = propertyIntrospector.getWriteMethod()))
            {
              checkAndThrowExceptionForPropertyNotFound(methodInfo, fieldNames, ii, valueToBeSetAsValueOfProperty);
              stringBuffer_.append("      " + returnObjectName + "." + writeMethod + "(" + valueToBeSetAsValueOfProperty + "); \n");
            }
            else if (null != propertyIntrospector && null != (propertyFieldName = propertyIntrospector.getField()))
            {
              checkAndThrowExceptionForPropertyNotFound(methodInfo, fieldNames, ii, valueToBeSetAsValueOfProperty);
              stringBuffer_.append("      " + returnObjectName +  "." + propertyFieldName + " = " + valueToBeSetAsValueOfProperty + "; \n");
            }
            else if (null != setMethod)
            {
              checkAndThrowExceptionForPropertyNotFound(methodInfo, fieldNames, ii, valueToBeSetAsValueOfProperty);
              // The generic setter receives the column name lowercased. For example, column DEPT
              // becomes the key "dept", passed along with the value expression.
              stringBuffer_.append("      " + returnObjectName + "." + setMethod + "( \"" + fieldNames[ii].toLowerCase() + "\" , " + valueToBeSetAsValueOfProperty + "); \n");
            }
        }
    }
  }

  private void checkAndThrowExceptionForPropertyNotFound(MethodInfo methodInfo, String[] fieldNames, int ii,
      String valueToBeSetAsValueOfProperty)
  {
    // A null value expression means no getter could be chosen for this column, so the column is
    // reported as unresolved.
    if(valueToBeSetAsValueOfProperty == null) 
      throw new GenerationException("For the method " + methodInfo.getMethodName() + ", the column name " + fieldNames[ii] + " was not resolved. ", null, null, methodInfo);
  }

  private void generateCodeToCreateAndPopulateObject(MethodInfo methodInfo, TypeInfo baseReturnType)
  {
    String[] fieldNames = methodInfo.getResultMetaDataInfo().getFieldNames();
    String[] fieldTableNames = methodInfo.getResultMetaDataInfo().getTableNames();
 

    // Beans are filled straight into returnObject (false means assignment, not declaration),
    // because the header declares returnObject as a parameter of handle.
    if (baseReturnType.isBeanType())      
    {        
      generateCodeToCreateAndPopulateBean(methodInfo, baseReturnType, fieldNames, fieldTableNames, "returnObject", false);      
    }
    else
    {
      // A non-bean return type can hold only one value, so the result must have exactly one
      // column.
      if (fieldNames.length != 1)
        throw new GenerationException("Could not map resultset to method " + methodInfo.getMethodName() + " return type", null, null, methodInfo);
      generateCodetoReturnConstantType(baseReturnType, methodInfo);      
    }
  }

  private void generateCodetoReturnConstantType(TypeInfo baseReturnType, MethodInfo methodInfo)
  {
    JavaType javaType = baseReturnType.getJavaType();

    // Always reads column 1 and never wraps the value in testNull, so boxed and primitive variants
    // share one getter. CHARACTER is read with getString, and OBJECT or any other type not listed
    // throws.
    switch (javaType)
    {
      case BIGDECIMAL:
        stringBuffer_.append("      returnObject = rs.getBigDecimal (1);\n");
        break;
      case BLOB:
        stringBuffer_.append("      returnObject = rs.getBlob (1);\n");
        break;
      case BOOLEAN:
      case SIMPLE_BOOLEAN:
        stringBuffer_.append("      returnObject = rs.getBoolean (1);\n");
        break;
      case BYTE:
      case SIMPLE_BYTE:
        stringBuffer_.append("      returnObject = rs.getByte (1);\n");
        break;
      case BYTE_ARRAY:
      case SIMPLE_BYTE_ARRAY:
        stringBuffer_.append("      returnObject = rs.getBytes (1);\n");
        break;
      case CLOB:
        stringBuffer_.append("      returnObject = rs.getClob (1);\n");
        break;
      case DOUBLE:
      case SIMPLE_DOUBLE:
        stringBuffer_.append("      returnObject = rs.getDouble (1);\n");
        break;
      case DATE:
        stringBuffer_.append("      returnObject = rs.getDate (1);\n");
        break;
      case TIME:
        stringBuffer_.append("      returnObject = rs.getTime (1);\n");
        break;
      case TIMESTAMP:
        stringBuffer_.append("      returnObject = rs.getTimestamp (1);\n");
        break;
      case FLOAT:
      case SIMPLE_FLOAT:
        stringBuffer_.append("      returnObject = rs.getFloat (1);\n");
        break;
      case INTEGER:
      case SIMPLE_INTEGER:
        stringBuffer_.append("      returnObject = rs.getInt (1);\n");
        break;
      case LONG:
      case SIMPLE_LONG:
        stringBuffer_.append("      returnObject = rs.getLong (1);\n");
        break;
      case SHORT:
      case SIMPLE_SHORT:
        stringBuffer_.append("      returnObject = rs.getShort (1);\n");
        break;
      case CHARACTER:
      case SIMPLE_CHAR:
      case STRING:
        stringBuffer_.append("      returnObject = rs.getString (1);\n");
        break;
      case INPUTSTREAM:
        stringBuffer_.append("      returnObject = rs.getBinaryStream (1);\n");
        break;
      case READER:
        stringBuffer_.append("      returnObject = rs.getCharacterStream (1);\n");
        break;
      default:
        throw new GenerationException("Unkown type " + javaType, null, null, methodInfo);
    }
  }

  private void generateRowHandlerFooter()
  {
    // These lines close the handle method and the handler class opened by
    // generateRowHandlerHeader.
    stringBuffer_.append("    \n");
    stringBuffer_.append("      return returnObject;\n");
    stringBuffer_.append("    }\n");
    stringBuffer_.append("  }\n\n");

  }

  private void generateCodeToCreateAndPopulateMap(MethodInfo methodInfo, TypeInfo returnType)
  {
    // Keys are the metadata field names. A later column with a duplicate name overwrites the
    // earlier value, and HashMap keeps no column order.
    stringBuffer_.append("      returnObject = new java.util.HashMap<String, Object>();\n");

    MetaDataInfo resultSetMetaData = methodInfo.getResultMetaDataInfo();
    // This loops to getColumnCount and indexes getFieldNames with the same counter, so the two
    // must agree in length; JDBC positions are index + 1.
    for (int index = 0; index < resultSetMetaData.getColumnCount(); index++)
    {
      stringBuffer_.append("      returnObject.put (\"" + resultSetMetaData.getFieldNames()[index] + "\", " + "rs.getObject ("
          + (index + 1) + "));\n");
    }

  }

  private void generateRowHandlerHeader(MethodInfo methodInfo, TypeInfo returnType)
  {
    // The generic type name is used both as the RowHandler type argument and in the handle
    // signature. The caller's returnObject arrives as a parameter, and the bodies assign to it.
    String baseReturnTypeNameToUse = TypeHelper.getTypeNameForGenerics(returnType);

    stringBuffer_.append("  public static class " + methodInfo.getRowHandlerClassName () + " implements RowHandler<" + baseReturnTypeNameToUse + ">\n");
    stringBuffer_.append("  {\n");
    stringBuffer_.append("    public " + baseReturnTypeNameToUse + " handle (java.sql.ResultSet rs, " + baseReturnTypeNameToUse
        + " returnObject) throws java.sql.SQLException\n");
    stringBuffer_.append("    {\n");
  }

  /**
   * key is concatenated as text, and callers pass a 1-based column number. Boxed types are wrapped
   * in testNull with rs.wasNull() so the emitted code can turn SQL NULL into null; SIMPLE_ types
   * are read directly.
   */
  private String generateGetterMethodString(JavaType javaType, Object key, MethodInfo methodInfo)
  {
    switch (javaType)
    {
      case BIGDECIMAL:
        return "rs.getBigDecimal (" + key + ")";
      case BLOB:
        return "rs.getBlob (" + key + ")";
      case BOOLEAN:
        return "testNull (rs.getBoolean (" + key + "), rs.wasNull ())";
      case SIMPLE_BOOLEAN:
        return "rs.getBoolean (" + key + ")";
      case BYTE:
        return "testNull (rs.getByte (" + key + "), rs.wasNull ())";
      case SIMPLE_BYTE:
        return "rs.getByte (" + key + ")";
      case BYTE_ARRAY:
      case SIMPLE_BYTE_ARRAY:
        return "rs.getBytes (" + key + ")";
      case CLOB:
        return "rs.getClob (" + key + ")";
      case DOUBLE:
        return "testNull (rs.getDouble (" + key + "), rs.wasNull ())";
      case SIMPLE_DOUBLE:
        return "rs.getDouble (" + key + ")";
      case DATE:
        return "rs.getDate (" + key + ")";
      case TIME:
        return "rs.getTime (" + key + ")";
      case TIMESTAMP:
        return "rs.getTimestamp (" + key + ")";
      case FLOAT:
        return "testNull (rs.getFloat (" + key + "), rs.wasNull ())";
      case SIMPLE_FLOAT:
        return "rs.getFloat (" + key + ")";
      case INTEGER:
        return "testNull (rs.getInt (" + key + "), rs.wasNull ())";
      case SIMPLE_INTEGER:
        return "rs.getInt (" + key + ")";
      case LONG:
        return "testNull (rs.getLong (" + key + "), rs.wasNull ())";
      case SIMPLE_LONG:
        return "rs.getLong (" + key + ")";
      case SHORT:
        return "testNull (rs.getShort (" + key + "), rs.wasNull ())";
      case SIMPLE_SHORT:
        return "rs.getShort (" + key + ")";
      case CHARACTER:
        return "testNull (rs.getString (" + key + "), rs.wasNull ())";
      case SIMPLE_CHAR:
      case STRING:
        return "rs.getString (" + key + ")";
      case INPUTSTREAM:
        return "rs.getBinaryStream (" + key + ")";
      case READER:
        return "rs.getCharacterStream (" + key + ")";
      case OBJECT:
        return "rs.getObject (" + key + ")";  
      default:
        throw new GenerationException("Unkown type " + javaType, null, null, methodInfo);
    }
  }
  
  /**
   * Returns null when the bean has no property of that name (case ignored), which tells the caller
   * to use the generic setter or skip the column.
   */
  private TypeInfo getTypeInfo(BeanInformation beanInfo, String fieldName)
  {
    BeanPropertyInformation property = beanInfo.getPropertyUsingCaseInSensitiveName(fieldName);
    if(property != null)
      return property.getPropertyTypeInfo(); 
    else
      return null;
  }
  
  public void generateGeneratedKeyRowHandler(MethodInfo methodInfo, List<TypeInfo> parameterList)
  {
    if(!methodInfo.hasAutoGeneratedKeys())
      return;
    if (methodInfo.getSqlStatementType() != SqlStatementType.UPDATE && methodInfo.getSqlStatementType() != SqlStatementType.INSERT)
      return;
    
    // The first parameter type names the bean class, and the first input bean entry supplies its
    // properties and key list; both are assumed to describe the same bean.
    TypeInfo beanType = parameterList.get(0);
    
    BeanInformation beanInfo = (BeanInformation)methodInfo.getInputBeanInfo().get(0);
    String beanName = beanType.getTypeName();
    
    
    List<String> generatedKeys = ((BeanInformation)methodInfo.getInputBeanInfo().get(0)).getAutoGeneratedKeys();

    
    
     // With no key list, nothing is written at all, so no handler class is opened.
     if(generatedKeys == null) return;
     
     generateFactoryHeaderForAutoGeneratedKeys(methodInfo.getRowHandlerClassName(), beanName);
     generateCodeToSetValueUsingSetterMethodsAndFields(beanInfo, generatedKeys, methodInfo);
     // The body already ends with "return bean", so only the method and class braces remain to
     // close.
     stringBuffer_.append("    }\n");
     stringBuffer_.append("  }\n\n");      
  }
  
  
  private void generateCodeToSetValueUsingSetterMethodsAndFields(BeanInformation beanInfo,  List<String> generatedKeyFields, MethodInfo methodInfo)
  {
    // Keys are read from result columns by position in list order. For example, keys [id, code]
    // put column 1 into id and column 2 into code.
    int i = 1;
    for (String fieldName: generatedKeyFields)
    {
      String writeMethodName = null;
      BeanPropertyInformation property = beanInfo.getPropertyUsingCaseInSensitiveName(fieldName);
      if(property != null)
      {
        TypeInfo fieldType = null;        
        fieldType = property.getPropertyTypeInfo();
        if ((writeMethodName = property.getWriteMethod()) != null)
        {
          
          // A write method is used when present; otherwise the property's field is assigned
          // directly.
          stringBuffer_.append ("      bean." + writeMethodName + " (" + generateGetterMethodString(fieldType.getJavaType(), i, methodInfo) + "); \n");
        }
        else
          stringBuffer_.append ("      bean." + property.getField() + " = " + generateGetterMethodString(fieldType.getJavaType(), i, methodInfo) + "; \n");
        i++;
      }
      else
        throw new GenerationException ("Accessor method required. Setting fields directly is currently not supported", null, null, methodInfo);
    }
    stringBuffer_.append("      return bean; \n");
  }
  
  private void generateFactoryHeaderForAutoGeneratedKeys(String factoryName, String beanName)
  {
    // Unlike the main header, this class is protected and names RowHandler by its fully qualified
    // name; the bean comes in as the handle parameter "bean".
    stringBuffer_.append("  protected static class " + factoryName + " implements " + RowHandler.class.getName()+ "<" + beanName + ">\n");
    stringBuffer_.append("  {\n");
    stringBuffer_.append("    public " + beanName + " handle (java.sql.ResultSet rs, " + beanName
        + " bean) throws java.sql.SQLException\n");
    stringBuffer_.append("    {\n");
  }


}
