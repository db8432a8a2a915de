package com.ibm.pdq.runtime.internal.db;

import java.util.ArrayList;
import java.util.List;

/**
* This class contains a List of SqlParameterInfo objects created as part of the SQL translation so that we know what exists
* in the input SQL for parameter marker positions. It also contains the parameter types in the 
* method signature.
*/
public class ParameterInfoArray {

  /**
   * Reports whether any marker in the translated SQL is bound to a bean or map property, such as a
   * positional marker that names a property.
   */
  public boolean hasHostVariable()
   { 
        return hasHostVariable_;
   }
   
  public void setHasHostVariable(boolean hasHostVariable)
   { 
        hasHostVariable_ = hasHostVariable;
   }

  /** Return the List containing the SqlParameterInfo objects gathered from the SQL string during the translate.
   */
  public List<SqlParameterInfo> getSqlParameterInfo()
   { 
    // Returns the live list, so changes a caller makes through it change this object.
    return sqlParameterInfoArray_;
   }

  /** Appends a SqlParameterInfo entry to the list.
   */
  public void setSqlParameterInfo( SqlParameterInfo sqlParameterInfo)
   { 
    sqlParameterInfoArray_.add(sqlParameterInfo);
   }

  private List<SqlParameterInfo> sqlParameterInfoArray_ = new ArrayList<SqlParameterInfo>();

  private List<JdbcData.InputParameterType> parameterTypeinMethod_ = new ArrayList<JdbcData.InputParameterType>();

  private boolean hasHostVariable_ = false;
   
  /** Return a List of Integers for each position in the parameter 0 based list which is a 
   * SqlParameterInfo.ParameterEntryInfoInSQL.isPositionalParameterMarker__
   */ 
  public List<Integer> getParamPositionListZeroBased()
   { 
    ArrayList<Integer> positionList = new ArrayList<Integer>();
    
    for( SqlParameterInfo parameterEntry : sqlParameterInfoArray_ ) {
      if( parameterEntry.getParameterEntryTypeInSQLString() == 
              SqlParameterInfo.ParameterEntryInfoInSQL.isPositionalParameterMarker__ ) {
        // Only positional markers contribute, so indexes here differ from entry indexes: entries
        // positional 0, bean 1, positional 2 give [0, 2].
        positionList.add( parameterEntry.getParameterPositionZeroBased() );
      }
    }
    
    return positionList;
   }
   
   /** Removes the last entry. This does not do any verification.
   */ 
   public void removeLastEntry()
   { 
    // Throws IndexOutOfBoundsException on an empty list.
    sqlParameterInfoArray_.remove( ( sqlParameterInfoArray_.size() - 1 ) ); 
   }

   /**
    * @return the parameterTypeinMethod_
    */
   public List<JdbcData.InputParameterType> getParameterTypeinMethod() 
   {
     return parameterTypeinMethod_;
   }

   /**
    * @param parameterType the parameterTypeinMethod to set
    */
   public void setParameterTypeinMethod(
       ArrayList<JdbcData.InputParameterType> parameterType) 
   {
     // Keeps the caller's list itself, so later changes the caller makes show up here.
     parameterTypeinMethod_ = parameterType;
   } 
}
