/*
 * Expands a tree of template files into a target directory. Callers register named values with
 * setContextVariable, then call generate(), which finds every .tmpl file under the source
 * directory. Each one is written to the same relative path under the target with that extension
 * removed, and every ${name} token is replaced by its value. Failures on single templates are
 * gathered and reported together once all of them have been tried.
 */
package zero.cli.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zero.cli.tasks.utils.ToolsUtils;

public class Generator
{

  /**
   * Values to substitute, keyed by the bare name without ${ }; setting the same name twice keeps
   * the last value.
   */
  private HashMap<String, Object> _vars;

  private File                    _targetDir;

  private File                    _srcDir;

  private static final String     varToken   = "$";

  private static final String     varStart   = "{";

  private static final String     varEnd     = "}";

  public Generator(File srcDir, File targetDir)
  {
    try
    {
      _srcDir = srcDir;
      _targetDir = targetDir;
      _vars = new HashMap<String, Object>();
    }
    catch (Exception ex)
    {
      System.out.println(ex);
    }
  }

  /**
   * Keeps going after a template fails and turns each failure into one message; if there are any,
   * they are joined with newlines into a single CliException, and targets already written stay in
   * place.
   */
  public void generate() throws CliException
  {
    // If _srcDir cannot be listed, listFiles returns null and this throws NullPointerException
    // rather than CliException.
    List<File> templateFiles = getTemplateFiles(_srcDir);
    ArrayList<String> messages = new ArrayList<String>();
    for (File t : templateFiles)
    {
      String relativeFileName = null;
      try
      {
        // Subtracting the canonical root keeps the leading separator: /src/tmpl/conf/app.xml.tmpl
        // under /src/tmpl gives /conf/app.xml.tmpl, which is written as <target>/conf/app.xml.
        relativeFileName = t.getCanonicalPath().substring(_srcDir.getCanonicalPath().length());
        generate(t, new File(_targetDir, relativeFileName.replaceAll(
            "." + CliConstants.TEMPLATE_EXT, CliConstants.EMPTY)));
      }
      catch (Exception ex)
      {
        // relativeFileName is still null here if resolving a canonical path failed.
        messages.add(Messages.getString("Zero.generatorError", ex.getMessage(),
            relativeFileName));
      }
    }
    if (!messages.isEmpty())
    {
      StringBuilder message = new StringBuilder(CliConstants.EMPTY);
      for (String s : messages)
      {
        if (message.length() > 0)
          message.append("\n");
        message.append(s);
      }
      throw new CliException(message.toString());
    }
  }

  public void setContextVariable(String name, Object value)
  {
    _vars.put(name, value);
  }

  /**
   * Works one line at a time, so a token split across a line break is never replaced; a null value
   * makes toString throw and aborts this template.
   */
  public void generate(File template, File target) throws Exception
  {
    File parentDir = target.getParentFile();
    // Creates the parent directories first so the writer can open the target.
    ToolsUtils.mkdirs(parentDir);

    BufferedReader reader = null;
    PrintWriter writer = null;
    try
    {
      // FileReader uses the platform default charset while output is always UTF-8, and println
      // writes the platform line separator, so line endings can change.
      reader = new BufferedReader(new FileReader(template));
      writer = new PrintWriter(target, "UTF-8"); //$NON-NLS-1$
      String nextLine = null;
      while ((nextLine = reader.readLine()) != null)
      {
        String newLine = nextLine;
        // Variables are applied one after another in HashMap order: with appName=demo,
        // name=${appName} becomes name=demo. Whether a value that itself contains a ${...} token
        // gets expanded depends on that order.
        for (String var : _vars.keySet())
        {
          newLine = newLine.replace(varToken + varStart + var + varEnd, _vars.get(var)
              .toString());
        }
        writer.println(newLine);
      }
    }
    finally
    {
      // Both streams are closed even when reading or writing throws; closing the writer flushes
      // its output.
      if (writer != null)
      {
        writer.close();
      }
      if (reader != null)
      {
        reader.close();
      }
    }
  }

  /**
   * Recurses into every subdirectory and keeps only files ending in .tmpl, in listFiles order
   * without sorting.
   */
  private List<File> getTemplateFiles(File dir)
  {
    ArrayList<File> returns = new ArrayList<File>();

    File[] files = dir.listFiles(new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        return name.endsWith("." + CliConstants.TEMPLATE_EXT)
            || new File(dir, name).isDirectory();
      }
    });

    for (File f : files)
    {
      if (!f.isDirectory())
      {
        returns.add(f);
      }
      else
      {
        returns.addAll(this.getTemplateFiles(f));
      }
    }

    return returns;
  }
}
