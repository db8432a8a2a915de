/*
 * Translates Java type descriptions into three forms the code generator needs: a name usable as a
 * generic type argument, a JavaType category for a declared type, and the source text of a
 * java.sql.Types constant. All methods are static and keep no state. getJavaType needs the caller
 * to supply the ITypeBinding of the same type and a map of JDT bindings for the collection
 * interfaces and the stored procedure result type, keyed by ASTProcessor constants.
 */
package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.runtime.statement.JavaType;

import java.sql.Types;
import java.util.Map;

import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

public class TypeHelper {
    /**
     * Method that returns the type name usable as a generic type argument,
     * mapping primitives to their wrapper class names
     * 
     * @param type
     * @return
     */
    public static String getTypeNameForGenerics(TypeInfo type) {
        // Only primitives get mapped here; a wrapper name such as Integer passes this test but
        // matches none of the checks below, so it falls through and comes back unchanged.
        if (type.isPrimitiveOrWrapper()) {
            String typeName = type.getTypeName();
            // For example a type named int becomes Integer, so a list of int values can be
            // declared as List<Integer>.
            if ("int".equals(typeName)) {
                return "Integer";
            }
            if ("short".equals(typeName)) {
                return "Short";
            }
            if ("float".equals(typeName)) {
                return "Float";
            }
            if ("double".equals(typeName)) {
                return "Double";
            }
            // char and int are the two primitives whose wrapper names are not just the primitive
            // name capitalized.
            if ("char".equals(typeName)) {
                return "Character";
            }
            if ("boolean".equals(typeName)) {
                return "Boolean";
            }
            if ("long".equals(typeName)) {
                return "Long";
            }
            if ("byte".equals(typeName)) {
                return "Byte";
            }
        }
        return type.getTypeName();
    }

    /**
     * Classifies a type by exact name first, then by JDT subtype checks against the bindings in
     * bindingsMap, then by a few more names, with BEAN as the fallback. iTypeBinding, ast and
     * bindingsMap are only used once none of the name checks match.
     */
    public static JavaType getJavaType(String type, AST ast, ITypeBinding iTypeBinding, Map<String, IBinding> bindingsMap) {
        if ("java.lang.String".equals(type)) {
            return JavaType.STRING;
        }
        if ("java.lang.Integer".equals(type)) {
            return JavaType.INTEGER;
        }
        // Primitive names map to the SIMPLE_ constants and wrapper names to the plain ones, e.g.
        // int gives SIMPLE_INTEGER while java.lang.Integer gives INTEGER.
        if ("int".equals(type)) {
            return JavaType.SIMPLE_INTEGER;
        }
        if ("java.lang.Boolean".equals(type)) {
            return JavaType.BOOLEAN;
        }
        if ("java.lang.Byte".equals(type)) {
            return JavaType.BYTE;
        }
        // Only the exact text java.lang.Byte[] matches here; the primitive array byte[] is handled
        // further down as SIMPLE_BYTE_ARRAY.
        if ("java.lang.Byte[]".equals(type)) {
            return JavaType.BYTE_ARRAY;
        }

        if ("java.lang.Short".equals(type)) {
            return JavaType.SHORT;
        }
        if ("java.lang.Long".equals(type)) {
            return JavaType.LONG;
        }
        if ("java.lang.Float".equals(type)) {
            return JavaType.FLOAT;
        }
        if ("java.lang.Double".equals(type)) {
            return JavaType.DOUBLE;
        }
        if ("java.sql.Date".equals(type)) {
            return JavaType.DATE;
        }
        if ("java.lang.Character".equals(type)) {
            return JavaType.CHARACTER;
        }
        if ("java.sql.Time".equals(type)) {
            return JavaType.TIME;
        }
        if ("java.sql.Timestamp".equals(type)) {
            return JavaType.TIMESTAMP;
        }
        if ("java.math.BigDecimal".equals(type)) {
            return JavaType.BIGDECIMAL;
        }
        if ("java.sql.Blob".equals(type)) {
            return JavaType.BLOB;
        }
        if ("java.sql.Clob".equals(type)) {
            return JavaType.CLOB;
        }
        if ("java.io.InputStream".equals(type)) {
            return JavaType.INPUTSTREAM;
        }
        if ("java.io.Reader".equals(type)) {
            return JavaType.READER;
        }
        if ("boolean".equals(type)) {
            return JavaType.SIMPLE_BOOLEAN;
        }
        if ("byte".equals(type)) {
            return JavaType.SIMPLE_BYTE;
        }
        if ("byte[]".equals(type)) {
            return JavaType.SIMPLE_BYTE_ARRAY;
        }
        if ("short".equals(type)) {
            return JavaType.SIMPLE_SHORT;
        }
        if ("long".equals(type)) {
            return JavaType.SIMPLE_LONG;
        }
        if ("float".equals(type)) {
            return JavaType.SIMPLE_FLOAT;
        }
        if ("double".equals(type)) {
            return JavaType.SIMPLE_DOUBLE;
        }
        if ("char".equals(type)) {
            return JavaType.SIMPLE_CHAR;
        }
        if ("void".equals(type)) {
            return JavaType.VOID;
        }
        if ("java.sql.ResultSet".equals(type)) {
            return JavaType.JDBCRESULTSET;
        }
        // Order matters among these subtype checks: a List is also a Collection and an Iterable,
        // so java.util.ArrayList reaches LIST here before the broader COLLECTION and ITERABLE
        // tests could claim it.
        if (iTypeBinding.isSubTypeCompatible((ITypeBinding) bindingsMap.get(ASTProcessor.JAVA_UTIL_ITERATOR_KEY))) {
            return JavaType.ITERATOR;
        }

        if (iTypeBinding.isSubTypeCompatible((ITypeBinding) bindingsMap.get(ASTProcessor.JAVA_UTIL_LIST_KEY))) {
            return JavaType.LIST;
        }

        if (iTypeBinding.isSubTypeCompatible((ITypeBinding) bindingsMap.get(ASTProcessor.JAVA_UTIL_COLLECTION_KEY))) {
            return JavaType.COLLECTION;
        }

        if (iTypeBinding.isSubTypeCompatible((ITypeBinding) bindingsMap.get(ASTProcessor.JAVA_LANG_ITERABLE_KEY))) {
            return JavaType.ITERABLE;
        }

        // Unlike the checks above, this one requires the exact type, so a subclass of the stored
        // procedure result type does not match and goes on to the name checks.
        if (iTypeBinding.isEqualTo((ITypeBinding) bindingsMap.get(ASTProcessor.COM_IBM_PDQ_RUNTIME_STOREDPROCEDURERESULT_KEY))) {
            return JavaType.STOREDPROCEDURERESULT;
        }

        if ("java.util.Set".equals(type)) {
            return JavaType.SET;
        }
        // Only these two Map names give MAP; other Map types are not tested by subtype, so for
        // example java.util.TreeMap falls through to BEAN.
        if ("java.util.Map".equals(type)) {
            return JavaType.MAP;
        }
        if ("java.util.HashMap".equals(type)) {
            return JavaType.MAP;
        }
        // resolveWellKnownType gives the binding of java.lang.Object in this AST, so only a type
        // that is exactly Object gets OBJECT.
        if (ast.resolveWellKnownType("java.lang.Object").equals(iTypeBinding)) {
            return JavaType.OBJECT;
        }
        // Any type left over, such as a user class, is treated as a bean.
        return JavaType.BEAN;
    }

    /**
     * Method that returns the JDBC type as a string
     * 
     * @param jdbcSQLType
     * @return
     */
    public static String getJdbcSQLTypeString(int jdbcSQLType) {

        // Builds the text of a constant reference for generated source rather than the number,
        // e.g. Types.VARCHAR yields the string Types.VARCHAR.
        String jdbcSQLtypeName = "Types.";
        switch (jdbcSQLType) {
        case Types.CHAR:
            return jdbcSQLtypeName + "CHAR";
        case Types.VARCHAR:
            return jdbcSQLtypeName + "VARCHAR";
        case Types.LONGVARCHAR:
            return jdbcSQLtypeName + "LONGVARCHAR";
        case Types.NUMERIC:
            return jdbcSQLtypeName + "NUMERIC";
        case Types.DECIMAL:
            return jdbcSQLtypeName + "DECIMAL";
        case Types.BIT:
            return jdbcSQLtypeName + "BIT";
        case Types.TINYINT:
            return jdbcSQLtypeName + "TINYINT";
        case Types.SMALLINT:
            return jdbcSQLtypeName + "SMALLINT";
        case Types.INTEGER:
            return jdbcSQLtypeName + "INTEGER";
        case Types.BIGINT:
            return jdbcSQLtypeName + "BIGINT";
        case Types.REAL:
            return jdbcSQLtypeName + "REAL";
        case Types.FLOAT:
            return jdbcSQLtypeName + "FLOAT";
        case Types.DOUBLE:
            return jdbcSQLtypeName + "DOUBLE";
        case Types.DATE:
            return jdbcSQLtypeName + "DATE";
        case Types.TIME:
            return jdbcSQLtypeName + "TIME";
        case Types.TIMESTAMP:
            return jdbcSQLtypeName + "TIMESTAMP";
        case Types.NULL:
            return jdbcSQLtypeName + "NULL";
        case Types.JAVA_OBJECT:
            return jdbcSQLtypeName + "JAVA_OBJECT";
        case Types.DISTINCT:
            return jdbcSQLtypeName + "DISTINCT";
        case Types.STRUCT:
            return jdbcSQLtypeName + "STRUCT";
        case Types.ARRAY:
            return jdbcSQLtypeName + "ARRAY";
        case Types.CLOB:
            return jdbcSQLtypeName + "CLOB";
        case Types.BLOB:
            return jdbcSQLtypeName + "BLOB";
        case Types.REF:
            return jdbcSQLtypeName + "REF";
        case Types.DATALINK:
            return jdbcSQLtypeName + "DATALINK";
        case Types.BOOLEAN:
            return jdbcSQLtypeName + "BOOLEAN";
        case Types.BINARY:
            return jdbcSQLtypeName + "BINARY";
        case Types.VARBINARY:
            return jdbcSQLtypeName + "VARBINARY";
        case Types.LONGVARBINARY:
            return jdbcSQLtypeName + "LONGVARBINARY";
        // PDQ-specific type codes
        case 100:
            // These codes yield a fully qualified constant name instead of the Types. prefix, so
            // generated code needs no extra import for them.
            return "com.ibm.pdq.runtime.statement.PDQTypes.ROWID";
        case 2009:
            return "com.ibm.pdq.runtime.statement.PDQTypes.XML";
        case Types.OTHER:
            return jdbcSQLtypeName + "OTHER";
        default:
            // Any unlisted code comes back as its decimal digits, e.g. 1234 gives "1234", which
            // still reads as an int literal in generated source.
            return "" + jdbcSQLType;
        }

    }

}
