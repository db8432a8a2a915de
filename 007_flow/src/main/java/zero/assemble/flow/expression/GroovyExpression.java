package zero.assemble.flow.expression;

import groovy.lang.Binding;
import groovy.lang.GString;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.classgen.VariableScopeVisitor;
import org.codehaus.groovy.control.CompilationUnit;
import org.codehaus.groovy.control.ErrorCollector;
import org.codehaus.groovy.control.MultipleCompilationErrorsException;
import org.codehaus.groovy.control.SourceUnit;
import org.codehaus.groovy.runtime.wrappers.Wrapper;
import org.codehaus.groovy.syntax.SyntaxException;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.ExpressionException;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.groovy.DOMCategoryStandalone;
import zero.assemble.flow.groovy.FlowVariableScopeVisitor;
import zero.assemble.flow.splice.parser.Utils;
import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.groovysupport.bindings.BindingFactory;
import zero.core.groovysupport.bindings.GroovySupportBinding;
import zero.core.logging.LogHelper;

/**
 * Represents a Groovy expression.
 */
public class GroovyExpression
	implements Expression
{

	private static final long serialVersionUID = -8255299910119926103L;

	private enum Type
	{
		LITERAL, VARIABLE, EXPRESSION
	}

	private static final String DOMCATEGORY_CLASSNAME = DOMCategoryStandalone.class.getCanonicalName();
	private static final String GROOVY_CLASS_LOADER_URI = "/tmp/flow/_groovyClassLoader";

	/** Expression type. */
	private Type type = Type.EXPRESSION;

	/** Original Groovy expression. */
	private String expr;

	/** Expression to be parsed by the engine. */
	private String newExpr;

	/** Data dependencies. */
	private List<String> dataDependencies = new ArrayList<String>();

	/** Java class for this expression. */
	private transient Class<?> clazz = null;

	/** Flag that determines if expression is inside a GString. */
	private boolean isGString = false;

	private static final String CLASS_NAME = GroovyExpression.class.getCanonicalName();
	private static final Logger logger = Logger
			.getLogger(CLASS_NAME, "zero.assemble.flow.expression.messages");

	/**
	 * Creates a Groovy expression from a piece of groovy code.
	 * 
	 * @param expr groovy expression.
	 * @param isGString true, if the expression is inside a GString; false otherwise.
	 */
	public GroovyExpression(String expr, boolean isGString)
	{
		this.expr = expr;
		this.isGString = isGString;

		// Inside a GString, text without "${" is a literal. A sole "${identifier}" is a plain
		// variable lookup. Anything else stays EXPRESSION and is compiled.
		if (isGString) {
			if (expr.contains("${") == false) {
				type = Type.LITERAL;
			}
			else if (expr.startsWith("${") && expr.endsWith("}")) {
				// This strips "${" and "}". For example, "${order}" (length 8) becomes
				// substring(2, 7), which is "order".
				String inner = expr.substring(2, expr.length() - 1);
				if (Utils.isJavaIdentifier(inner)) {
					newExpr = inner;
					type = Type.VARIABLE;
				}
			}
		}

		if (type == Type.EXPRESSION) {
			// Outside a GString, a bare identifier such as "total" is read as a variable rather
			// than compiled.
			if (Utils.isJavaIdentifier(expr)) {
				newExpr = expr;
				type = Type.VARIABLE;
			}
			else {
				newExpr = wrapByDOMCategory(this.expr, isGString);
				// Compiling in the constructor makes syntax errors surface as ExpressionException
				// when the expression is created.
				compile();
			}
		}

		if (type == Type.VARIABLE) {
			// Only variable lookups record their dependency here. Compiled expressions get theirs
			// from the visitor during compile.
			dataDependencies.add(newExpr);
		}
	}

	public static GroovyClassLoader getClassLoader()
	{
		// The loader is created on first use and kept in GlobalContext, so all expressions share
		// one loader.
		GroovyClassLoader gcl = (GroovyClassLoader) GlobalContext.zget(GROOVY_CLASS_LOADER_URI);
		if (gcl == null) {

			// Ensure the Groovy support is initialized.
			GroovySupport.getClassLoader();
			gcl = new GroovyClassLoader(GroovyExpression.class.getClassLoader());
			GlobalContext.zput(GROOVY_CLASS_LOADER_URI, gcl);
		}
		return gcl;
	}

	/**
	 * Compiles groovy expression into Java class.
	 */
	private void compile()
	{
		File file = null;
		GroovyClassLoader gcl = getClassLoader();
		try {
			String scriptName = gcl.generateScriptName();
			// The source goes into the configured temp directory under a loader-generated name.
			// The finally block deletes it whatever the outcome.
			file = new File(new File((String) GlobalContext.zget("/config/tmpDir")), scriptName);

			FileWriter writer = new FileWriter(file);
			writer.write(newExpr);
			writer.close();

			// This first compilation exists only so the visitor can collect data dependencies.
			// parseClass compiles the file again to obtain the class.
			CompilationUnit cu = new CompilationUnit(null, null, gcl);
			SourceUnit su = cu.addSource(file);

			// Compile the unit up to phase 7 (class generation)
			cu.compile(7);

			// Complete the current phase explicitly
			su.completePhase();

			// Perform flow-specific visitor after phase completion
			VariableScopeVisitor visitor = new FlowVariableScopeVisitor(su, dataDependencies);
			visitor.visitClass(cu.getFirstClassNode());

			clazz = gcl.parseClass(file);
			logger.log(Level.FINE, "GROOVY_EXPRESSION_COMPILATION_SUCCESS", new Object[] { expr, dataDependencies });
		} catch (MultipleCompilationErrorsException ex) {
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "compile", "GROOVY_EXPRESSION_COMPILATION_ERROR", expr, ex);
			ErrorCollector ec = ex.getErrorCollector();
			// A GString is shown with its quotes because the wrapped source puts a quote before
			// it. This keeps the reported column aligned with the displayed line.
			String line = isGString ? "\"" + expr + "\"" : expr;
			if (ec.hasErrors()) {
				SyntaxException se = ec.getSyntaxError(0);
				if (se != null) {
					// The column is 1-based, so col - 1 spaces put the caret under the error. For
					// example, column 5 gives four spaces, then "^".
					int col = se.getStartColumn();
					StringBuilder message = new StringBuilder("Invalid Groovy expression: \n");
					message.append(line);
					message.append("\n");
					for (int j = 0; j < col - 1; j++) {
						message.append(' ');
					}
					message.append('^');
					String errorMsg = se.getMessage();
					// This cuts Groovy's trailing "@ line ..., column ..." part, since that refers
					// to the wrapped source. The column is appended instead.
					int n = errorMsg.lastIndexOf('@');
					if (n >= 0) {
						errorMsg = errorMsg.substring(0, n);
					}
					message.append(errorMsg);
					message.append(" @ column " + col);
					throw new ExpressionException(this, message.toString());
				}
			}
			// Fallback when the compiler reports no syntax error with a position.
			throw new ExpressionException(this, "Invalid Groovy expression: " + line);
		} catch (IOException ex) {
			throw new ExpressionException(this, "Could not create the temp file for the Groovy expression", ex);
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	public static Map<String, Object> getDefaultVariables()
	{
		return BindingFactory.getVariables(".groovy");
	}

	/** {@inheritDoc} */
	public <T> T eval(VariableResolver variableResolver)
	{
		Object value = null;

		switch (type) {
		case LITERAL:
			value = expr;
			break;

		case VARIABLE:
			value = variableResolver.getVariable(newExpr);
			break;

		case EXPRESSION:
			// clazz is transient, so after deserialization it is null and gets recompiled here on
			// first use.
			if (clazz == null) {
				compile();
			}

			try {
				// A new Script per call keeps each evaluation's binding separate.
				Script script = (Script) clazz.newInstance();
				Binding binding = new GroovySupportBinding(variableResolver.getVariables(), true);
				script.setBinding(binding);
				value = script.run();
				value = getJavaObject(value, true);
			} catch (Exception e) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "eval", "GROOVY_EXPRESSION_EXECUTION_EXCEPTION", expr, e);
				throw new ExpressionException(this, e);
			} finally {
				// Remove the default binding variables from the resolver.
				for (String key : getDefaultVariables().keySet()) {
					if (variableResolver.hasVariable(key)) {
						variableResolver.unsetVariable(key);
					}
				}
			}
			break;
		}

		return (T) value;
	}

	/** {@inheritDoc} */
	public String getExpression()
	{
		return expr;
	}

	/**
	 * Wraps the given expression with the Groovy DOMCategory.
	 * 
	 * @param expression expression to be wrapped.
	 * @param isGString true, if the expression is inside a GString; false otherwise.
	 * @return wrapped expression.
	 */
	private String wrapByDOMCategory(String expression, boolean isGString)
	{
		// For a.b this gives "use(<DOMCategory class>){\na.b\n}". A GString is wrapped in quotes
		// on its own line.
		StringBuilder buffer = new StringBuilder("use(" + DOMCATEGORY_CLASSNAME + "){");
		if (isGString) {
			buffer.append("\n\"");
		}
		else {
			buffer.append("\n");
		}
		buffer.append(expression);
		if (isGString) {
			buffer.append("\"\n}");
		}
		else {
			buffer.append("\n}");
		}
		return buffer.toString();
	}

	/** {@inheritDoc} */
	public Collection<String> getDataDependencies()
	{
		// The live list is returned, so callers see and affect the same dependencies.
		return dataDependencies;
	}

	/**
	 * Converts the given object implementing some Groovy interface (to represent a data type) to its Java
	 * representation. Also, 'parseGString' determines if a GString in its plain form or the parsed form.
	 * <p>
	 * Elements of interest:
	 * <ul>
	 * <li>BigDecimal: converted to Java Double, unless the conversion results in an infinite value.</li>
	 * <li>GString: if 'parseGString' is true, then it tries to figure out if GString should be represented as a String
	 * or specific value; otherwise, it just calls toString over the GString.</li>
	 * <li>Wrapper: it's an interface which wraps an object and always implicitly unwraps it (or does some more magic on
	 * it) when calling methods on the wrapped Object (such as invoking the toString() method if it's a String). Call
	 * unwrap to cause unwrapping of the object.</li>
	 * </ul>
	 * </p>
	 * 
	 * @param obj current object.
	 * @param parseGString flag to determine if we need to take into account GString semantics.
	 * @return the Java representation of the given object.
	 */
	public static Object getJavaObject(Object obj, boolean parseGString)
	{
		Object value = obj;
		// A BigDecimal becomes a double approximation, for example 1.5 to 1.5d. A value like 1E400
		// would become infinite, so the original BigDecimal is kept.
		if (obj instanceof java.math.BigDecimal) {
			value = ((java.math.BigDecimal) obj).doubleValue();
			// Return is infinite?
			if ((Double) value <= Double.NEGATIVE_INFINITY || (Double) value >= Double.POSITIVE_INFINITY) {
				value = obj;
			}
		}
		else if (value instanceof Wrapper) {
			value = ((Wrapper) value).unwrap();
		}
		else if (value instanceof GString) {
			if (parseGString) {
				GString gs = (GString) value;
				String[] strings = gs.getStrings();
				// For "${x}" the strings are ["", ""] with one value, so the value keeps its own
				// type, for example the Integer 5 rather than "5". Any other GString becomes a
				// String.
				if (gs.getValueCount() == 1 && strings.length == 2 && strings[0].equals("") && strings[1].equals("")) {
					value = gs.getValues()[0];
				}
				else {
					value = value.toString();
				}
			}
			else {
				value = value.toString();
			}
		}
		return value;
	}
}
