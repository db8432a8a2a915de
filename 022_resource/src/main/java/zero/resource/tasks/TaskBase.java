/*
 * Writes SQL statements one per line, ending each with a semicolon unless its trimmed text ends in
 * a slash, e.g. 'SELECT 1;' but 'END /'.
 */
package zero.resource.tasks;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class TaskBase {

  public void output(List<String> statements, Writer out)
      throws IOException {
    for(final String statement : statements) {
      String newLine = "\n";
      String semicolon = ";";

      if(statement.trim().endsWith("/")) {
        semicolon = "";
      }

      out.write(statement+semicolon+newLine);
    }

    // Closes the writer it was given, so the caller must not reuse it.
    out.close();
  }

  public void output(List<String> statements, File outFile)
      throws IOException {
    FileWriter out = new FileWriter(outFile);
    output(statements, out);
  }
}
