/*
 * Walks the tree of one parsed configuration file and applies each statement to a Context, storing
 * beside every value a record of where it came from. config loops over top-level statement nodes,
 * using ANTLR syntactic predicates to tell key assignments from variable assignments, and includes
 * with variables from plain ones. valueAST only selects the value node; safeSet, safeAppend or
 * variableSet then evaluate it through value. value turns nodes into Long or Double, String,
 * Boolean, null, HashMap or ArrayList, resolves key and variable references, and appends each
 * reference's origin to a source StringBuilder. setContext and setVariables must be called before
 * config runs any action, since every action reads those fields; setFileName supplies the name
 * used in source locations and in relative include lookup.
 */
package zero.core.config.antlr;

import antlr.CharStreamException;
import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TreeParser;
import antlr.collections.AST;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;
import zero.util.MapStack;

public class ConfigTreeWalker extends TreeParser       implements ConfigLexerTokenTypes
 {

	private static final String CLASS_NAME = ConfigTreeWalker.class.getName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
	
	/**
	 * Store that actions read with zget and zcontains and write with zput and zpost; it is also
	 * passed to VDirectory and ConfigLoader when resolving and loading includes.
	 */
	private Context _context;
	/**
	 * Stack of variable scopes; each entry maps a variable name to an Object array holding its
	 * value and a source string, the pair that value reads back for variable references.
	 */
	private MapStack<String, Object> _variables;
	/**
	 * Name of the file being walked, used in every source location and error position, and as the
	 * base for relative includes.
	 */
	private String _fileName;
	
	public void setContext(Context context)
	{
		_context = context;
	}
	
	public void setVariables(MapStack<String, Object> variables)
	{
		_variables = variables;
	}
	
	public MapStack<String, Object> getVariables()
	{
		return _variables;
	}
	
	public void setFileName(String fileName)
	{
		_fileName = fileName;
	}
	
	public String getFileName()
	{
		return _fileName;
	}
	
	/**
	 * Handles '+=': when the key is absent it falls back to safeSet; otherwise it builds only the
	 * new entries, each with its own source string, and hands them to zpost along with a matching
	 * structure of sources under the source key.
	 */
	private void safeAppend(AST path, AST value) throws RecognitionException
	{
		// Passing this as the fallback makes the walker a sentinel that no stored value can equal,
		// so an absent key is told apart from a stored null.
		Object currentValue = _context.zget(path.getText(), this);
		if(currentValue == this)
		{
			safeSet(path, value);
			return;
		}
		
		// An Object value is merged entry by entry only into an existing Map; over any other
		// current value it falls to the last branch as one whole value.
		if (value.getType() == Object && (currentValue instanceof Map))
		{
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> dummy = new HashMap<String, Object>();
			
			AST next;
			for( next = value.getFirstChild(); next != null; next = next.getNextSibling())
			{
				StringBuilder sb = new StringBuilder(getSourceLocation(path));
				String key = (String) value(next, sb);
				// Object children alternate key node then value node, so the loop advances twice
				// per entry.
				next = next.getNextSibling();
				// Keys already stored under path#key are logged and skipped without evaluating
				// their value, so an append never replaces an existing entry.
				if(! _context.zcontains(path.getText() + "#" + key))
				{
					Object iv = value(next, sb);
					map.put(key, iv);
					dummy.put(key, sb.toString());
				}
				else
				{
					LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeAppend", "DUPLICATE_APPEND", new Object[]{path.getText() +
						"#" + key, getSourceLocation(path)});						
				}
			}
			_context.zpost(path.getText(), map);
			_context.zpost(getSourceKey(path.getText()), dummy);
		}
		else if (value.getType() == Array && (currentValue instanceof List))
		{
			// Every element of an appended Array is posted, with one source string per element in
			// the same order.
			List<Object> list = new ArrayList<Object>();
			List<Object> dummy = new ArrayList<Object>();
			AST next;
			for( next = value.getFirstChild(); next != null; next = next.getNextSibling())
			{
				StringBuilder sb = new StringBuilder (getSourceLocation (path));
				Object elem = value(next, sb);
				list.add(elem);
				dummy.add(sb.toString());
			}
			_context.zpost(path.getText(), list);
			_context.zpost(getSourceKey(path.getText()), dummy);
		}
		else
		{
			// Any other combination posts the evaluated value as is; if zpost rejects it with
			// IllegalArgumentException, that becomes a RecognitionException at the key's position.
			StringBuilder sb = new StringBuilder (getSourceLocation(path));
			Object iv = value(value, sb);
			try{
			_context.zpost(path.getText(), iv);
			_context.zpost(getSourceKey(path.getText()), sb.toString());
			} catch ( IllegalArgumentException x ) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "safeAppend", "INVALID_APPEND",
						new Object[] { path.getText(), currentValue.getClass().getName(), iv.getClass().getName(), sb.toString(), ConfigLoader.getConfigSourceFileList(path.getText()) }, x );
				throw new RecognitionException(x.getMessage(), _fileName, path.getLine(), path.getColumn());
			}
		}
	}
	
	/**
	 * Handles '=' for a key: the first assignment wins, and later ones are only logged at CONFIG
	 * level. Top-level Object and Array values get a source structure with one entry each; values
	 * nested inside them are evaluated by value and get no sources of their own.
	 */
	private void safeSet(AST path, AST value) throws RecognitionException
	{
		if( _context.zcontains(path.getText()))
		{
			LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "safeSet", "DUPLICATE_SET", new Object[]{path.getText(), getSourceLocation(path)});
		}
		else if (value.getType() == Object)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			Map<String, Object> dummy = new HashMap<String, Object>();
			
			AST next;
			// Each entry starts its own source string at the key's location, so references used in
			// one entry's key or value are recorded only for that entry.
			for( next = value.getFirstChild(); next != null; next = next.getNextSibling())
			{
				StringBuilder sb = new StringBuilder(getSourceLocation(path));
				String key = (String) value(next, sb);
				next = next.getNextSibling();
				Object iv = value(next, sb);
				map.put(key, iv);
				dummy.put(key, sb.toString());
			}
			// The value and its sources are written together, so the tree under "/config/_src"
			// mirrors the shape of the configuration value.
			_context.zput(path.getText(), map);
			_context.zput( getSourceKey(path.getText()), dummy );
		}
		else if (value.getType() == Array)
		{
			List<Object> list = new ArrayList<Object>();
			List<Object> dummy = new ArrayList<Object>();
			AST next;
			for( next = value.getFirstChild(); next != null; next = next.getNextSibling())
			{
				StringBuilder sb = new StringBuilder(getSourceLocation(path));
				Object elem = value(next, sb);
				list.add(elem);
				dummy.add(sb.toString());
			}
			_context.zput(path.getText(), list);
			_context.zput( getSourceKey(path.getText()), dummy );
		}
		else
		{
			StringBuilder sb = new StringBuilder(getSourceLocation(path));
			_context.zput(path.getText(), value(value, sb));
			_context.zput(getSourceKey(path.getText()), sb.toString());
		}
	}
	
	/**
	 * Handles '=' for a variable. A repeated name is logged but still written with putLast into
	 * the innermost scope.
	 */
	private void variableSet( AST name, AST value ) throws RecognitionException
	{
		if( _variables.containsKey(name.getText()))
			LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "variableSet", "DUPLICATE_VARIABLE", new Object[] { name.getText(), getSourceLocation(name) });
		StringBuilder sb = new StringBuilder (name.getText() + "@" + getSourceLocation(name));
		Object iv = value(value, sb );
		_variables.putLast(name.getText(), new Object[] { iv, sb.toString() } );
	}
	
	/**
	 * For example, "/app/port" gives "/config/_src/app/port".
	 */
	private String getSourceKey( String path )
	{
		return "/config/_src" + path;
	}
	
	private String getSourceLocation( AST source )
	{
		return _fileName + ":" + source.getLine() +":" + source.getColumn();
	}
	
	/**
	 * Evaluates the include name, which may contain references, and loads that file with the same
	 * context and variable stack, so the included file works on the current settings and
	 * variables.
	 */
	private void includeFile( AST fileNameToken ) throws FileNotFoundException, RecognitionException
	{
		StringBuilder sb = new StringBuilder();
		String fileName = (String) value( fileNameToken, sb );

		File include = new File(fileName);
		File currentFile = new File( _fileName );
		// A relative name is resolved against the dependency root that holds the including file,
		// through the virtual directory rather than the file system directly.
		if( ! include.isAbsolute() )
		{
			// "/config/dependencies" holds the dependency names; each name's root path is stored
			// under "/config/dependencies/" plus the name.
			List<String> roots = (List<String>) _context.zget("/config/dependencies");
			String currentRoot = "", currentPath = "";
			try
			{
				currentPath = currentFile.getParentFile().getCanonicalPath();
			}
			catch ( IOException x )
			{
				throw new RuntimeException( x );
			}
			// Pick the longest dependency root that contains the including file.
			for( String rootName : roots )
			{
				String nextRoot = (String) _context.zget("/config/dependencies/" + rootName);
				// Roots no longer than the current best are skipped. With roots "/w/a" and
				// "/w/a/b" and a file in "/w/a/b/conf", "/w/a/b" wins whatever the order.
				if( nextRoot.length() <= currentRoot.length() )
					continue;
				if( currentPath.startsWith(nextRoot))
					currentRoot = nextRoot;
			}
			if ( currentRoot.length() == 0 )
			{
				throw new RuntimeException("Failed to identify dependency that contains the including file: " + " " + _fileName);
			}
			else
			{
				// Continuing the example, the relative part is "/conf", which becomes "conf" once
				// leading slashes are stripped, and the lookup is for "conf/" plus the include
				// name. A file directly in the root gives "/" plus the name.
				String relPath = currentPath.substring(currentRoot.length());
				while( relPath.startsWith("/"))
					relPath = relPath.substring(1);
				// A null from getVFile means no dependency provides the file; it is reported as
				// FileNotFoundException, which config turns into a RecognitionException.
				include = VDirectory.getVFile(relPath + "/" + fileName, null, _context);
				if( include == null )
					throw new FileNotFoundException("config failed to find included file in virtualized directory: " + " " + 
					relPath + "/" + fileName );
			}
		}
		
		ConfigLoader.loadFile(include.getAbsolutePath(), _context, _variables);
	}

	/**
	 * Overrides the parser's error handling: every error reported outside guessing is logged at
	 * SEVERE and rethrown unchecked, which ends the whole walk.
	 */
	public void reportError(RecognitionException ex)
	{
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "reportError", ex.toString() );
		throw new RuntimeException(ex);
	}
	
	/**
	 * Validates an include variable name. The String node is evaluated, then lexed again so the
	 * whole text must form exactly one Variable token. Returns the name and a source string that
	 * starts with the include's location.
	 */
	private String[] getStringAsVariable( AST stringAST, String source ) throws RecognitionException
	{
		StringBuilder sb = new StringBuilder (source);
		String s = (String) value(stringAST, sb);
		ConfigLexer lex = new ConfigLexer(new StringReader(s));
		lex.setTokenObjectClass("antlr.CommonHiddenStreamToken");
		// Line and column are taken from the string's first part, so lexer errors point into the
		// original file.
		lex.setColumn(stringAST.getFirstChild().getColumn());
		lex.setLine(stringAST.getFirstChild().getLine());
		lex.setFilename(_fileName);
		Token t;
		try
		{
			// The whole string must lex as a single variable name; anything left over is an error.
			lex.mVariable(true);
			// After the Variable rule, anything but end of input means extra characters followed
			// the name.
			t = lex.nextToken();
			if ( t.getType() != antlr.Token.EOF_TYPE )
			{
				throw new RecognitionException("unexpected char: '" + t.getText() + "'", _fileName, t.getLine(), t.getColumn());
			}
		}
		catch ( TokenStreamException x )
		{
			throw new RuntimeException( x );
		}
		catch ( CharStreamException x )
		{
			throw new RuntimeException( x );
		}
		
		return new String[] { s, sb.toString() };
	}
/**
 * Installs the token names so ANTLR error messages print names instead of type numbers.
 */
public ConfigTreeWalker() {
	tokenNames = _tokenNames;
}

	/**
	 * Entry rule: consumes top-level statements until a node matches none of the five forms, then
	 * leaves that stopping node in _retTree.
	 */
	public final void config(AST _t) throws RecognitionException {
		
		AST config_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		
		try {      // for error handling
			{
			_loop114:
			do {
				// ( GCKey '=' value | Variable '=' value | GCKey '+=' value | @include String Object | @include String )*
				boolean synPredMatched114 = false;
				if (_t==null) _t=ASTNULL;
				// An '=' node with a GCKey child and a value of the listed kinds is a key
				// assignment. The guess runs with guessing raised, so no action fires, and a
				// mismatch only throws to the catch below, which clears the flag.
				if ((_t.getType()==29)) {
					AST __t114 = _t;
					synPredMatched114 = true;
					inputState.guessing++;
					try {
						{
						AST __t115 = _t;
						AST tmp12_AST_in = (AST)_t;
						match(_t,29);
						_t = _t.getFirstChild();
						AST tmp13_AST_in = (AST)_t;
						match(_t,GCKey);
						_t = _t.getNextSibling();
						if (_t==null) _t=ASTNULL;
						switch ( _t.getType()) {
						case String:
						{
							AST tmp14_AST_in = (AST)_t;
							match(_t,String);
							_t = _t.getNextSibling();
							break;
						}
						case Array:
						{
							AST tmp15_AST_in = (AST)_t;
							match(_t,Array);
							_t = _t.getNextSibling();
							break;
						}
						case Object:
						{
							AST tmp16_AST_in = (AST)_t;
							match(_t,Object);
							_t = _t.getNextSibling();
							break;
						}
						case Number:
						{
							AST tmp17_AST_in = (AST)_t;
							match(_t,Number);
							_t = _t.getNextSibling();
							break;
						}
						case True:
						{
							AST tmp18_AST_in = (AST)_t;
							match(_t,True);
							_t = _t.getNextSibling();
							break;
						}
						case False:
						{
							AST tmp19_AST_in = (AST)_t;
							match(_t,False);
							_t = _t.getNextSibling();
							break;
						}
						case Null:
						{
							AST tmp20_AST_in = (AST)_t;
							match(_t,Null);
							_t = _t.getNextSibling();
							break;
						}
						case VariableRef:
						{
							AST tmp21_AST_in = (AST)_t;
							match(_t,VariableRef);
							_t = _t.getNextSibling();
							break;
						}
						case GCKeyRef:
						{
							AST tmp22_AST_in = (AST)_t;
							match(_t,GCKeyRef);
							_t = _t.getNextSibling();
							break;
						}
						default:
						{
							throw new NoViableAltException(_t);
						}
						}
						_t = __t115;
						_t = _t.getNextSibling();
						}
					}
					catch (RecognitionException pe) {
						synPredMatched114 = false;
					}
					// Rewinding to the saved node lets the real match read the same statement
					// again after the guess.
					_t = __t114;
					inputState.guessing--;
				}
				if ( synPredMatched114 ) {
					AST __t116 = _t;
					AST tmp23_AST_in = (AST)_t;
					match(_t,29);
					_t = _t.getFirstChild();
					AST key = (AST)_t;
					match(_t,GCKey);
					_t = _t.getNextSibling();
					AST v = valueAST(_t);
					_t = _retTree;
					_t = __t116;
					_t = _t.getNextSibling();
					// Actions run only outside guessing; valueAST has merely picked the node, and
					// evaluation happens inside the action.
					if ( inputState.guessing==0 ) {
						safeSet(key, v);
					}
				}
				else if ((_t.getType()==29)) {
					AST __t117 = _t;
					AST tmp24_AST_in = (AST)_t;
					match(_t,29);
					_t = _t.getFirstChild();
					AST name = (AST)_t;
					match(_t,Variable);
					_t = _t.getNextSibling();
					AST v = valueAST(_t);
					_t = _retTree;
					_t = __t117;
					_t = _t.getNextSibling();
					if ( inputState.guessing==0 ) {
						variableSet(name, v);
					}
				}
				else if ((_t.getType()==30)) {
					AST __t118 = _t;
					AST tmp25_AST_in = (AST)_t;
					match(_t,30);
					_t = _t.getFirstChild();
					AST key = (AST)_t;
					match(_t,GCKey);
					_t = _t.getNextSibling();
					AST v = valueAST(_t);
					_t = _retTree;
					_t = __t118;
					_t = _t.getNextSibling();
					if ( inputState.guessing==0 ) {
						safeAppend(key, v);
					}
				}
				else {
					boolean synPredMatched120 = false;
					if (_t==null) _t=ASTNULL;
					// An @include node whose file String is followed by an Object takes the form
					// with variables; anything else takes the plain form below.
					if ((_t.getType()==31)) {
						AST __t120 = _t;
						synPredMatched120 = true;
						inputState.guessing++;
						try {
							{
							AST __t121 = _t;
							AST tmp26_AST_in = (AST)_t;
							match(_t,31);
							_t = _t.getFirstChild();
							AST tmp27_AST_in = (AST)_t;
							match(_t,String);
							_t = _t.getNextSibling();
							AST tmp28_AST_in = (AST)_t;
							match(_t,Object);
							_t = _t.getNextSibling();
							_t = __t121;
							_t = _t.getNextSibling();
							}
						}
						catch (RecognitionException pe) {
							synPredMatched120 = false;
						}
						_t = __t120;
						inputState.guessing--;
					}
					if ( synPredMatched120 ) {
						AST __t122 = _t;
						AST includeNode = (AST)_t;
						match(_t,31);
						_t = _t.getFirstChild();
						AST fileNode = (AST)_t;
						match(_t,String);
						_t = _t.getNextSibling();
						AST vars = valueAST(_t);
						_t = _retTree;
						_t = __t122;
						_t = _t.getNextSibling();
						if ( inputState.guessing==0 ) {
							// Variables given with the include are visible only while the included file loads.
							_variables.addLast(new HashMap<String, Object>());
							String source = getSourceLocation(includeNode);
							AST valueNode;
							// The Object's children alternate name and value, so the update step
							// jumps from the value node to the next name.
							for( AST name = vars.getFirstChild(); name != null; name = valueNode.getNextSibling())
							{
								// Names are checked, and their values evaluated, with sources
								// starting at the include's location.
								String[] varInfo = getStringAsVariable(name, source);
								String varName = varInfo[0];
								String varSource = varInfo[1];
								valueNode = name.getNextSibling();
								if( _variables.containsKey(varName))
									LogHelper.log(_logger, Level.CONFIG, CLASS_NAME, "config", "DUPLICATE_VARIABLE", new Object[] { varName, varSource });
								StringBuilder sb = new StringBuilder (varName + "@" + varSource);
								Object iv = value(valueNode, sb);
								_variables.putLast(varName, new Object[] { iv, sb.toString() } );
							}
							try {
								includeFile( fileNode );
							}
							catch ( FileNotFoundException x ) {
								throw new RecognitionException( x.toString(), _fileName, includeNode.getLine(), includeNode.getColumn());
							}
							_variables.removeLast();
						}
					}
					else if ((_t.getType()==31)) {
						AST __t123 = _t;
						AST includeNode = (AST)_t;
						match(_t,31);
						_t = _t.getFirstChild();
						AST fileNode = (AST)_t;
						match(_t,String);
						_t = _t.getNextSibling();
						_t = __t123;
						_t = _t.getNextSibling();
						if ( inputState.guessing==0 ) {
							try {
								includeFile( fileNode );
							}
							catch ( FileNotFoundException x ) {
								throw new RecognitionException( x.toString(), _fileName, includeNode.getLine(), includeNode.getColumn());
							}
						}
					}
					else {
						// Any other node, or the end of the siblings (ASTNULL), ends the statement
						// list.
						break _loop114;
					}
				}
			} while (true);
			}
		}
		catch (RecognitionException ex) {
			// While guessing, errors are rethrown so the enclosing predicate fails instead of
			// stopping the walk.
			if (inputState.guessing==0) {
				reportError(ex);
				if (_t!=null) {_t = _t.getNextSibling();}
			} else {
			  throw ex;
			}
		}
		// _retTree is how ANTLR tree rules return the position after what they consumed; callers
		// copy it into their own cursor.
		_retTree = _t;
	}
		
	/**
	 * Matches one value node of any allowed kind and returns the node itself, unevaluated,
	 * advancing past it. While guessing it returns null.
	 */
	public final AST  valueAST(AST _t) throws RecognitionException {
		
		AST valueAST_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST n = null;
		AST s = null;
		AST t = null;
		AST f = null;
		AST u = null;
		AST tree = null;
		AST a = null;
		AST l = null;
		AST r = null;
		AST g = null;
		
		AST retval = null;
		
		
		try {      // for error handling
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case Number:
			{
				n = (AST)_t;
				match(_t,Number);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = n;
				}
				break;
			}
			case String:
			{
				s = (AST)_t;
				match(_t,String);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = s;
				}
				break;
			}
			case True:
			{
				t = (AST)_t;
				match(_t,True);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = t;
				}
				break;
			}
			case False:
			{
				f = (AST)_t;
				match(_t,False);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = f;
				}
				break;
			}
			case Null:
			{
				u = (AST)_t;
				match(_t,Null);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = u;
				}
				break;
			}
			case Object:
			{
				tree = (AST)_t;
				match(_t,Object);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = tree;
				}
				break;
			}
			case Array:
			{
				a = (AST)_t;
				match(_t,Array);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = a;
				}
				break;
			}
			case GCKeyRef:
			{
				l = (AST)_t;
				match(_t,GCKeyRef);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = l;
				}
				break;
			}
			case Literal:
			{
				r = (AST)_t;
				match(_t,Literal);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = r;
				}
				break;
			}
			case VariableRef:
			{
				g = (AST)_t;
				match(_t,VariableRef);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = g;
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				if (_t!=null) {_t = _t.getNextSibling();}
			} else {
			  throw ex;
			}
		}
		_retTree = _t;
		return retval;
	}
	
	public final AST  include(AST _t) throws RecognitionException {
		AST retval = null;
		
		AST include_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST i = null;
		
		try {      // for error handling
			i = (AST)_t;
			match(_t,31);
			_t = _t.getNextSibling();
			if ( inputState.guessing==0 ) {
				retval = i;
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				if (_t!=null) {_t = _t.getNextSibling();}
			} else {
			  throw ex;
			}
		}
		_retTree = _t;
		return retval;
	}
	
	/**
	 * Evaluates a value subtree recursively. The source builder is shared across the whole
	 * evaluation and only grows: each key reference adds "; path@origin", and each variable
	 * reference adds "; " plus the variable's stored source.
	 */
	public final Object  value(AST _t,
		StringBuilder source
	) throws RecognitionException {
		
		AST value_AST_in = (_t == ASTNULL) ? null : (AST)_t;
		AST n = null;
		AST s = null;
		AST t = null;
		AST f = null;
		AST u = null;
		AST tree = null;
		AST a = null;
		AST l = null;
		AST r = null;
		AST g = null;
		
		Object retval = null;
		
		
		try {      // for error handling
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case Number:
			{
				n = (AST)_t;
				match(_t,Number);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
					try
					{
						// Integer text becomes a Long. Text that Long.parseLong rejects, such as
						// "4.5", "1e3" or a value past Long.MAX_VALUE, becomes a Double, e.g. 4.5
						// or 1000.0.
						retval = Long.parseLong(n.getText());
					}
					catch ( NumberFormatException x )
					{
						retval = Double.parseDouble(n.getText());
					}
					
				}
				break;
			}
			case String:
			{
				s = (AST)_t;
				match(_t,String);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								// A string is the concatenation of its parts.
								StringBuilder sbuilder = new StringBuilder();
								AST next;
								// Parts are Literal text or references; non-string results are
								// appended in their string form, and a null part appends "null".
								for( next = s.getFirstChild(); next != null; next = next.getNextSibling())
									sbuilder.append(value(next, source));
								retval = sbuilder.toString();
							
				}
				break;
			}
			case True:
			{
				t = (AST)_t;
				match(_t,True);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					// parseBoolean yields true only for text equal to "true" ignoring case, so the
					// result depends on the token text, not only the node type.
					retval = Boolean.parseBoolean(t.getText());
				}
				break;
			}
			case False:
			{
				f = (AST)_t;
				match(_t,False);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = Boolean.parseBoolean(f.getText());
				}
				break;
			}
			case Null:
			{
				u = (AST)_t;
				match(_t,Null);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					retval = null;
				}
				break;
			}
			case Object:
			{
				tree = (AST)_t;
				match(_t,Object);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								Map<Object, Object> omap = new HashMap<Object, Object>();
								AST next;
								// Keys are evaluated like values, so they are not limited to
								// strings; a repeated key keeps its last value.
								for( next = tree.getFirstChild(); next != null; next = next.getNextSibling())
								{
									Object key = value(next, source);
									next = next.getNextSibling();
									Object iv = value(next, source);
									omap.put(key, iv);
								}
								retval = omap;
							
				}
				break;
			}
			case Array:
			{
				a = (AST)_t;
				match(_t,Array);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								List<Object> alist = new ArrayList<Object>();
								AST next;
								for( next = a.getFirstChild(); next != null; next = next.getNextSibling())
									alist.add(value(next, source));
								retval = alist;
							
				}
				break;
			}
			case GCKeyRef:
			{
				l = (AST)_t;
				match(_t,GCKeyRef);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								// A key reference reads whatever the context holds when this node
								// is evaluated; the origin appended is the source stored for that
								// key.
								Object iv = _context.zget(l.getText());
								retval = iv;
								source.append( "; " + l.getText() + "@" + _context.zget(getSourceKey(l.getText())));
							
				}
				break;
			}
			case Literal:
			{
				r = (AST)_t;
				match(_t,Literal);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								retval = r.getText();
							
				}
				break;
			}
			case VariableRef:
			{
				g = (AST)_t;
				match(_t,VariableRef);
				_t = _t.getNextSibling();
				if ( inputState.guessing==0 ) {
					
								// Variables are stored as value-and-source pairs by variableSet
								// and by config's include handling. An unknown name throws, and
								// the catch below passes the error to reportError.
								Object[] iv = (Object[]) _variables.get(g.getText());
								if( iv == null )
									throw new RecognitionException("unresolved variable reference: '" + g.getText() + "'", _fileName, g.getLine(), g.getColumn());
								retval = iv[0];
								// append variable install source.
								source.append("; " + iv[1]);
							
				}
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (RecognitionException ex) {
			if (inputState.guessing==0) {
				reportError(ex);
				if (_t!=null) {_t = _t.getNextSibling();}
			} else {
			  throw ex;
			}
		}
		_retTree = _t;
		return retval;
	}
	
	
	/**
	 * Indexed by token type; the constructor installs it for error messages.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"'\\\"'",
		"Reserved",
		"Literal",
		"GCKeyRef",
		"GCKey",
		"GCPathElement",
		"VariableRef",
		"Variable",
		"Escapes",
		"HexDigit",
		"Object",
		"Array",
		"String",
		"True",
		"False",
		"Null",
		"Number",
		"Digit",
		"'{'",
		"'}'",
		"'['",
		"']'",
		"','",
		"':'",
		"WS",
		"'='",
		"'+='",
		"@include",
		"Comment"
	};
	
	}
