/*
 * Turns one described data-access method into generated Java source by appending text to a shared
 * StringBuilder. generate first writes the method body, which forwards its arguments to a query,
 * call, update or batched-update call. It then writes a static StatementDescriptor field whose
 * positional arguments carry the SQL, flags, handler instances and JDBC metadata. It then has the
 * parameter, row and call handler generators, which share the same buffer, append any handler
 * classes the MethodInfo asks to have generated. Because every writer appends to one buffer, the
 * output order is exactly the order of the calls in generate.
 */
package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.tools.exception.GenerationException;

import java.sql.Types;
import java.util.List;

/**
 * This class provides method level code generation
 */

public class MethodGenerator
{
   private static final String copyrightNotice = "\u00a9 Copyright Example Corp. 2006, 2007";
   
   /**
    * Shared output buffer; the handler generators built in the constructor append to this same
    * instance, so nothing here copies or resets it.
    */
   private StringBuilder stringBuffer_;
   
   /**
    * Consulted while writing call arguments to decide whether QOC-style Object casts are needed
    * for array parameters.
    */
   private ClassInfo classInfo_;
   
   /**
    * Used twice per method when both apply: once for the result row handler and once for the
    * generated-key row handler.
    */
   private RowHandlerGenerator rowHandlerGenerator_;
   private CallHandlerGenerator callHandlerGenerator_;
   private ParameterHandlerGenerator parameterHandlerGenerator_;
      
   /**
    * Constructor sets up the handler generators that write to the same buffer
    * 
    * @param classInfo information about the class being generated
    * @param stringBuilder buffer receiving the generated code
    */
   public MethodGenerator (ClassInfo classInfo, StringBuilder stringBuilder)
   {
      super();
      
      stringBuffer_ = stringBuilder;
      
      classInfo_ = classInfo;
      
      // All three generators receive the same buffer, so their text lands directly after whatever
      // this class has appended so far.
      rowHandlerGenerator_ = new RowHandlerGenerator (classInfo_, stringBuffer_);
      callHandlerGenerator_ = new CallHandlerGenerator (classInfo_, stringBuffer_);
      parameterHandlerGenerator_ = new ParameterHandlerGenerator (classInfo_, stringBuffer_);
   }

   /**
    * Method to assist in the code generation from the SQL statement. 
    * 
    * @param methodInfo information about the method and its SQL statement
    */
   public void generate (MethodInfo methodInfo)
   {
      // The method body is written first and the descriptor second, so the descriptor field
      // follows the method that refers to it in the generated class.
      generateMethod (methodInfo);
      
      TypeInfo returnType = methodInfo.getReturnType ();
      
      generateStatementDescriptor (methodInfo);
      
      List<TypeInfo> parameterList = methodInfo.getParameterList ();
      
      if (methodInfo.getParameterHandlerType () == MethodInfo.HandlerType.GeneratedHandler)
      {
         parameterHandlerGenerator_.generateParameterHandler (methodInfo, parameterList);
      }
            
      // A row handler is generated only for queries whose return type's base type is not a JDBC
      // result set and whose MethodInfo requests a generated row handler.
      if (methodInfo.getSqlStatementType () == SqlStatementType.QUERY && 
          returnType.getBaseType ().getJavaType () != JavaType.JDBCRESULTSET &&
          methodInfo.getRowHandlerType () == MethodInfo.HandlerType.GeneratedHandler)
      {
         rowHandlerGenerator_.generateRowHandler (methodInfo, returnType);
      }
      
      if (methodInfo.getCallHandlerType () == MethodInfo.HandlerType.GeneratedHandler)
      {
         callHandlerGenerator_.generateCallHandler (methodInfo, returnType);
      }
      
      // This check does not look at the statement type, so a generated-key row handler is
      // requested for any method that has parameters and a generated row handler type.
      if (parameterList != null &&
          methodInfo.getRowHandlerType () == MethodInfo.HandlerType.GeneratedHandler)
      {
         rowHandlerGenerator_.generateGeneratedKeyRowHandler(methodInfo,parameterList);
      }

   }
   
   /**
    * Method to generate the method implementation that invokes the data access method 
    */
   private void generateMethod (MethodInfo methodInfo)
   {
      // CALL methods do not get the outer "return " prefix, because generateCodeToInvokeDataMethod
      // writes its own "return call (" when the result is not void.
      boolean isCall = (methodInfo.getSqlStatementType () == SqlStatementType.CALL);
      
      TypeInfo returnType = methodInfo.getReturnType ();
      boolean isVoid = returnType.getJavaType () == JavaType.VOID;
      
      // The SQL text goes above the method as a Java comment, split across lines by BindLexer.
      stringBuffer_.append (BindLexer.getJavaLineBreakCommentedString (methodInfo.getSql ()) + "\n");
      
      String modifier = methodInfo.getModifier ();
       // A null or empty modifier falls back to public, so the generated method is never
       // package-private by accident.
       if (modifier == null || "".equals (modifier))
      {
         modifier = "public";
      }
      
      stringBuffer_.append("  " + modifier + " " + returnType.getTypeString () + " " + methodInfo.getMethodName () + " (");
      
      List<TypeInfo> parameterList = methodInfo.getParameterList ();
      
      // Only the first parameter gets no leading ", "; the post-increment makes index 0 fail the
      // test once, then pass for every later parameter.
      int index = 0;
      if (parameterList != null)
      {
         for (TypeInfo parameter : parameterList)
         {
            if (index++ != 0)
            {
               stringBuffer_.append (", ");
            }
            
            stringBuffer_.append (parameter.getTypeString ());
         }
      }    

      stringBuffer_.append(")\n");
      stringBuffer_.append("  {\n    ");
      // For example, a query returning a List gives "return queryList (", while a void update
      // gives just "update (".
      if (!isVoid && !isCall)
      {
         stringBuffer_.append("return ");
      }
      
      generateCodeToInvokeDataMethod (methodInfo, isVoid);

      // if autogeneratedKeys support is used then the first parameter
      // is passed as an extra leading argument.
      if (methodInfo.hasAutoGeneratedKeys() && 
           (methodInfo.getSqlStatementType() == SqlStatementType.UPDATE
            || methodInfo.getSqlStatementType() == SqlStatementType.INSERT))
      {
         // The first parameter's name is written before the descriptor, so for a single bean
         // parameter b and descriptor D the call reads "update (b, D, b);".
         stringBuffer_.append (parameterList.get(0).getName() + ", ");
      }
      
      stringBuffer_.append(methodInfo.getStatementDescriptorInstanceName());
      
      // Array-returning queries also pass the element class, and Map.class is written for map
      // elements in place of the element type name.
      if (methodInfo.getSqlStatementType() == SqlStatementType.QUERY)
      {
         if (returnType.getJavaType() == JavaType.ARRAY)
         {
            TypeInfo baseType = returnType.getBaseType();
            if (baseType.getJavaType() == JavaType.MAP)
               stringBuffer_.append (", " + "Map.class");
            else
               stringBuffer_.append (", " + baseType.getTypeName () + ".class");
         }
      }
      
      // Starting at 1 makes every parameter, the first included, take a leading ", ", because the
      // descriptor name has already been written; with parameters a and b the tail reads "D, a,
      // b);".
      index = 1;
      if (parameterList != null)
      {
         for (TypeInfo parameter : parameterList)
         {
            if (index++ != 0)
            {
               stringBuffer_.append (", ");
            }
            
            if (classInfo_.isGenerateForQOC() && 
                  (methodInfo.getSqlStatementType() == SqlStatementType.QUERY) &&
                  (parameter.isArrayType()) && 
                  (parameter.getBaseType().getJavaType() != JavaType.OBJECT))
            {
               // When generating for QOC, array parameters are passed as Object
               // so that a single statement serves arrays of any element type.
               stringBuffer_.append ("(Object)");
            }
            stringBuffer_.append (parameter.getName ());
         }
      }

      stringBuffer_.append(");\n");
      stringBuffer_.append("  }\n\n");
   }

   // Determines whether the statement descriptor should flag the query
   // as returning only a single row.
   private boolean checkIfQueryIsSingleRowQuery(MethodInfo methodInfo, JavaType javaType)
   {
      // Returns true only for a QUERY whose return kind is one of the single-valued kinds listed
      // here (the same kinds that use queryFirst) and whose SQL BindLexer judges single-row
      // eligible; lists, iterators, arrays and result sets always give false.
      if (methodInfo.getSqlStatementType() == SqlStatementType.QUERY)      
      {
         switch (javaType)
         {
            case BEAN:
            case MAP:
            case BIGDECIMAL: 
            case BLOB:
            case BOOLEAN:
            case SIMPLE_BOOLEAN:
            case BYTE: 
            case SIMPLE_BYTE: 
            case BYTE_ARRAY: 
            case SIMPLE_BYTE_ARRAY: 
            case CLOB: 
            case DOUBLE:
            case SIMPLE_DOUBLE:    
            case DATE: case FLOAT: 
            case SIMPLE_FLOAT: 
            case INTEGER: 
            case SIMPLE_INTEGER:
            case LONG: 
            case SIMPLE_LONG: 
            case CHARACTER: 
            case SIMPLE_CHAR: 
            case STRING:
            {
               // If the SQL is not eligible, the case breaks and falls through to the false at the
               // end, so the descriptor gets MULTI_ROW_RESULT.
               if (BindLexer.isSingleRowEligible(methodInfo.getSql())) 
               {
                  return true;
               }
               break;
            }
            default:
            {
               break;
            }
         }
      }
      return false;
   }
   /**
    * Writes only the name of the runtime call and its opening parenthesis; the caller appends the
    * arguments and the closing ");". QUERY picks the call from the return kind, CALL uses call,
    * and every other statement type uses update or updateMany.
    */
   private boolean generateCodeToInvokeDataMethod (MethodInfo sqlStatement, boolean isVoid)
   {
      boolean callStmtThatReturnsResultSet = false;
      
      SqlStatementType statementType = sqlStatement.getSqlStatementType ();
      if (statementType == SqlStatementType.QUERY)
      {
         JavaType returnJavaType = sqlStatement.getReturnType ().getJavaType ();
         switch (returnJavaType)
         { 
            case BEAN:
            case MAP:
            case BIGDECIMAL: case BLOB:
            case BOOLEAN:
            case SIMPLE_BOOLEAN:
            case BYTE: case SIMPLE_BYTE: 
            case BYTE_ARRAY: case SIMPLE_BYTE_ARRAY: case CLOB: 
            case DOUBLE:
            case SIMPLE_DOUBLE: case DATE: case FLOAT: case SIMPLE_FLOAT:
            case INTEGER: case SIMPLE_INTEGER:
            case LONG: case SIMPLE_LONG:
            case CHARACTER: case SIMPLE_CHAR: case STRING:
            {
               // single valued results use queryFirst
               stringBuffer_.append ("queryFirst (");
               break;
            }
            case LIST:
               stringBuffer_.append ("queryList (");
               break;
            case ITERATOR:
               stringBuffer_.append ("queryIterator (");
               break;
            case ARRAY:
               stringBuffer_.append ("queryArray (");
               break;
            case JDBCRESULTSET:
               stringBuffer_.append ("queryResults (");
               break;
            // A query return kind not listed above stops generation with a GenerationException
            // instead of emitting a call that may be wrong.
            default:
               throw new GenerationException ("add more types", null, null, sqlStatement);
         }
      }
      if (statementType == SqlStatementType.CALL)
      {
         TypeInfo returnType = sqlStatement.getReturnType ();
         
         JavaType returnJavaType = returnType.getJavaType ();
         // Non-void calls get "return call (" here, which is why generateMethod leaves the "return
         // " prefix off for CALL statements.
         if (isVoid)
         {
            stringBuffer_.append ("call (");  
         }
         else
         {
            stringBuffer_.append ("return call (");
         }
      }
      else if (    statementType != SqlStatementType.QUERY   
                && statementType != SqlStatementType.CALL  )
      {
         // The batched form is chosen by the same first-parameter test as
         // checkIfMultirowParameterAreProvided, so the descriptor's MULTI_ROW_PARAMETERS flag and
         // the updateMany call follow the same rule.
         String methodString = "update (";
         if (sqlStatement != null 
           && sqlStatement.getParameterList () != null )
         {
            TypeInfo type = sqlStatement.getParameterList ().get (0);
            JavaType javaTypeInfo = type.getJavaType ();
            // Byte arrays and Object arrays count as single values and not as rows; for example an
            // int[] first parameter selects updateMany, but byte[] keeps update.
            if ( (javaTypeInfo == JavaType.LIST 
              || javaTypeInfo == JavaType.ITERATOR
                 ) 
              || (type.isArrayType() 
                  && type.getBaseType ().getJavaType () != JavaType.OBJECT && type.getBaseType ().getJavaType () != JavaType.SIMPLE_BYTE ) )
            {
               methodString = "updateMany (";
               // A batched update accepts exactly one parameter; a second parameter such as (List,
               // int) raises a GenerationException.
               if (sqlStatement.getParameterList().size() > 1)
               {
                  throw new GenerationException ("List, iterator, or array parameter type indicates batched update.  Batched update supported only for method signatures with a single parameter.", null, null, sqlStatement);
               }
            }
         }
         stringBuffer_.append (methodString);
      }
      
      return callStmtThatReturnsResultSet;
    }
   
   
   /*
    * This method is used to generate a StatementDescriptor and setup
    * its static variable 
    * for the corresponding SQL method implementation 
    */ 
   private void generateStatementDescriptor (MethodInfo methodInfo)
   {
      List<String> generatedKeys = null;
      
      JavaType javaType = methodInfo.getReturnType().getJavaType();
      
      // Determine if this is a single row query
      boolean singleRowQuery = checkIfQueryIsSingleRowQuery(methodInfo, javaType); 
      
      // Determine if parameters contain multiple rows of values
      boolean multiRowParameters = checkIfMultirowParameterAreProvided (methodInfo); 
      
      if (methodInfo.hasAutoGeneratedKeys() && 
            (methodInfo.getSqlStatementType() == SqlStatementType.UPDATE
            || methodInfo.getSqlStatementType() == SqlStatementType.INSERT))
      {
         // Key column names come from the first input bean, matching the first parameter that
         // generateMethod passes ahead of the descriptor.
         generatedKeys = methodInfo.getInputBeanInfo().get(0).getAutoGeneratedKeys();
      }
      
      stringBuffer_.append
      (
         "  @Metadata ()\n" 
      );
      // The field name is the same descriptor instance name that generateMethod passed to the
      // runtime call, so the two must stay in agreement.
      stringBuffer_.append
      (
         "  public static final StatementDescriptor " + methodInfo.getStatementDescriptorInstanceName() + " = createStatementDescriptor" + " (\n" 
      );
      
      // Arguments after this point are positional, so reordering these appends changes which
      // argument each value fills.
      stringBuffer_.append("    " +"\"" + methodInfo.getMethodNameAndParameterTypesString() + "\",\n"); 
       
      stringBuffer_.append 
      (
         BindLexer.getJavaLineBreakQuotedString(methodInfo.getEscapedProcessedSql()) + ",\n" 
      );
      
      // Flags example: a bean query with a parameter handler, not multi-row, and SQL eligible for
      // a single row gives "new int[] {SINGLE_ROW_PARAMETERS, SINGLE_ROW_RESULT}"; a non-query
      // with no handler gives "{NO_PARAMETERS}".
      stringBuffer_.append("    new int[] {");
      if (multiRowParameters)
      {
         stringBuffer_.append("MULTI_ROW_PARAMETERS");          
      }
      else if (methodInfo.getParameterHandlerType() != MethodInfo.HandlerType.NoHandler)
      {
         stringBuffer_.append("SINGLE_ROW_PARAMETERS");
      }
      else
      {
         stringBuffer_.append("NO_PARAMETERS");
      }
      // A result-row flag is added only for queries; other statement types carry just the
      // parameter flag.
      if (methodInfo.getSqlStatementType()==SqlStatementType.QUERY)
      {   
         if (singleRowQuery)
         {
            stringBuffer_.append(", SINGLE_ROW_RESULT");
         }
         else
         {
            stringBuffer_.append(", MULTI_ROW_RESULT");
         }
      }
      stringBuffer_.append("},\n");
   
      //SqlStatementType 
      stringBuffer_.append 
      (
          "    SqlStatementType." + methodInfo.getSqlStatementType() + ",\n"
      );

      //Generated Keys
      if (generatedKeys != null)
      {
         // For example, key names K1 and K2 give "new String[]{"K1", "K2"},"; an empty list gives
         // "new String[]{},".
         stringBuffer_.append 
         (
             "    new String[]{"
         );
         
         int generatedKeyFieldsCount = generatedKeys.size();
         for ( int i = 0; i < generatedKeyFieldsCount; i++)
         {
            stringBuffer_.append 
            (
                 "\"" + generatedKeys.get(i) + "\""
            );
            if ( (i+1) < generatedKeyFieldsCount)
            {
               stringBuffer_.append(", ");            }
         }
         stringBuffer_.append ("},\n");
      }
      else
      {
         stringBuffer_.append ("    null,\n");
      }
      
      //Parameter handler 
      if (methodInfo.getParameterHandlerType() != MethodInfo.HandlerType.NoHandler)
      {
         // Any handler type except NoHandler is written as a no-argument constructor call of the
         // handler class name.
         stringBuffer_.append 
         (
             "    new " + methodInfo.getParameterHandlerClassName() + " (),\n"
         );
      }
      else
      {
         stringBuffer_.append 
         (
             "    null,\n"
         );
      }
      
      // Parameter Metadata
      
      appendObjectArrayForParameterMetaData(methodInfo);
      
      
      //Row Handler
      if (methodInfo.getRowHandlerType() != MethodInfo.HandlerType.NoHandler)
      {
         stringBuffer_.append 
         (
             "    new " + methodInfo.getRowHandlerClassName() + " (),\n"
         );
      }
      else
      {
         stringBuffer_.append 
         (
             "    null,\n"
         );
      }

      // ResultSet metadata
      
      appendObjectArrayForResultSetMetaData(methodInfo);
      
      //CallHandler  
      if (methodInfo.getCallHandlerType() != MethodInfo.HandlerType.NoHandler)
      {
         stringBuffer_.append 
         (
             "    new " + methodInfo.getCallHandlerClassName() + " (),\n"
         );
      }
      else
      {
         stringBuffer_.append 
         (
             "    null,\n"
         );
      }
      
      //identifier, collection, generation time 
      stringBuffer_.append ("    identifier,\n");
      // identifier, collection and generationTime are written as bare names, so the generated
      // class must have them in scope for this initializer to compile.
      stringBuffer_.append ("    collection,\n");
      stringBuffer_.append ("    generationTime,\n");
      
      // The value is the last argument, so it is written without a trailing comma before the
      // closing ");".
      stringBuffer_.append ("    " + methodInfo.getValue());
            
      stringBuffer_.append(");\n\n");
 
   }
   
   // Multiple sets of parameter values are expected when there are 
   // parameters provided to the statement and the first parameter's 
   // type is a List, an Iterator or an array other than a byte or 
   // Object array.  
   private boolean checkIfMultirowParameterAreProvided(MethodInfo functionInformation)
   {
      // This checks only the first parameter; later parameters do not affect the result, and a
      // null MethodInfo or parameter list means single-row or no parameters.
      if (functionInformation != null && functionInformation.getParameterList() != null) 
      {
         TypeInfo type = functionInformation.getParameterList().get(0);
         JavaType javaTypeInfo = type.getJavaType();
         if ( (javaTypeInfo == JavaType.LIST || javaTypeInfo == JavaType.ITERATOR) || 
             (type.isArrayType() && (type.getBaseType ().getJavaType () !=  JavaType.OBJECT) && 
               type.getBaseType ().getJavaType () !=  JavaType.SIMPLE_BYTE))
         {
            return true;
         }
      }
      return false;
   }


   /**
    * Writes a four-row int table: JDBC type names, precisions, scales and parameter modes, one
    * column per parameter; when no metadata is present it writes null in its place.
    */
   private void appendObjectArrayForParameterMetaData(MethodInfo sqlStatement)
   {
      MetaDataInfo metadataInfo= sqlStatement.getParameterMetaDataInfo();
      
      //MetaData 
      if (metadataInfo != null)
      {
         String[] parameterTypeName = metadataInfo.getParameterTypeName();
         // Every row is bounded by the column count and not by array lengths, so each metadata
         // array must hold at least that many entries.
         int columnCount = metadataInfo.getColumnCount();
         stringBuffer_.append ("    new int[][]{");
         stringBuffer_.append ("{");
         // Append the JDBC type name for each SQL type
         int[] sqltype = metadataInfo.getSqlType();
         // OTHER entries are rewritten in place first, so a parameter named xml is printed with
         // the SQLXML type string and not the OTHER one.
         updateOtherTypes(sqltype, parameterTypeName );
         for (int i = 0; i < columnCount; i ++ )
         {
            if (i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (TypeHelper.getJdbcSQLTypeString
                                       (sqltype[i]));
         }
         stringBuffer_.append ("},");
         stringBuffer_.append (" {");
         
         int[] sqlPrecision = metadataInfo.getSqlPrecision();
         for (int i = 0; i < columnCount; i ++ )
         {
            if ( i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (sqlPrecision[i]);
         }
         stringBuffer_.append ("},");
         stringBuffer_.append (" {");
         int[] sqlScale = metadataInfo.getSqlScale();
         for (int i = 0; i < columnCount; i ++ )
         {
            if ( i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (sqlScale[i]);
         }
         stringBuffer_.append ("},");
         stringBuffer_.append (" {");
         // The fourth row holds parameter modes here, while the result-set version puts CCSIDs in
         // that row.
         int[] sqlMode = metadataInfo.getSqlParmMode();
         for (int i = 0; i < columnCount; i ++ )
         {
            if ( i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (sqlMode[i]);
         }
         stringBuffer_.append ("}");
         
         stringBuffer_.append ("},\n");
      }
      else
      {
         stringBuffer_.append ("    null,\n");
      }
   }

   /**
    * Same table layout as the parameter version, except that the fourth row holds CCSIDs and each
    * row is bounded by its own array's length instead of a shared column count.
    */
   private void appendObjectArrayForResultSetMetaData(MethodInfo sqlStatement)
   {
      MetaDataInfo metadataInfo= sqlStatement.getResultMetaDataInfo();
      
      //MetaData 
      if (metadataInfo != null)
      {
         String[] parameterTypeName = metadataInfo.getParameterTypeName();
         stringBuffer_.append ("    new int[][]{");
         stringBuffer_.append (" {");
         // Append the JDBC type name for each SQL type
         int[] sqltype = metadataInfo.getSqlType();
         updateOtherTypes(sqltype, parameterTypeName );
         // Because each loop uses its own array length, rows of different lengths are written as
         // they are and are not cut to a common count.
         for (int i = 0; i< sqltype.length; i ++ )
         {
            if ( i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (TypeHelper.getJdbcSQLTypeString
                                       (sqltype[i]));
              
         }
         stringBuffer_.append ("},");
         stringBuffer_.append (" {");
         
         int[] sqlPrecision = metadataInfo.getSqlPrecision();
         for (int i = 0; i < sqlPrecision.length; i ++ )
         {
            if ( i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (sqlPrecision[i]);
         }
         stringBuffer_.append ("},");
         stringBuffer_.append (" {");
         int[] sqlScale = metadataInfo.getSqlScale();
         for (int i = 0; i < sqlScale.length; i ++ )
         {
            if ( i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (sqlScale[i]);
         }
         stringBuffer_.append ("},");
         stringBuffer_.append (" {");
         // CCSID values are written as raw integers, with no type-name conversion.
         int[] sqlCcsid = metadataInfo.getSqlCcsid();
         for (int i = 0; i < sqlCcsid.length; i ++ )
         {
            if ( i != 0)
            {
               stringBuffer_.append (", ");
            }
            stringBuffer_.append (sqlCcsid[i]);
         }
         stringBuffer_.append ("}");
         
         stringBuffer_.append ("},\n");
      }
      else
      {
         stringBuffer_.append ("    null,\n");
      }
   }
   
   /**
 * @param sqlTypes
 * @param parameterTypeNames
 */
   public static void updateOtherTypes(int[] sqlTypes, String[] parameterTypeNames)
   {
    /* Types reported as OTHER get special handling for some non JDBC types:
    xml is mapped to SQLXML and rowid to type 100. */
      for (int i = 0; i < sqlTypes.length; i++)
      {
         // Only OTHER entries are looked at; every other type code is left as it is, and the name
         // array must have an entry at each OTHER position.
         if (sqlTypes[i] ==  Types.OTHER) 
         {  
            // compareToIgnoreCase returning 0 means a case-insensitive match, so "XML" and "Xml"
            // both map; a null name at an OTHER position throws NullPointerException.
            if ("xml".compareToIgnoreCase(parameterTypeNames[i]) == 0) //$NON-NLS-1$
            sqlTypes[i] = Types.SQLXML;
            else if ("rowid".compareToIgnoreCase(parameterTypeNames[i]) == 0) //$NON-NLS-1$
               sqlTypes[i] = 100;
         }
      }
   }

}
