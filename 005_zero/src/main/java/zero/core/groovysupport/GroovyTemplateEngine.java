package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.Script;
import groovy.lang.Writable;
import groovy.text.Template;
import groovy.text.TemplateEngine;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;

import zero.core.groovysupport.bindings.GroovySupportBinding;

/**
 * Compiles JSP-like templates into a Groovy script. Literal text becomes out.print("""...""")
 * calls, <% %> blocks are copied in as code, and <%= %> becomes ${...} inside the surrounding
 * string.
 */
public class GroovyTemplateEngine extends TemplateEngine {
	private static final String expPrefix = "${"; //$NON-NLS-1$
	private static final String expSuffix = "}"; //$NON-NLS-1$
	/**
	 * Text is wrapped in a triple-quoted string so newlines inside it survive. The leading and
	 * trailing newlines keep each print call on its own statement line.
	 */
	private static final String textPrefix = "\nout.print(\"\"\""; //$NON-NLS-1$
	private static final String textSuffix = "\"\"\")\n"; //$NON-NLS-1$	
	
	private static final String CLASS_NAME = TemplateEngine.class.getCanonicalName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	public Template createTemplate(File file) throws CompilationFailedException, FileNotFoundException, ClassNotFoundException, IOException {
		FileReader fr = new FileReader(file);
    	Template t = createTemplate(fr, file);
    	fr.close();
    	return t;
	}
	
	public Template createTemplate(Reader reader) throws CompilationFailedException, ClassNotFoundException, IOException {
		// ugh this is how it's declared in TemplateEngine
		return createTemplate(reader, null);
	}
	
	/**
	 * Each call compiles a new class. The file is null when this is reached through
	 * createTemplate(Reader).
	 */
	public Template createTemplate(Reader reader, File file) throws CompilationFailedException, ClassNotFoundException, IOException {
		String script = parse(reader);
		GroovyTemplate template = new GroovyTemplate();
		try {
			// The class is instantiated once, so every Writable made from this template shares one
			// Script and its binding.
			template.script = (Script)GroovySupport.getClassLoader().parseClass(script, file).newInstance();
			return template;
		}
		catch(IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch(InstantiationException e) {
			throw new RuntimeException(e);
		}
	}
	
	protected class GroovyTemplate implements Template {
		protected Script script;
        @SuppressWarnings("unchecked")
		public Writable make() {
			return make(null);
        }
        @SuppressWarnings("unchecked")
		public Writable make(final Map map) { 
            return new Writable() {
               /**
                * Write the template document with the set binding applied to the writer.
                * 
                * @see groovy.lang.Writable#writeTo(java.io.Writer)
                */
                public Writer writeTo(Writer writer) throws IOException {
                	// With a null map the shared script keeps whatever binding an earlier
                	// make(map) set on it.
                	if(map != null) {
                		Binding binding = new GroovySupportBinding(map, false);
                    	script.setBinding(binding);
                	}
                	PrintWriter out = new PrintWriter(writer);                	
                	// This is set after the binding, so it overrides any "out" entry in the map.
                	// The generated print calls write here.
                	script.setProperty("out", out); //$NON-NLS-1$
                    script.run();
                    // This pushes buffered output into the caller's writer before returning it.
                    out.flush();
                    return writer;
               }
            };
         }
	}
	
	protected String parse(Reader reader) throws IOException {
		StringBuilder readgroovy = new StringBuilder();
		// auto-start script with a print statement
		beginText(readgroovy);
		// simple lookahead parsing:
		// looking for:
		//   <% ... %>  groovy code section
		//   <%= ... %> groovy expression, output as ${ ... }
		int c;
		// Example: a<%= x %>b becomes \nout.print("""a${ x }b""")\n.
		while((c = reader.read()) != -1) {
			if(c == '<') {
				readgroovy.append((char)c);
				c = reader.read();
				if(c == '%') {
					readgroovy.append((char)c);
					c = reader.read();
					if(c == '=') {
						groovyExp(reader, readgroovy);
					}
					else {
						groovySection(reader, readgroovy, c);
					}
					// This skips the append below, because the helper has already consumed
					// everything through the closing %>.
					continue;
				}
			}
			else if(c == '"') {
				// The quote is escaped so template text cannot end the triple-quoted string early.
				readgroovy.append('\\');
			}
			readgroovy.append((char)c);
		}
		endText(readgroovy);
		if(logger.isLoggable(Level.FINER)) logger.logp(Level.FINER, CLASS_NAME, "parse", "Generated groovy file {0}", readgroovy.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return readgroovy.toString();
	}
	
	/**
	 * Drops the last num characters. It takes back an already appended "<%" or trailing "%".
	 */
	private void resetBuilder(StringBuilder builder, int num) {
		builder.delete(builder.length()-num, builder.length());
	}
	
	private void beginText(StringBuilder builder) {
		builder.append(textPrefix);
	}
	
	private void endText(StringBuilder builder) {
		builder.append(textSuffix);
	}
	
	/**
	 * lastchar is the character read after "<%" and is the first character of the code. Example:
	 * x<% y() %>z becomes \nout.print("""x""")\n y() \nout.print("""z""")\n.
	 */
	private void groovySection(Reader reader, StringBuilder builder, int lastchar) throws IOException {
		// reset builder as we shouldn't be appending the char sequence of "< %" that we used to trigger the match
		resetBuilder(builder,2);
		endText(builder);
		// append lastchar
		builder.append((char)lastchar);
		int c;
		while((c = reader.read()) != -1) {
			// A '%' that is not followed by '>' is kept together with the character after it.
			if(c == '%') {
				builder.append((char)c);
				c = reader.read();
				if(c == '>') {
					// remove last %
					resetBuilder(builder, 1);
					break;
				}
			}
			builder.append((char)c);
		}
		// start another print() section
		beginText(builder);
	}
	
	/**
	 * Reached after "<%=". The '=' was never appended, so only two characters are removed.
	 */
	private void groovyExp(Reader reader, StringBuilder builder) throws IOException {
		// reset builder as we shouldn't be appending the char sequence of "< %=" that we used to trigger the match
		resetBuilder(builder,2);
		// append our ${ to start the groovy expression
		builder.append(expPrefix);
		int c;
		while((c = reader.read()) != -1) {
			if(c == '%') {
				builder.append((char)c);
				c = reader.read();
				if(c == '>') {
					// remove last %
					resetBuilder(builder, 1);
					// now end the groovy expression
					builder.append(expSuffix);
					break;
				}
			}
			builder.append((char)c);
		}
	}
} // end class
