/*
 * Prepares a parsed class model for code generation: it decides which call, row and parameter
 * handler each method gets, rejects methods whose bean types are invalid, and gathers the imports
 * the generated class needs. classAndMethodValidation drives it in a fixed order: class-wide
 * imports, then each method in list order, then removal of the annotation imports. State is shared
 * through the ClassInfo in classInfo_ and the MethodInfo objects, whose handler types are set here
 * and read again when imports are chosen. An invalid bean stops the run with a
 * GenerationException, leaving methods already handled updated.
 */
package com.ibm.pdq.tools.internal.jdt;

import com.ibm.pdq.annotation.Metadata;
import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.generator.BaseData;
import com.ibm.pdq.runtime.generator.BaseGeneratorCallHandler;
import com.ibm.pdq.runtime.generator.BaseParameterHandler;
import com.ibm.pdq.runtime.generator.QOCBaseResultSetMetaData;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.db.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.db.SqlParameterInfo;
import com.ibm.pdq.runtime.internal.db.SqlParameterInfo.ParameterEntryInfoInSQL;
import com.ibm.pdq.runtime.statement.JavaType;
import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;
import com.ibm.pdq.tools.exception.GenerationException;
import com.ibm.pdq.tools.internal.jdt.MethodInfo.HandlerType;

import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class Validator {

    /**
     * Class model from the constructor; every method here reads its method list or adds to its
     * import declarations.
     */
    private ClassInfo classInfo_;

    public Validator(ClassInfo classInfo) {
        this.classInfo_ = classInfo;
    }

    public void classAndMethodValidation() {
        List<MethodInfo> methodInfoList = classInfo_.getListOfMethods();

        addImportForClass(methodInfoList);

        Iterator<MethodInfo> iterator = methodInfoList.iterator();
        while (iterator.hasNext()) {
            MethodInfo methodInfo = iterator.next();

            // A GenerationException thrown here ends the loop, so later methods are not validated
            // and the annotation imports are not removed.
            methodLevelValidation(methodInfo);

        }
        removeImportsThatAreNotRequired();

    }

    /**
     * Picks imports from metadata presence and from handler types, so it must run after
     * methodLevelValidation has set those types; parameter metadata adds its imports even when the
     * user supplied the parameter handler.
     */
    private void addImportsForMethod(MethodInfo methodInfo) {
        MetaDataInfo parameterMetadataInfo = methodInfo.getParameterMetaDataInfo();
        MetaDataInfo resultsetMetadataInfo = methodInfo.getResultMetaDataInfo();

        if (parameterMetadataInfo != null || resultsetMetadataInfo != null) {
            classInfo_.addImportDeclaration(Types.class.getName());
        }
        if (parameterMetadataInfo != null) {
            classInfo_.addImportDeclaration(SQLException.class.getName());
            classInfo_.addImportDeclaration(PreparedStatement.class.getName());
            classInfo_.addImportDeclaration(BaseParameterHandler.class.getName());
        }

        if (methodInfo.getSqlStatementType() == SqlStatementType.CALL) {
            classInfo_.addImportDeclaration(BaseGeneratorCallHandler.class.getName());
            classInfo_.addImportDeclaration(StoredProcedureResult.class.getName());

            // CallableStatement is imported for a generated call handler, e.g. a CALL method with
            // a non-void return type and no user handler, as setCallHandlerTypeInMethodInfo
            // decides.
            if (methodInfo.getCallHandlerType() == HandlerType.GeneratedHandler) {
                classInfo_.addImportDeclaration(CallableStatement.class.getName());
            }
        }
    }

    private void methodLevelValidation(MethodInfo methodInfo) {
        if (methodInfo.getCallHandlerType() != HandlerType.UserProvidedHandler && methodInfo.getSqlStatementType() == SqlStatementType.CALL) {
            setCallHandlerTypeInMethodInfo(methodInfo, methodInfo.getReturnType());
        }

        TypeInfo returnType = methodInfo.getReturnType();

        // A query gets a generated row handler unless the user supplied one or the return type's
        // base type is a raw JDBC ResultSet; the bean check also uses the base type, not
        // returnType itself.
        if (methodInfo.getRowHandlerType() != HandlerType.UserProvidedHandler && methodInfo.getSqlStatementType() == SqlStatementType.QUERY
                && returnType.getBaseType().getJavaType() != JavaType.JDBCRESULTSET) {
            classInfo_.addImportDeclaration(RowHandler.class.getName());
            methodInfo.setRowHandlerType(HandlerType.GeneratedHandler);

            TypeInfo baseReturnType = returnType.getBaseType();
            if (baseReturnType.isBeanType()) {
                BeanInformation beanInformation = methodInfo.getOutputBeanInfo(baseReturnType);
                // An invalid output bean aborts generation for the whole class, with the bean's
                // error text in the message.
                if (!beanInformation.isValidBean()) {
                    throw new GenerationException("Problems found in the bean " + beanInformation.getErrorString(), null, null, methodInfo);
                }
            }
        }

        // Parameter metadata alone triggers a generated parameter handler; without it the handler
        // type is left as it was.
        if (methodInfo.getParameterHandlerType() != HandlerType.UserProvidedHandler && null != methodInfo.getParameterMetaDataInfo()) {
            methodInfo.setParameterHandlerType(HandlerType.GeneratedHandler);
        }

        if (methodInfo.hasAutoGeneratedKeys()
                && (methodInfo.getSqlStatementType() == SqlStatementType.UPDATE || methodInfo.getSqlStatementType() == SqlStatementType.INSERT)
                && methodInfo.getRowHandlerType() != HandlerType.UserProvidedHandler) {
            // Only the first input bean is checked for generated keys, so this path expects
            // getInputBeanInfo to hold at least one entry.
            BeanInformation beanInformation = methodInfo.getInputBeanInfo().get(0);
            if (!beanInformation.isValidBean()) {
                throw new GenerationException("Problems found in the bean " + beanInformation.getErrorString(), null, null, methodInfo);
            }

            List<String> generatedKeys = beanInformation.getAutoGeneratedKeys();

            // A null key list leaves the row handler type unchanged; any non-null list, even an
            // empty one, switches on the generated row handler.
            if (generatedKeys != null) {
                classInfo_.addImportDeclaration(RowHandler.class.getName());
                methodInfo.setRowHandlerType(HandlerType.GeneratedHandler);
            }

        }

        // Runs last because the imports it picks depend on the handler types set above.
        addImportsForMethod(methodInfo);

    }

    private void addImportForClass(List<MethodInfo> methodInfoList) {
        // BaseData is imported even for a class with no methods; the rest only when at least one
        // method exists, and a null list counts as empty.
        classInfo_.addImportDeclaration(BaseData.class.getName());

        if (methodInfoList != null && methodInfoList.size() > 0) {
            classInfo_.addImportDeclaration(StatementDescriptor.class.getName());
            classInfo_.addImportDeclaration(Metadata.class.getName());
            classInfo_.addImportDeclaration(SqlStatementType.class.getName());
            if (classInfo_.isGenerateForQOC()) {
                classInfo_.addImportDeclaration(QOCBaseResultSetMetaData.class.getName());
            }
        }

    }

    /**
     * A void return, judged on returnType itself rather than its base type, needs no call handler;
     * any other return type gets a generated one, and a user-provided handler is left alone.
     */
    private void setCallHandlerTypeInMethodInfo(MethodInfo methodInfo, TypeInfo returnType) {
        if (methodInfo.getCallHandlerType() != HandlerType.UserProvidedHandler) {
            if (returnType.getJavaType() == JavaType.VOID) {
                methodInfo.setCallHandlerType(HandlerType.NoHandler);

            } else {

                methodInfo.setCallHandlerType(HandlerType.GeneratedHandler);
            }
        }
    }

    @SuppressWarnings("unused")
    private boolean requiresCustomCallHandler(MethodInfo methodInfo) {
        ParameterInfoArray parameterInfoArray = methodInfo.getParameterInfoArray();
        int parmCount = parameterInfoArray.getSqlParameterInfo().size();
        int outParmCount = 0;
        boolean setCallHandler = false;

        MetaDataInfo parameterMetaData = methodInfo.getParameterMetaDataInfo();

        if (parameterMetaData == null) {
            // Without parameter metadata the parameter modes are unknown
            return false;
        }
        int[] sqlParmMode = parameterMetaData.getSqlParmMode();

        // First pass only counts OUT and INOUT parameters; with none, the second pass is skipped
        // and the result stays false.
        for (int index = 0; index < parmCount; index++) {
            int parmMode = sqlParmMode[index];
            if (parmMode == ParameterMetaData.parameterModeInOut || parmMode == ParameterMetaData.parameterModeOut) {
                ++outParmCount;
            }
        }

        if (outParmCount > 0) {
            // Second pass stops after the first qualifying parameter; e.g. modes IN, OUT with the
            // OUT one written as a host variable gives true at index 1.
            for (int index = 0; index < parmCount; index++) {

                if (setCallHandler) {
                    break;
                }

                int parmMode = sqlParmMode[index];

                if (parmMode == ParameterMetaData.parameterModeInOut || parmMode == ParameterMetaData.parameterModeOut) {
                    SqlParameterInfo currentParameterInfo = parameterInfoArray.getSqlParameterInfo().get(index);
                    SqlParameterInfo.ParameterEntryInfoInSQL parameterType = currentParameterInfo.getParameterEntryTypeInSQLString();

                    if (parameterType == ParameterEntryInfoInSQL.isHostVariable__ || parameterType == ParameterEntryInfoInSQL.isBean_OR_Map__) {
                        // We need a custom call handler
                        setCallHandler = true;
                    }
                }
            }
        }
        return setCallHandler;

    }

    /**
     * Drops the four annotation imports by exact string match and keeps every other import;
     * removal goes through the iterator, as Set iteration requires when deleting mid-loop.
     */
    private void removeImportsThatAreNotRequired() {
        Set<String> setOfImports = classInfo_.getListOfImportDeclaration();

        Iterator<String> iter = setOfImports.iterator();

        while (iter.hasNext()) {
            String importString = iter.next();

            if (importString.equals("com.ibm.pdq.annotation.Update")) {
                iter.remove();
            } else if (importString.equals("com.ibm.pdq.annotation.Select")) {
                iter.remove();
            } else if (importString.equals("com.ibm.pdq.annotation.Call")) {
                iter.remove();
            } else if (importString.equals("com.ibm.pdq.annotation.Handler")) {
                iter.remove();
            }
        }

    }
}
