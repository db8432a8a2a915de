/*
 * Describes one value handed to an activity, taken either from an expression evaluated against the
 * flow's variables or from a text file next to the flow file. getEvalValue chooses the file when
 * file is set, and otherwise evaluates the expression. The content type is the explicit one if
 * given, or else the "contentType" metadata of the variable the expression names. Both paths
 * return an InvocationResult that pairs the value with that content type. getInputFileData writes
 * any content type it derives from the extension into the contentType field, so later calls and
 * getContentType see it.
 */
package zero.assemble.flow.splice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringWriter;

import zero.assemble.flow.core.Expression;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.VariableResolver;
import zero.assemble.flow.expression.ExpressionHelper;
import zero.core.fileserver.MimeUtils;

public class Input implements Serializable {
	private static final long serialVersionUID = 6222052748425754850L;

	private String name;
	private Expression value;
	private String file;
	private String contentType;
	
	
	public Input (String name, Expression value) {
		this.name = name;
		this.value = value;;
	}

	public Input (String name, Expression value, String file, String contentType) {
		this.name = name;
		this.value = value;
		this.file = file;
		this.contentType = contentType;
	}
	
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}
	
	public Expression getValue() {
		return value;
	}

	public void setValue(Expression value) {
		this.value = value;
	}

    public InvocationResult getEvalValue(FlowContext context) throws FlowException {
    	InvocationResult result = null;
    	VariableResolver resolver = context.getVariableResolver();
		
		if (file != null) {
			result = getInputFileData(context, file);
		} else {
			Object val = ExpressionHelper.eval(resolver, value);
			String resultContentType = contentType;
			
			if (resultContentType == null) {
				// A plain "${order}" expression is reduced to "order" so it can be looked up as a
				// variable. Any other text is looked up as written.
				String variableName = value.getExpression();
				
				if (variableName.startsWith("${") && variableName.endsWith("}")) {
					variableName = variableName.substring(2, variableName.length() - 1);
				}
				
				// When no such variable exists, the result carries a null content type.
				if (resolver.hasVariable(variableName)) {
					resultContentType = (String) context.getVariableMetadata(variableName, "contentType");
				}
			}
		
			result = new InvocationResult(val, resultContentType);
		}
		
		return result;
    }
    
	
	public InvocationResult getInputFileData(FlowContext context, String inputFileName) throws FlowException {
		InvocationResult result = null;

		if (inputFileName != null) {
			// With no dot, lastIndexOf gives -1 and substring(0) uses the whole name as the
			// extension. For example, "data.json" gives "json".
			int dot = inputFileName.lastIndexOf('.');
			String fileExt = inputFileName.substring(dot + 1);
			
			// Only fills the field when it is unset, so an explicit content type always beats the
			// extension lookup.
			if (this.contentType == null) {
				this.contentType = MimeUtils.getContentTypeForFileExtension(fileExt);
			}

			File inputFile = null;
			Reader fileReader = null;
			BufferedReader br = null;

			try {
				// Relative names resolve against the directory that holds the flow file, not the
				// working directory.
				inputFile = new File(context.getFlowFile().getParentFile(), inputFileName);
				fileReader = new FileReader(inputFile);
				br = new BufferedReader(fileReader);

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);

				String tempLine;
				// readLine drops each line ending and println adds the platform separator, so
				// every line, including the last, ends with that separator.
				while ((tempLine = br.readLine()) != null) {
					pw.println(tempLine);
				}

				pw.flush();

				result = new InvocationResult(sw.toString(), this.contentType);
				br.close();
			} catch (FileNotFoundException e) {
				// This catch must precede the IOException catch because FileNotFoundException is
				// its subclass.
				throw new FlowException("File '" + inputFile + "' not found.", e);
			} catch (IOException e) {
				throw new FlowException("Problem reading file '" + inputFile + "': " + e.getMessage(), e);
			} finally {
				try {
					if (fileReader != null) {
						fileReader.close();
					}

					if (br != null) {
						br.close();
					}
				} catch (Exception e) {
					//Ignore
				}
			}
		}

		// Null when inputFileName is null.
		return result;
	} 
	
}
