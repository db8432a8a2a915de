/*
 * Holds what the runtime needs to run one SQL statement: the method signature string, original and
 * processed SQL text, statement type, parameter and result-set metadata arrays, the row, call and
 * parameter handlers, and the package, collection, section and consistency token that place it in
 * a bound package. The full constructor fills all of these and derives the eight-byte consistency
 * token from a millisecond time. The short constructor sets only the signature, original SQL, type
 * and column names, and leaves the rest null or zero until the setters are called. Arrays and
 * handlers are stored by reference, so later changes the caller makes to them show through the
 * getters. The boolean helpers derive flags from the statement attributes and the statement type.
 */
package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.handlers.CallHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.handlers.ParameterHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * This class is used to hold the attributes of a SQL statement that is issued
 * by the PDQ runtime engine. It is used to hold the method name and parameter
 * types, the original SQL statement text, the processed SQL statement text,
 * the statement type and the related metadata and handlers.
 */
public class StatementDescriptorImpl implements StatementDescriptor {
    private static final String copyrightNotice = "© Copyright Sample Works 2006, 2007";

    /**
     * Stores every argument as given; originalSql_ is not among them and stays null until
     * setOriginalSql is called.
     */
    public StatementDescriptorImpl(String methodNameAndParametertypes_,
			String processedSQL_, SqlStatementType statementType,
			int statementAttributes[],
			String columnNames[], ParameterHandler parameterHandler,
			int[][] parameterMetaData,
			RowHandler rowHandler, int resultSetMetaData[][],
			 CallHandler callHandler, CallHandlerWithParameters callHandlerWithParams,
			 String packageName,
			String collection, long stmtTime, int section_) {
		    	   
		methodNameAndParameterTypesString_  = methodNameAndParametertypes_;
		processedSql_ = processedSQL_;
		statementAttributes_ = statementAttributes;
		sqlStatementType_ = statementType;
		parameterMetaData_ = parameterMetaData;
		resultSetMetaData_ = resultSetMetaData;
		columnNames_ = columnNames;
		rowHandler_ = rowHandler;
		callHandler_ = callHandler;
		callHandlerWithParameters_ = callHandlerWithParams;
		parameterHandler_ = parameterHandler;
		this.section_ = section_;
		collection_= collection;
		packageName_ = packageName;
		// The token is computed here from stmtTime, so callers supply a time rather than token
		// bytes; setConsistancyToken can replace it afterwards.
		consistancyToken_ = createReadableContoken(stmtTime);

	}

    /**
     * Used when only the SQL text and result shape are known: processed SQL, handlers, metadata
     * arrays, package, collection and consistency token stay null, and the section stays 0.
     */
    public StatementDescriptorImpl(String methodNameAndParametertypes_,
			String orignalSql_, SqlStatementType statementType, String[] columnNames_) {
    	
		methodNameAndParameterTypesString_  = methodNameAndParametertypes_;
		originalSql_ = orignalSql_;
		sqlStatementType_ = statementType;
		this.columnNames_ = columnNames_;
	}

	/**
     * Gets the column names.
     * 
     * @return String[] of column names
     */
    public String[] getColumnNames() {
        return columnNames_;
    }

    /**
     * Gets the processed SQL text. The original SQL should be retrieved using
     * the getOriginalSql() method.
     * 
     * @return the processed SQL text
     * 
     *  @see #getOriginalSql()
     */
    public String getProcessedSql() {
        return processedSql_;
    }



    public String getOriginalSql() {
		return originalSql_;
	}

	public void setColumnNames(String[] strings) {
		columnNames_ = strings;
		
	}

	/**
	 * Replaces the processed text, so getProcessedSql returns this value afterwards while
	 * getOriginalSql is unchanged.
	 */
	public void setDynamicSQL(String dynamicSql_) {
		processedSql_ = dynamicSql_;
		
	}

	public void setOriginalSql(String orignalSql_) {
		originalSql_ = orignalSql_;		
	}

	public RowHandler getRowHandler() {
		return rowHandler_;
	}

	public String getMethodNameAndParameterTypesString() {
		return methodNameAndParameterTypesString_;
	}

	public ParameterHandler getParameterHandler() {
		return parameterHandler_;
	}

	/**
	 * Returns whatever setMethodInfoArray stored; neither constructor sets it, so it is null until
	 * that call.
	 */
	public ParameterInfoArray getMethodInfoArray() {
		return parameterInfoArray_;
	}
	
	public void setMethodInfoArray(ParameterInfoArray allParmsArray){
		parameterInfoArray_= allParmsArray;
	}

    public CallHandler getCallHandler() {
		return callHandler_;
	}

    public void setCallHandler(CallHandler callHandler_) {
		this.callHandler_ = callHandler_;
	}

	public CallHandlerWithParameters getCallHandlerWithParameters() {
		return callHandlerWithParameters_;
	}

	public void setCallHandlerWithParameters( CallHandlerWithParameters callHandlerWithParameters_) {
		this.callHandlerWithParameters_ = callHandlerWithParameters_;
	}

	public SqlStatementType getSqlStatementType() {
		return sqlStatementType_;
	}

    public void setSqlStatementType(SqlStatementType sqlStatementType_) {
		this.sqlStatementType_ = sqlStatementType_;
	}

	/**
     * This is the DB2 section number
     */
    public int getSection() {
        return section_;
    }

    public void setSection(int section_) {
		this.section_ = section_;
	}

    public int[][] getParameterMetaData() {
		return parameterMetaData_;
	}

    public void setParameterMetaData(int[][] parameterMetaData_) {
		this.parameterMetaData_ = parameterMetaData_;
	}

    public int[][] getResultSetMetaData() {
		return resultSetMetaData_;
	}

    public void setResultSetMetaData(int[][] resultSetMetaData_) {
		this.resultSetMetaData_ = resultSetMetaData_;
	}

    public String getCollection() {
		return collection_;
	}

    public void setCollection(String collection_) {
		this.collection_ = collection_;
	}

    public byte[] getConsistancyToken() {
		return consistancyToken_;
	}

    public void setConsistancyToken(byte[] consistancyToken_) {
		this.consistancyToken_ = consistancyToken_;
	}

    public String getPackageName() {
		return packageName_;
	}

    public void setPackageName(String packageName_) {
		this.packageName_ = packageName_;
	}

	public int[] getStatementAttributes() {
		return statementAttributes_;
	}

	public void setStatementAttributes(int[] statementAttributes_) {
		this.statementAttributes_ = statementAttributes_;
	}
	
	/**
	 * Returns true only when the first attribute equals 2; a null attributes array gives false.
	 */
	public boolean hasMutiRowParameters(){
		if(this.statementAttributes_ != null)
			return (statementAttributes_[0]  == 2);
		return false;
	}
	
	/**
	 * Reads the second slot only when the array has at least two entries and returns true when it
	 * equals 4, so a null or one-element array gives false.
	 */
	public boolean hasSingleRowResult(){
		if(this.statementAttributes_ != null && statementAttributes_.length > 1)
			return (statementAttributes_[1]  == 4);
		return false;		
	}
	
	
	   /**
     * Tells whether the SQL statement type is a query.
     * 
     * @return true for QUERY, SINGLE_ROW_QUERY and XQUERY statements
     */
    public boolean isQuery() {
    	boolean result = false;

    	// Switching on a null enum throws NullPointerException, so a statement type must be set
    	// before this is called.
    	switch (sqlStatementType_)
    	{
    	case QUERY:
    	case SINGLE_ROW_QUERY:
    	case XQUERY:
    		result = true;
    		break;
    	default:
    		result = false;
    		break;

    	}
    	return result;
    }

    private String methodNameAndParameterTypesString_;
    private String originalSql_;
    private String processedSql_;
    private SqlStatementType sqlStatementType_;
    private int statementAttributes_[];

    private int parameterMetaData_[][];
    private int resultSetMetaData_[][];
    private String columnNames_[];
    private RowHandler rowHandler_ ;
    private CallHandler callHandler_;
    private CallHandlerWithParameters callHandlerWithParameters_;
    private ParameterHandler parameterHandler_;
    private ParameterInfoArray parameterInfoArray_;
    private int section_;
    private String packageName_;

	private byte[] consistancyToken_;
	private String collection_;
	
	
	
	/**
	 * Each time field of the token is used as an index into this table, turning it into one
	 * character byte.
	 */
	static char CONTOKEN_CHARS[] = (new String(
					"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890@#$_                                                                                              % +                   ")).toCharArray();

	
	/**
	 * Encodes a millisecond time, read in GMT, as eight character bytes, one per time field, from
	 * hundredths of a second up to the year.
	 */
	public byte[] createReadableContoken(long ts){
		byte conToken[] = new byte[8];
		Timestamp timestamp = new Timestamp(ts);
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.setTime(timestamp);
		
		// hundredths of a second
		int units = timestamp.getNanos() / 10000000;
		// Example: 0.75 s gives units 75, so slot 0 uses index 75 % 62 = 13 and slot 1 uses index
		// 75 / 62 = 1; units range from 0 to 99, so these indexes stay within 0..61 and 0..1.
		conToken[0] = (byte)(CONTOKEN_CHARS[units%62]);
		conToken[1] = (byte)(CONTOKEN_CHARS[units/62]);
		// Seconds and minutes give indexes 0 to 59 and the hour 0 to 23, all from the GMT
		// calendar, so the token does not depend on the default time zone.
		conToken[2] = (byte)(CONTOKEN_CHARS[cal.get(Calendar.SECOND)]);
		conToken[3] = (byte)(CONTOKEN_CHARS[cal.get(Calendar.MINUTE)]);
		conToken[4] = (byte)(CONTOKEN_CHARS[cal.get(Calendar.HOUR_OF_DAY)]);
		// Calendar reports the day of week as 1 to 7 and the month as 0 to 11.
		conToken[5] = (byte)(CONTOKEN_CHARS[cal.get(Calendar.DAY_OF_WEEK)]);
		conToken[6] = (byte)(CONTOKEN_CHARS[cal.get(Calendar.MONTH)]);
		// The year is reduced modulo 62, so years 62 apart produce the same byte.
		conToken[7] = (byte)(CONTOKEN_CHARS[cal.get(Calendar.YEAR)%62]);
		
	    
	    return conToken;
	}
	

	

	
	
	

}
