/*
 * Renders the Groovy template file named by handlerInfo.handler through
 * GroovySupport.invokeTemplate and writes the result to the PrintWriter stored at /request/writer,
 * then flushes it. An IOException while writing is logged only when FINE is enabled and is always
 * rethrown as a RuntimeException that keeps the original as its cause. As a result,
 * FileNotFoundException is the only checked exception callers can see. All instances compare
 * equal.
 */
package zero.core.interpreter;

import groovy.lang.Writable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;

public class GroovySimpleTemplateInterpreter  implements Interpreter {

    private static final String CLASS_NAME = GroovySimpleTemplateInterpreter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger (CLASS_NAME);


    @Override
    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException  {
        File templateFile = new File (handlerInfo.handler);
        Writable content = GroovySupport.invokeTemplate (templateFile);
        PrintWriter writer = (PrintWriter) GlobalContext.zget ("/request/writer");
        try
        {
            // writeTo returns the writer it wrote to, so the flush applies to the request writer
            // itself.
            content.writeTo(writer).flush();
        }
        catch (IOException e)
        {
            if (logger.isLoggable(Level.FINE))
            {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "invoke", "WRITE_ERROR", e.getMessage(), e);
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }

    @Override
    public boolean equals (Object o) {
        return (o instanceof GroovySimpleTemplateInterpreter);
    }

    @Override
    public int hashCode() {
        // This is the same constant hash used by GroovyInterpreter; equals still tells the two
        // classes apart.
        return Interpreter.class.hashCode();
    }
}
