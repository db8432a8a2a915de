/*
 * Turns the tree built by `JsonParser` into Java values by recursion through parse, one node per
 * call. An Object node becomes whatever the callback's `createJsonObject` returns or, when that is
 * null, a HashMap. An Array node likewise becomes the callback's array result or an ArrayList.
 * Strings pass through the `StringFilterRegistry` when one is set, numbers become Long or else
 * Double, and true, false and null become Boolean or null. When the callback requires named
 * objects, `keyStack` holds the keys of the enclosing pairs, so each created object or array is
 * told the key it sits under. Any recognition error is rethrown as a RuntimeException.
 */
package zero.json.antlr;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import zero.json.JsonArrayCallback;
import zero.json.JsonObjectCallback;
import zero.json.JsonParserCallback;
import zero.json.internal.StandardJsonParserCallback;
import zero.json.internal.StringFilterRegistry;

/**
 * Tree parser for JSON.
 *
 */
public class JsonTreeWalker extends TreeParser implements JsonLexerTokenTypes {

	/**
	 * callback interface to create objects and object values from JSON
	 */
	private JsonParserCallback parserCB = new StandardJsonParserCallback();
	/**
	 * While null, string nodes are returned as their raw text.
	 */
	private StringFilterRegistry stringFilterRegistry = null; 
	/**
	 * Keys of the enclosing pairs, innermost on top; null when keys are not tracked.
	 */
	private Stack<String> keyStack = null;
	
	/**
	 * instantiates a new tree walker with a particular callback
	 * @param cb the callback to use
	 */
	public JsonTreeWalker( JsonParserCallback cb ) {
		// The no-arg constructor sets `tokenNames`. The stack exists only when the callback asks
		// for named objects; otherwise keys are never tracked.
		this();
		parserCB = cb;
		if( cb.requireNamedObjects() ) {
			keyStack = new Stack<String>();
		}
	}
	
	/**
	 * assigns a string filter registry
	 * @param filterRegistry the filter registry
	 */
	public void setStringFilterRegistry( StringFilterRegistry filterRegistry ) {
		stringFilterRegistry = filterRegistry;
	}

	/**
	 * callback when an error occurs
	 * @param ex the exception
	 * @throws RuntimeException always throws
	 */
	@Override
	public void reportError( RecognitionException ex ) {
		throw new RuntimeException( ex );
	}
	
	/**
	 * processes the parse tree into JSON objects
	 * @param tree the abstract syntax tree of the parsed JSON
	 * @return a JSON object that matches the AST
	 * @throws RecognitionException the underlying parser callback failed
	 */
	@SuppressWarnings( "unchecked" )
	public final Object parse(AST tree) throws RecognitionException {
		AST __t2 = tree;
		Object result = null;
		// A null or ASTNULL tree is walked as ASTNULL, which matches no case, so it reaches the
		// default branch and fails.
		AST currentAST = tree == ASTNULL ? null : tree;
		AST n=null;
		AST s=null;
		AST t=null;
		AST f=null;
		AST u=null;
		AST o2=null;
		AST a=null;
		
		try {      // for error handling
			if ( null == currentAST ) {
				currentAST = ASTNULL;
			}
			switch ( currentAST.getType()) {
			case Object:
			{
				AST __t3 = currentAST;
				match(currentAST,Object);
				currentAST = currentAST.getNextSibling();
				Map<String,Object> objectMap = null; 
				String keyForObjectCreation = null;
				// The innermost enclosing key, or null for the top-level value or when keys are
				// not tracked.
				if( null != keyStack && !keyStack.isEmpty() ) {
					keyForObjectCreation = keyStack.peek();
				}
				JsonObjectCallback objectCB = parserCB.createJsonObject( keyForObjectCreation ); 
				if( null == objectCB ) {
					objectMap = new HashMap<String,Object>();
				}
				// Children alternate key then value: for `{"a":1,"b":[]}` the loop reads String a
				// and Number 1, then String b and Array.
				currentAST = __t3.getFirstChild();
				// match pairs
				while ( currentAST != null ) {
					String key = (String)parse(currentAST);
					if( null != keyStack ) {
						// The key stays on the stack while its value is walked, so nested objects
						// or arrays are created with it, and it is popped before the next pair.
						keyStack.push(key);
					}
					currentAST = currentAST.getNextSibling();
					Object value = parse(currentAST);
					if( null != keyStack ) {
						keyStack.pop();
					}
					if( null != objectCB ) {
						objectCB.put( key, value );
					} else {
						// With the HashMap, a repeated key keeps its last value.
						objectMap.put( key, value );
					}
					currentAST = currentAST.getNextSibling();
				}
				currentAST = __t3;
				currentAST = currentAST.getNextSibling();
				if( null != objectCB ) {
					result = objectCB.getObject();
				} else {
					result = objectMap;
				}
				break;
			}
			case Array:
			{
				AST __t26 = currentAST;
				match(currentAST,Array);
				currentAST = currentAST.getNextSibling();
				ArrayList<Object> arrayList = null;
				String keyForObjectCreation = null;
				if( null != keyStack && !keyStack.isEmpty() ) {
					keyForObjectCreation = keyStack.peek();
				}
				JsonArrayCallback arrayCB = parserCB.createJsonArray(keyForObjectCreation);
				if( null == arrayCB ) {
					arrayList = new ArrayList<Object>();
				}
				currentAST = __t26.getFirstChild();
				while ( currentAST != null ) {
					if( null != arrayCB ) {
						// Elements push no key, so an object inside an array gets the array's own
						// key: in `{"items":[{}]}` the inner object is created with "items".
						arrayCB.add(parse(currentAST));
					} else {
						arrayList.add(parse(currentAST));
					}
					currentAST = currentAST.getNextSibling();
				}
				currentAST = __t26;
				currentAST = currentAST.getNextSibling();
				if( null != arrayCB ) {
					result = arrayCB.getObject();
				} else {
					result = arrayList;
				}
				break;
			}
			case String:
			{
				n = currentAST;
				match(currentAST,String);
				currentAST = currentAST.getNextSibling();
				// The registry receives the node text exactly as the parser stored it.
				if( null == stringFilterRegistry ) {
					result = n.getText();
				} else {
					result = stringFilterRegistry.decodeString( n.getText() );
				}
				break;
			}
			case Number:
			{
				s = currentAST;
				match(currentAST,Number);
				currentAST = currentAST.getNextSibling();
				// Integer text that fits a long stays a Long. Text such as "1.5", "2e3" or
				// "9223372036854775808" throws here and is reparsed as a Double.
				try {
					result = Long.parseLong(s.getText());
				} catch( NumberFormatException x ) {
					result = Double.parseDouble(s.getText());
				}
				break;
			}
			case True:
			{
				t = currentAST;
				match(currentAST,True);
				currentAST = currentAST.getNextSibling();
				// `parseBoolean` is true only for the text "true", ignoring case.
				result = Boolean.parseBoolean(t.getText());
				break;
			}
			case False:
			{
				f = currentAST;
				match(currentAST,False);
				currentAST = currentAST.getNextSibling();
				result = Boolean.parseBoolean(f.getText());
				break;
			}
			case Null:
			{
				u = currentAST;
				match(currentAST,Null);
				currentAST = currentAST.getNextSibling();
				result = null;
				break;
			}
			default:
			{
				// Any other node type, WS included, is rejected.
				throw new NoViableAltException(currentAST);
			}
			}
		}
		catch( RecognitionException ex ) {
			// The `reportError` override throws, so the first failure ends the whole walk.
			reportError(ex);
			if ( currentAST!=null ) {
				currentAST = currentAST.getNextSibling();
			}
		}
		// `_retTree` is left at the sibling after the consumed node.
		_retTree = currentAST;
		return result;
	}
	
	
	/**
	 * Keeps the `StandardJsonParserCallback` from the field initializer and leaves `keyStack`
	 * null.
	 */
	public JsonTreeWalker() {
		tokenNames = _tokenNames;
	}
	
	/**
	 * Same names as `JsonParser._tokenNames`, indexed by token type.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"Object",
		"Array",
		"String",
		"Escapes",
		"HexDigit",
		"Number",
		"Digit",
		"True",
		"False",
		"Null",
		"\'{\'",
		"\'}\'",
		"\'[\'",
		"\']\'",
		"\',\'",
		"\':\'",
		"WS"
	};
	
	
	}
