/*
 * Rewrites the parameter markers of a query over collections while the inherited lexer parses the
 * SQL, using the actual call arguments to decide what each marker becomes. For each marker,
 * handlePositionalParm tries a number.property bean reference first, then the two patterns that
 * carry a class name, then a plain numbered marker. It emits either " ? " or a TABLE(...) clause
 * built from the argument's container type and the named component class. It then records the
 * marker's kind and zero-based position in the given SqlParameterInfo, and flags bean references
 * on the ParameterInfoArray.
 */
package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.internal.parser.EscapeLexer;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class QOCEscapeLexer extends EscapeLexer {
  /**
   * Call arguments, indexed by zero-based position; they are checked at parse time to tell
   * collection arguments from ordinary ones.
   */
  private Object[] parameters_ = null;
  
  public QOCEscapeLexer(String originalSql, Object... parameters){
    super(originalSql);
    parameters_ = parameters;
  }

  @Override
  protected void handlePositionalParm(StringBuilder result, SqlParameterInfo parameterInfo, String value, int pos, ParameterInfoArray methodParameterArrayInfo) {
    String paramValue = null;
    String propertyNameForPositionalParameter = null;
    boolean isBeanRef  = false;
    int pNum = 0;
    
    // The value string starts with a question mark, therefore the first
    // char is stripped off to get the numeric String left.
    propertyNameForPositionalParameter = null;
    Matcher m = regExPatternBeanRef.matcher(value);
    
    if(m.matches()){
      isBeanRef = true;
      String matchedGroup = m.group(1);
      int indexOfDot =  matchedGroup.indexOf(".");
      // A dot at index 0 means no number precedes the property name, so there is no argument for
      // the reference to point at.
      if(indexOfDot == 0){
        throw new DataRuntimeException("The parameter " + value + " is not valid. A numeric position is required");
      }
      paramValue =  matchedGroup.substring(0,indexOfDot);
      if(paramValue != null && paramValue.length() > 0){
        pos = Integer.parseInt(paramValue);
        this.positionalParameterExists_ = true;
        // Parsed numbers are one-based, hence pos - 1. For example, with group "2.name" and a List
        // as the second argument, the bean reference is dropped and the marker falls through to
        // the collection branch with paramValue still "2".
        if(isVTIParam(pos - 1, this.parameters_)){ //tuples will be handled differently for QOC so just treat as normal uncached Positional parm
          isBeanRef = false;
        }
      }
      
      if(isBeanRef){
        result.append(" ? ");
        // The property name is the text after the dot; for "2.name" it is "name".
        propertyNameForPositionalParameter = matchedGroup.substring(indexOfDot + 1, matchedGroup.length());
      }
    }
    
    if(isBeanRef == false){
      // handle vti syntax here 
      String className = null;
      m = regExPatternVtiWithoutNum.matcher(value);
      if(m.matches()){
        this.nonPositionalParameterExists_ = true;
        className = m.group(1);
      }else if((m = regExPatternVtiWithNum.matcher(value)).matches()){
        this.positionalParameterExists_ = true;
        paramValue = m.group(1);
        className = m.group(2);
      }else if(paramValue == null){
        paramValue = value.substring(1);
      }

      if(paramValue != null){
        this.positionalParameterExists_ = true;
        pos = Integer.valueOf(paramValue).intValue();
        // "?3" gives index 2; with no number, the incoming pos is used directly as the index.
        pNum = pos - 1;
      }else{
        pNum = pos;
      }
      
      // A class name alone is not enough: the argument at pNum must also be an Iterable, Iterator
      // or array, otherwise a plain marker is written.
      if(className != null && isVTIParam(pNum, this.parameters_)){
        String vtiSyntax = getVTIUsingGenericComponentClassName(this.parameters_[pNum].getClass(), getClassForName(className));
        result.append(vtiSyntax);
      }else{
        result.append(" ? ");
      }
      
    }
    
    try{
      if(paramValue!= null){
        // Recorded positions are zero-based, so "2" is stored as 1; without a parsed number, pos
        // keeps its incoming value.
        pos = Integer.valueOf(paramValue).intValue() - 1;
      }
      if ( propertyNameForPositionalParameter != null )
      {
          parameterInfo.setSqlParameterInfo( SqlParameterInfo.ParameterEntryInfoInSQL.isBean_OR_Map__, pos, propertyNameForPositionalParameter );
          methodParameterArrayInfo.setHasHostVariable( true );
      }
      else
      {
          parameterInfo.setSqlParameterInfo( SqlParameterInfo.ParameterEntryInfoInSQL.isPositionalParameterMarker__,
                  pos, null );
      }
    }catch(NumberFormatException e){
      // Any NumberFormatException thrown by the parse at the top of this try is reported as a
      // non-numeric marker.
      throw new DataRuntimeException("The ? was followed by a non numeric value ");
    }
  }
  
  /**
   * Returns true only for a non-null Iterable, Iterator or array at the given index.
   */
  public boolean isVTIParam(int parameterIndex, Object[] args){
    if(args[parameterIndex] != null && 
        (args[parameterIndex] instanceof Iterable || 
            args[parameterIndex] instanceof Iterator || 
            args[parameterIndex].getClass().isArray() )){
      return true;
    }else{
      return false;
    }
  }
  
  private Class getClassForName(String className){
    try {
      
    // Primitive names are mapped by hand because Class.forName does not resolve them.
    if(className.equals("int")){
      return int.class;
    }else if(className.equals("boolean")){
      return boolean.class;
    }else if(className.equals("byte")){
      return byte.class;
    }else if(className.equals("short")){
      return short.class;
    }else if(className.equals("long")){
      return long.class;
    }else if(className.equals("float")){
      return float.class;
    }else if(className.equals("double")){
      return double.class;
    }
    
      Class clazz = Class.forName(className);
      return clazz;
    } catch (ClassNotFoundException ex) {
        throw new DataRuntimeException(ex);
    }
  }

  /**
   * Examples: int[] with "int" gives TABLE(PINT(?)); String[] with "java.lang.String" gives
   * TABLE(A(?,'java.lang.String')); an ArrayList with the same name gives
   * TABLE(L(?,'java.lang.String')).
   */
  private String getVTIUsingGenericComponentClassName(Class containerType, Class componentType){
     String vti = null;
     if(containerType.isArray()){
         vti = "TABLE(A(?,'"; 
         Class clazz = componentType;
         if(clazz.isPrimitive()){
           return "TABLE(P"+clazz.getName().toUpperCase() + "(?))";
         }else {
           return vti + componentType.getName() +"'))";
         }
       }else if(List.class.isAssignableFrom(containerType)) {
         vti = "TABLE(L(?,'"; 
       }else if(Iterator.class.isAssignableFrom(containerType)) {
         vti = "TABLE(IR(?,'"; 
       }else if (Iterable.class.isAssignableFrom(containerType)) {
         vti = "TABLE(IE(?,'"; 
       }
       if(vti == null){
         throw new DataRuntimeException("Unsupported collection type: " + containerType);
       }
       return vti + componentType.getName() +"'))";
  }
}
