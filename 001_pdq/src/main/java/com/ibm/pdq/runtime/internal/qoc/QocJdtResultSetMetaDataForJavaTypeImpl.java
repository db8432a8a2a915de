/*
 * Exposes the shape of a Java type as JDBC result-set metadata so objects can be queried through a
 * virtual table. The constructor looks up the named type among the parameters of the shared static
 * methodInfo_. It fills four parallel column arrays: column 1 is the whole object, named THIS, and
 * each non-derived bean property adds one column. The getters then read those arrays by 1-based
 * column number. methodInfo_ must be set before the type-name constructor runs, or that
 * constructor fails at its first call.
 */
package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.jqe.sql.vti.VTIMetaDataTemplate;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.internal.QOCResultSetMetaDataForJavaType;
import com.ibm.pdq.tools.internal.jdt.BeanInformation;
import com.ibm.pdq.tools.internal.jdt.BeanPropertyInformation;
import com.ibm.pdq.tools.internal.jdt.MethodInfo;
import com.ibm.pdq.tools.internal.jdt.TypeInfo;

import java.beans.IntrospectionException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QocJdtResultSetMetaDataForJavaTypeImpl extends VTIMetaDataTemplate
		implements QOCResultSetMetaDataForJavaType {

	/**
	 * Parallel arrays indexed by column number minus one; all are sized together by initialize,
	 * and columnCount_ matches their length.
	 */
	protected int[] sqlType_;
	protected String[] sqlTypeName_;
	protected String[] classTypeName_;
	protected String[] columnName_;
	protected int columnCount_;
	protected int[] nullable_;
	/**
	 * Shared by every instance and read by the type-name constructor, so it must describe the
	 * method whose parameters are being queried before construction.
	 */
	public static MethodInfo methodInfo_ = null;

	/**
	 * Allocates the parallel arrays and sets the count; nullable_ is not allocated here.
	 */
	private void initialize(int size) {
		sqlType_ = new int[size];
		columnName_ = new String[size];
		sqlTypeName_ = new String[size];
		classTypeName_ = new String[size];
		columnCount_ = size;
	}

	public QocJdtResultSetMetaDataForJavaTypeImpl() {
	}

	/**
	 * Builds bean columns when input bean information exists, otherwise a single THIS column whose
	 * SQL type comes from the loaded class itself.
	 */
	public QocJdtResultSetMetaDataForJavaTypeImpl(String typeName)
			throws IntrospectionException {

		Map<Integer, BeanInformation> beanInfoMap = methodInfo_
				.getInputBeanInfo();
		List<TypeInfo> parameterInfoList = methodInfo_.getParameterList();

		// Matches on the simple name only, so "com.x.Employee" finds a parameter whose base type
		// is "Employee" or "employee"; -1 means no parameter matched.
		int paramIndex = getIndexOfBeanOnParameterList(parameterInfoList,
				typeName);
		if (paramIndex != -1) {
			if (beanInfoMap != null) {
				BeanInformation beanInfo = beanInfoMap.get(paramIndex);
				// The map is keyed by parameter position, so a matched parameter with no entry is
				// an inconsistent state rather than a plain value.
				if (beanInfo == null) {
					throw new IllegalStateException(
							"BeanInformation for type name " + typeName
									+ " is null.");
				}
				Map<String, BeanPropertyInformation> beanProperties = beanInfo
						.getBeanPropertyMap();
				Set<String> keys = beanProperties.keySet();
				// Removing through the key set view also drops the entries from beanProperties, so
				// the column count below excludes derived properties.
				removeDerivedProperties(keys, beanProperties);
				// One extra slot for THIS; for example properties id, name and derived fullName
				// give 3 columns: THIS, ID, NAME.
				initialize(keys.size() + 1);
				int index = 0;
				columnName_[index] = "THIS";
				sqlType_[index] = Types.JAVA_OBJECT;
				sqlTypeName_[index] = typeName;
				classTypeName_[index] = typeName;
				index++;
				// Column order follows the key set's iteration order; the message below reports
				// the 0-based array index, not the 1-based column number.
				for (String key : keys) {
					BeanPropertyInformation beanInformation = beanProperties
							.get(key);
					TypeInfo typeInfo = beanInformation.getPropertyTypeInfo();
					if (typeInfo != null) {
						classTypeName_[index] = getFullyQualifiedTypeName(typeInfo);
						columnName_[index] = key.toUpperCase();
						sqlType_[index] = TypeMapper
								.mapJavaToSqlType(typeInfo.getJavaType());
						sqlTypeName_[index] = TypeMapper
								.mapJavaToSqlTypeName(typeInfo.getJavaType());
						index++;
					} else {
						throw new IllegalStateException(
								"TypeInfo for column index " + index
										+ " and property name " + key
										+ " is null.");
					}
				}
			} else {
				// Loads the type name as given, so it must be a name Class.forName accepts; a load
				// failure is wrapped in DataRuntimeException.
				Class clazz = getClassForTypeName(typeName);
				initialize(1);
				int index = 0;
				columnName_[index] = "THIS";
				sqlType_[index] = TypeMapper.mapSqlType(clazz);
				sqlTypeName_[index] = typeName;
				classTypeName_[index] = clazz.getCanonicalName();
			}
			return;
		} else {
			throw new IllegalStateException("Unexpected type name " + typeName);
		}
	}

	/**
	 * Uses an explicit iterator because removing from the set during a for-each loop would throw
	 * ConcurrentModificationException.
	 */
	private void removeDerivedProperties(Set<String> keySet, Map<String, BeanPropertyInformation> beanProperties) {
		for (Iterator iter = keySet.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			BeanPropertyInformation beanPropertyInformation = beanProperties.get(key);
			if (beanPropertyInformation.isDerivedProperty()) {
				iter.remove();
			}
		}
	}

	private String getClassNameFromTypeName(String typeName) {
		return typeName;
	}

	private Class getClassForTypeName(String typeName) {
		String className = getClassNameFromTypeName(typeName);
		try {
			Class clazz = Class.forName(className);
			return clazz;
		} catch (Exception ex) {
			throw new DataRuntimeException("Error with type: " + typeName, ex);
		}
	}

	/**
	 * Example: package "com.x" and type "List<String>" give "com.x.List"; a null package leaves
	 * just "List".
	 */
	private String getFullyQualifiedTypeName(TypeInfo typeInfo) {
		if (typeInfo.getPackageName() != null) {
			return typeInfo.getPackageName() + "." + getShortName(typeInfo);
		} else {
			return getShortName(typeInfo);
		}
	}

	/**
	 * Cuts the name at the first '<', dropping generic arguments.
	 */
	private String getShortName(TypeInfo typeInfo) {
		String name = typeInfo.getTypeName();
		int index = name.indexOf('<');
		if (index > -1) {
			return name.substring(0, index);
		}
		return name;
	}

	/**
	 * Only the part after the last dot of fieldName is compared, case-insensitively, against each
	 * parameter's base type name; the first match wins.
	 */
	private int getIndexOfBeanOnParameterList(List<TypeInfo> types, String fieldName) {
		String rootName = getRootNameWithoutPackage(fieldName);
		for (int i = 0; i < types.size(); i++) {
			TypeInfo typeInfo = types.get(i);
			TypeInfo baseType = typeInfo.getBaseType();
			if (baseType.getTypeName().equalsIgnoreCase(rootName)) {
				return i;
			}
		}
		return -1;
	}

	private String getRootNameWithoutPackage(String name) {
		int lastIndex = name.lastIndexOf('.');
		if (lastIndex == -1) {
			return name;
		} else {
			return name.substring(lastIndex + 1);
		}
	}

	public Object returnColumnValueForObject(Object obj, int col) {
		throw new DataRuntimeException("Not implemented");
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Methods for ResultSetMetaData from the ResultSetMetaData interface
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * @return int
	 */
	public int getColumnCount() throws SQLException {
		return columnCount_;
	}

	/**
	 * @return String
	 */
	@Override
	public String getColumnName(int column) throws SQLException {
		// Columns are 1-based as in JDBC; 0 or a value above the column count throws
		// ArrayIndexOutOfBoundsException.
		return columnName_[column - 1];
	}

	/**
	 * @return int
	 */

	public int getColumnType(int column) throws SQLException {
		return sqlType_[column - 1];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnTypeName(int column) throws SQLException {
		return sqlTypeName_[column - 1];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnClassName(int column) throws SQLException {
		return classTypeName_[column - 1];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int isNullable(int col) throws SQLException {
		// Every column reports ResultSetMetaData.columnNullable regardless of its type.
		return columnNullable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnDisplaySize(int col) throws SQLException {
		return 10;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPrecision(int column) throws SQLException {
		return 10;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getScale(int column) throws SQLException {
		return 2;
	}
}
