/*
 * Builds a Context from an application's resolved dependency list and its config files. The
 * resolved properties are read first, which records the application root, name, runtime settings
 * and an ordered dependency list with one root directory per entry. Then each listed root's
 * config/zero.config is parsed with ANTLR and walked into the same Context. Loaded file paths are
 * kept under /config/_files, and getConfigSource and getConfigSourceFileList read the source
 * records stored under /config/_src.
 */
package zero.core.config;

import antlr.ANTLRException;
import antlr.TokenStreamSelector;
import antlr.collections.AST;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.antlr.ConfigLexer;
import zero.core.config.antlr.ConfigParser;
import zero.core.config.antlr.ConfigTreeWalker;
import zero.core.config.antlr.StringLexer;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.logging.LogHelper;
import zero.util.ListFactory;
import zero.util.MapStack;

public class ConfigLoader
{
  private static final String CLASS_NAME   = ConfigLoader.class.getCanonicalName();
  /**
   * The logger is bound to the message bundle that the LogHelper calls use.
   */
  private static final Logger _logger      = Logger.getLogger(CLASS_NAME, "zero.core.config.messages");

  public static void initialize(String applicationRootDirectory)
  {
    // The fresh context is made global before loading, so later calls that take no context
    // argument see the same one.
    Context context = new Context();
    // set the global context
    GlobalContext.setContext(context);
    // initialize this context
    initialize(applicationRootDirectory, context);
  }
  public static void initialize(String applicationRootDirectory, Context context)
  {
    // Must run first, because the loop below reads /config/dependencies, which that call creates.
    loadResolvedProperties(applicationRootDirectory, context);
    // read in dependencies
    List<String> dependencies = (List<String>) context.zget("/config/dependencies");
    // The application itself is the first entry, so its own zero.config is loaded before those of
    // its dependencies, in the order listed.
    for(String dependency : dependencies)
    {
      String dependencyRoot = (String) context.zget("/config/dependencies/" + dependency);
      // ignore configuration files that cannot be found
      try
      {
        // Each file gets its own fresh variable stack through the two-argument loadFile.
        loadFile(dependencyRoot + File.separator + "config" + File.separator + "zero.config", context);
      }
      catch(FileNotFoundException x)
      {
        // A dependency without a config file is expected, so this is logged at FINE only and
        // loading continues.
        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "initialize",
                      "Failed to find config file "
                      + dependencyRoot + File.separator + "config" + File.separator + "zero.config");
      }
    }
  }

  public static void loadResolvedProperties(String applicationRootDirectory)
  {
    loadResolvedProperties(applicationRootDirectory, GlobalContext.getContext());
  }
  public static void loadResolvedProperties(String applicationRootDirectory, Context context)
  {
    String appRoot = getNormalizedPath(applicationRootDirectory);
    // The unpacked development layout is tried first. The packaged name is used only when that
    // file is absent; if neither exists, loadProperties fails.
    File resolvedPropertiesFile= new File(appRoot, ".zero/private/resolved.properties");
    if (!resolvedPropertiesFile.exists())
    {
      // fall back to packaged application
      resolvedPropertiesFile= new File(appRoot, ".zeroresolved.properties");
    }
    Properties resolvedProperties       = loadProperties(resolvedPropertiesFile);
    String[]   dependencies             = new String[0];
    String _dep = resolvedProperties.getProperty("dependencies");
    if (_dep != null)
    {
      // The first comma-separated name is the application and the rest are dependencies. For
      // example, "app,libA" with the property libA=../libA gives the list [app, libA] and maps
      // libA to the absolute path of appRoot/../libA.
      dependencies                      = _dep.split(",");
      String natives                    = resolvedProperties.getProperty("natives");
      String classpath                  = resolvedProperties.getProperty("classpath");

      String appName                    = dependencies[0];

      context.zput("/config/root", appRoot);
      context.zput("/config/name", appName);
      context.zput("/config/runtime/natives", natives);
      context.zput("/config/runtime/classpath", classpath);

      // The list is reset before posting, so calling this again does not keep entries from an
      // earlier run.
      context.zput("/config/dependencies", new ArrayList<String>());
      context.zpost("/config/dependencies", appName);
      context.zput("/config/dependencies/" + appName, appRoot);
      for(int i= 1;i < dependencies.length;i++)
      {
        String dependencyName = dependencies[i];
        // Each dependency's root is looked up under a property named after it; names with no such
        // property are left out of both the list and the map.
        String dependencyRoot = resolvedProperties.getProperty(dependencyName);
        // skip dependencies without a root
        if (dependencyRoot != null)
        {
          File f = new File(dependencyRoot);
          // resolve relative paths against the application root
          if (!f.isAbsolute())
          {
            f = new File(appRoot, dependencyRoot);
          }
          // The absolute path is not canonicalised, so ".." segments remain in the stored value.
          String path = f.getAbsolutePath();
          context.zpost("/config/dependencies", dependencyName);
          context.zput("/config/dependencies/" + dependencyName, path);
        }
      }
    }
    else
    {
      // Without a dependencies entry there is not even an application name, so loading cannot go
      // on.
      throw new RuntimeException("No dependencies found in " + resolvedPropertiesFile);
    }

  }

  /**
   * Canonicalising resolves relative paths and symbolic links, so /config/root is stored in one
   * stable form.
   */
  private static String getNormalizedPath(String applicationRootDirectory)
  {
    try
    {
      return new File(applicationRootDirectory).getCanonicalPath();
    }
    catch (IOException x) { throw new RuntimeException(x); }
  }

  /**
   * A missing file surfaces here as a FileNotFoundException, which is an IOException, and is
   * wrapped like any other read failure.
   */
  private static Properties loadProperties(File f)
  {
    try
    {
      InputStream is = new FileInputStream(f);
      Properties  resolvedProperties = new Properties();
      resolvedProperties.load(is);
      // close file
      is.close();
      return resolvedProperties;
    }
    catch(IOException e)
    {
      throw new RuntimeException("Failed while loading " + f, e);
    }
  }

  public static void loadFile(String path) throws FileNotFoundException
  {
    loadFile(path, GlobalContext.getContext());
  }
  public static void loadFile(String path, Context context) throws FileNotFoundException
  {
    // The initial capacity of two is only a sizing hint; the stack grows as scopes are pushed.
    loadFile(path, context, new MapStack<String, Object>(2));
  }
  /**
   * Calls {@link #loadFile(InputStream, String, Context, MapStack)} assuming the file can be found
   * under the provided path.
   *
   * @param path
   * the path or name of the configuration source
   *
   * @param context
   * the context into which the files contents should be stored
   *
   * @param variables
   * the variables to be used when resolving references such as "target"
   *
   * @throws FileNotFoundException
   * if the file could not be found
   */
  public static void loadFile(String path, Context context, MapStack<String, Object> variables) throws FileNotFoundException
  {
    loadFile(new FileInputStream(path), path, context, variables);
  }
  /**
   * Every call pushes one variable scope and the finally block pops it, so nested loads through
   * the same MapStack leave it balanced even when parsing fails.
   */
  public static void loadFile(InputStream is, String path, Context context, MapStack<String, Object> variables) throws FileNotFoundException
  {
    File    f             = new File(path);
    DataInputStream dis   = null;

    /* create local variable scope */
    variables.addLast(new HashMap<String,Object>());

    // Track files from which configuration has been loaded
    List<String> files    = (List<String>) context.zget("/config/_files");
    // A path is recorded before parsing and at most once, so a file that fails to parse is still
    // listed.
    if (files == null)
    {
      context.zput("/config/_files", ListFactory.<String>create(path));
    }
    else if (!files.contains(path))
    {
      context.zpost("/config/_files", path);
    }

    // The selector lets the grammar switch between the main config lexer and the string lexer,
    // registered as "string", without losing position, because both share one input state.
    TokenStreamSelector selector = new TokenStreamSelector();
    String              fileName = f.getPath();
    try
    {
      dis                   = new DataInputStream(is);
      // create a lexer
      ConfigLexer configLexer = new ConfigLexer(dis);
      // Hidden-stream tokens keep whitespace and comments attached to the tokens around them.
      configLexer.setTokenObjectClass("antlr.CommonHiddenStreamToken");
      configLexer.setFilename(fileName);

      // configure lexer with the stream selector
      configLexer.setSelector(selector);

      // create our sublexers with the same input state as the lexer
      StringLexer stringLexer = new StringLexer(configLexer.getInputState());
      stringLexer.setTokenObjectClass("antlr.CommonHiddenStreamToken");

      // configure the streams with this merge selector
      stringLexer.setSelector(selector);

      // add the input streams to the selector
      selector.select(configLexer);
      selector.addInputStream(stringLexer, "string");

      // create parser
      ConfigParser parser = new ConfigParser(selector);
      parser.setFilename(fileName);
      // ConfigSourceAST nodes keep their token, so the walker can report the line and column each
      // value came from.
      parser.setASTNodeClass(ConfigSourceAST.class.getName());

      // Matching EOF after config makes trailing input a parse error instead of being ignored.
      parser.config();
      // a stray token at the top level must not silently end the file
      parser.match(ConfigParser.EOF);
      /*
       * create the tree walker from our AST. The tree walker
       * defines the actions to be taken for the parsed statements.
       */
      AST ast = parser.getAST();

      ConfigTreeWalker walker = new ConfigTreeWalker();
      walker.setContext(context);
      walker.setVariables(variables);
      walker.setFileName(fileName);
      // The walker writes parsed values into the context and resolves references against the
      // variable stack.
      walker.config(ast);
    }
    catch(ANTLRException x)
    {
      // Both lexing and parsing errors are rethrown unchecked, which ends the whole load.
      throw new RuntimeException(x);
    }
    finally
    {
      // remove local variable scope
      variables.removeLast();
      try
      {
        if (dis != null)
        {
          // Closing the data stream also closes the caller's stream, so the caller must not reuse
          // it.
          dis.close();
        }
      }
      catch(IOException x)
      {
        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "loadFile", "Failed to close input stream", x);
      }

    }
  }

  public static Object getConfigSource(String uri)
  {
    return getConfigSource(uri, GlobalContext.getContext());
  }
  /**
   * Looks up where a configuration value was defined; the answer may be a Map, a List or a single
   * String, or null if nothing was recorded.
   */
  public static Object getConfigSource(String uri, Context context)
  {
    ParsedURI parsedUri = URIParser.parse(uri);
    Object    src = null;
    // With a value path such as #key0/key1 the more specific source "/config/_src/zone/path#key0"
    // is tried first, and the one for the whole path serves as the fallback.
    if (parsedUri.hasRemainingValuePath())
    {
      String key = popKeyFromValuePath(parsedUri);
      src = context.zget("/config/_src/"
                         + parsedUri.getZone() + "/"
                         + parsedUri.getPath() + "#" + key);
    }
    if (src == null)
    {
      src = context.zget("/config/_src/"
                         + parsedUri.getZone() + "/"
                         + parsedUri.getPath());
    }

    return src;
  }

  /**
   * Always reads the global context; with no recorded source the result is an empty string.
   */
  public static String getConfigSourceFileList(String uri)
  {
    Object src = getConfigSource(uri);
    // The set removes duplicates but keeps first-seen order, so ["a.config", "b.config",
    // "a.config"] becomes "a.config, b.config".
    Set<String> fileSet = new LinkedHashSet<String>();
    if (src instanceof Map)
    {
      for(Object fileName : ((Map<String,Object>)src).values())
      {
        if (fileName instanceof String)
        {
          fileSet.add((String)fileName);
        }
      }
    }
    else if (src instanceof List)
    {
      for(Object fileName : (List)src)
      {
        if (fileName instanceof String)
        {
          fileSet.add((String)fileName);
        }
      }
    }
    else if (src instanceof String)
    {
      fileSet.add((String)src);
    }

    // The separator is appended only when another name follows, so there is no trailing comma.
    StringBuilder sb = new StringBuilder();
    Iterator<String> it = fileSet.iterator();
    while (it.hasNext())
    {
      sb.append(it.next());
      if (it.hasNext())
      {
        sb.append(", ");
      }
    }
    return sb.toString();
  }

  /**
   * Advances the URI's value-path offset as a side effect, so a second call returns the next key.
   */
  private static String popKeyFromValuePath(ParsedURI parsedUri)
  {
    String valuePath= parsedUri.getValuePath();
    int    start    = parsedUri.getValuePathOffset();

    // keyPath = /key0/key1/key2 # we grab key0
    int end  = valuePath.indexOf(URIParser.SEPARATOR, start);
    String key;
    // With no separator left, the rest of the path is the key and the offset moves to the end.
    if (end == -1)
    {
      key = valuePath.substring(start);
      parsedUri.setValuePathOffset(valuePath.length());
    }
    else
    {
      key = valuePath.substring(start, end);
      // Skips the separator so that the next key starts right after it.
      parsedUri.setValuePathOffset(end + 1);
    }

    return key;
  }
}
