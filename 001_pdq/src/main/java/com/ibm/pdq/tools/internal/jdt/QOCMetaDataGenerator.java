package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.runtime.internal.qoc.TypeMapper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * Writes one nested metadata class per entry as Java source text into the shared builder.
 */
public class QOCMetaDataGenerator {
	private StringBuilder stringBuffer_;
	/**
	 * The classinfo object.
	 */
	private ClassInfo classInfo_;

	public QOCMetaDataGenerator(ClassInfo classInfo, StringBuilder stringBuilder) {
		// Output is appended to the caller's builder. Nothing is cleared or returned.
		stringBuffer_ = stringBuilder;
		classInfo_ = classInfo;
	}

	/**
	 * Generate the metadata for the generated QOC classes.<br>
	 * a)&nbsp;All generated QOC objects MUST have metadata associated with them.<br>
	 * b)&nbsp;All return values are columns in the metadata.<br>
	 * c)&nbsp;The columns are not dependent on the query. They are the
	 * same across all queries in the batch.<br>
	 * d)&nbsp;The first column is the return value.<br>
	 * e)&nbsp;If the returned value is a bean/collection then all of the properties are
	 * additional columns. These are generated in the order they occur in the bean information.<br>
	 * f)&nbsp;The containing bean/collection for the column is represented by THIS as column
	 * 1.
	 */
	public void generate() {
		Map<String, TypeInfo> qocMetatdata = classInfo_.getVtiMetadataMap();
		Map<String, BeanInformation> qocBeanInfoMap = classInfo_.getQocBeanInfoMap();

		Set<String> keys = qocMetatdata.keySet();

		for (String className : keys) {
			// A class with no bean entry gets null and is generated as a single THIS column.
			generateMetaData(className, qocMetatdata.get(className), qocBeanInfoMap.get(className));
		}
	}

	/**
	 * Generates the metadata for a single QOC object.
	 * 
	 * @param className The tracker class.
	 * @param info The TypeInfo for the field in the tracker.
	 * @param beanInfo The BeanInformation, if this field is backed by a bean.
	 */
	private void generateMetaData(String className, TypeInfo info, BeanInformation beanInfo) {
		// Order matters: the class is opened first, its members follow, and the closing brace
		// below ends it.
		generateClassHeader(className);
		generateFields(info, beanInfo);
		generateConstructor(className);
		generateReturnColumValueMethod(info, beanInfo);
		// Closes the class opened by generateClassHeader.
		stringBuffer_.append("  }\n");
	}

	/**
	 * Generate the returnColumnValueForObject method
	 * 
	 * @param parameterizedType The parametized type
	 * @param beanInfo The bean information if this is backed by a bean.
	 */
	private void generateReturnColumValueMethod(TypeInfo parameterizedType, BeanInformation beanInfo) {

		// Add the routine header
		stringBuffer_.append("    public Object returnColumnValueForObject (Object object, int col) \n");
		stringBuffer_.append("    {\n");

		String returnTypeName = TypeHelper.getTypeNameForGenerics(parameterizedType);

		// Cast the object being passed to the correct type for this field.
		stringBuffer_.append("      " + returnTypeName + " returnObject = (" + returnTypeName + ") object;\n\n");

		// Define a switch statement that returns the value for each column.
		if (beanInfo != null) {
			// A null object skips the switch and the method returns null.
			stringBuffer_.append("      if (object != null) {\n");
			stringBuffer_.append("        switch(col) { \n");
			// Column 1 is the object itself, matching the THIS column written by generateFields.
			stringBuffer_.append("        case 1 : \n          return returnObject;\n");

			Map<String, BeanPropertyInformation> beanProperties = beanInfo.getBeanPropertyMap();
			Set<String> keys = beanProperties.keySet();

			BeanPropertyInformation property;
			String readMethod = null;
			// Properties are numbered from 2 in key iteration order. Null and derived properties
			// get no case.
			int index = 2;

			for (String key : keys) {
				property = beanProperties.get(key);

				if ((property != null) && (!property.isDerivedProperty()) && (property.getPropertyTypeInfo() != null)) {
					// First add the case statement.
					stringBuffer_.append("        case " + (index++) + ":\n");

					readMethod = property.getReadMethod();
					// Without a read method, the generated code reads the field directly.
					if (readMethod != null) // use the read method if there is one
					{
						// Then the returned value.
						stringBuffer_.append("          return returnObject." + readMethod + " ();\n");
					} else {
						// Then the returned value.
						stringBuffer_.append("          return returnObject." + property.getField() + ";\n");
					}
				}
			}

			// Finalize the statement
			stringBuffer_.append("        }\n");
			stringBuffer_.append("      }\n");
		}

		// Any column with no case returns the whole object.
		stringBuffer_.append("      return returnObject;\n");
		stringBuffer_.append("    }\n");

	}

	/**
	 * Generate the no-argument constructor.
	 * 
	 * @param className The name of the tracker class.
	 */
	private void generateConstructor(String className) {
		stringBuffer_.append("    public " + className + " () \n");
		stringBuffer_.append("    {\n");
		// Relies on the static sqlType_ and columnName_ arrays that generateFields writes only
		// when the type info is non-null.
		stringBuffer_.append("      super (sqlType_, columnName_);\n");
		stringBuffer_.append("    }\n\n");
	}

	/**
	 * Generate the fields for the QOC metadata.
	 * 
	 * @param parameterizedType The parameterized type (out of the tracker).
	 * @param beanInfo The bean information for this type if beaned.
	 */
	private void generateFields(TypeInfo parameterizedType, BeanInformation beanInfo) {
		// Generate the fields sqlType_, columnName_
		if (parameterizedType != null) {
			// Create the columName_ and sqlType_ arrays.
			int size = 0;

			int[] sqlType_ = null;

			String[] columnName_ = null;

			if (beanInfo != null) {
				// Get a copy of the bean mappings.
				Map<String, BeanPropertyInformation> beanProperties = beanInfo.getBeanPropertyMap();
				Set<String> keys = beanProperties.keySet();

				// One slot per property plus THIS. Unused slots are trimmed after the loop.
				size = keys.size() + 1;

				sqlType_ = new int[size];
				columnName_ = new String[size];
				int index = 0;

				// Always add this.
				columnName_[index] = "THIS";
				// For a bean, THIS is typed JAVA_OBJECT. Otherwise it takes the mapped type of the
				// value itself.
				sqlType_[index] = java.sql.Types.JAVA_OBJECT;
				index++;

				// Loop through the data and get the column names and
				// column types.
				for (String key : keys) {
					BeanPropertyInformation beanInformation = beanProperties.get(key);
					if (!beanInformation.isDerivedProperty()) {
						TypeInfo typeInfo = beanInformation.getPropertyTypeInfo();

						if (typeInfo != null) {
							// Column names are the property keys upper-cased.
							columnName_[index] = key.toUpperCase();
							sqlType_[index] = TypeMapper.mapJavaToSqlType(typeInfo.getJavaType());
							index++;
						}
					}
				}
				sqlType_ = Arrays.copyOf(sqlType_, index);
				columnName_ = Arrays.copyOf(columnName_, index);
			} else {
				size = 1;

				sqlType_ = new int[size];
				columnName_ = new String[size];
				int index = 0;

				// Always add this.
				columnName_[index] = "THIS";
				sqlType_[index] = TypeMapper.mapJavaToSqlType(parameterizedType.getJavaType());
			}

			// Generate the type line
			stringBuffer_.append("    private static int[] sqlType_ = {");

			for (int i = 0; i < sqlType_.length; i++) {
				// A separator goes before every element except the first.
				if (i != 0)
					stringBuffer_.append(", ");

				stringBuffer_.append(TypeHelper.getJdbcSQLTypeString(sqlType_[i]));
			}

			// Finish the definition.
			stringBuffer_.append("};\n");

			// Generate the name line
			stringBuffer_.append("    private static String[] columnName_ = {");

			for (int i = 0; i < columnName_.length; i++) {
				if (i != 0)
					stringBuffer_.append(", ");

				// Each name is written as a quoted Java string literal.
				stringBuffer_.append("\"" + columnName_[i] + "\"");
			}

			// Finish the definition
			stringBuffer_.append("};\n");
		}
	}

	/**
	 * Get the typeInfo for a property for a bean.
	 * 
	 * @param beanMap The beanMap
	 * @param fieldName The requested fieldName
	 * @return TypeInfo for the field whose name was passed
	 */
	private TypeInfo getTypeInfo(Map<String, BeanPropertyInformation> beanMap, String fieldName) {
		// Looks up the lower-cased name and returns null when no property matches.
		BeanPropertyInformation property = beanMap.get(fieldName.toLowerCase());

		if (property != null)
			return property.getPropertyTypeInfo();

		return null;
	}

	/**
	 * Add the class header for the metadata class.
	 * 
	 */
	private void generateClassHeader(String className) {
		// Generated as a public static nested class, so it must be written inside an enclosing
		// class body.
		stringBuffer_.append("  public static class " + className
				+ " extends QOCBaseResultSetMetaData \n");
		stringBuffer_.append("  {\n\n");
	}
}
