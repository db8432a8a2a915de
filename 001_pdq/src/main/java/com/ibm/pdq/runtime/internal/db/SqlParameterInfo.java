package com.ibm.pdq.runtime.internal.db;

/**
 * Describes one marker or host variable found in the SQL text. The type is null and the position
 * is 0 until a setter is called.
 */
public class SqlParameterInfo {

  public enum ParameterEntryInfoInSQL {
    isHostVariable__,
    isBean_OR_Map__,      //Host variable provided by bean as input into the method invoking PDQ API
    isNonPositionalParameterMarker__,          // ?*
    isPositionalParameterMarker__,             // ?
    isOutputParmMarker__
  };

  // Indicates the type of SQL entry in the original SQL
  private ParameterEntryInfoInSQL parameterEntryTypeInSQLString_;
  
  // Indicates what position this parameter number is
  private int parameterPosition_; // 0 based like JDBC

  // The name of the host variable
  private String hostVariableName_;
  
  /* 
   This sets all the field values of the SqlParameterInfo object
   */
  public void setSqlParameterInfo(ParameterEntryInfoInSQL parameterEntryTypeInSQLString, int parameterPosition, String hostVariableName)
   {
    parameterEntryTypeInSQLString_ = parameterEntryTypeInSQLString;
    // Positions are zero-based: QOCEscapeLexer stores "?3" as 2.
    parameterPosition_ = parameterPosition;
    hostVariableName_ = hostVariableName;
   }
  
  public void setParameterEntryType(ParameterEntryInfoInSQL parameterEntryTypeInSQLString)
  {
   parameterEntryTypeInSQLString_ = parameterEntryTypeInSQLString;
  }
  
  public void setParameterPositionZeroBased(int parameterPosition)
  {
   parameterPosition_ = parameterPosition;
  }
  
  public void setHostVariableName(String hostVariableName)
  {
   hostVariableName_ = hostVariableName;
  }

  /**
   * Get the type of this parameter in the input SQL
   */
  public ParameterEntryInfoInSQL getParameterEntryTypeInSQLString()
  {
    // Null until set, so an == comparison against any enum constant is false.
    return parameterEntryTypeInSQLString_;
  }

  /**
   * Get the 0 based position of this parameter
   */
  public int getParameterPositionZeroBased()
  {
    return parameterPosition_;
  }
  
  public String getHostVariableName()
  {
    return hostVariableName_;
  }
}
