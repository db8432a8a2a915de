/*
 * Parses a JSON token stream into an ANTLR tree, one public method per grammar rule, deciding each
 * step from a single token of lookahead. Scalars become leaf nodes built from their tokens. Object
 * and array put everything they collect under a new Object or Array root node, while braces,
 * brackets, commas and colons are matched but left out, so without WS tokens an object's children
 * run key, value, key, value. Rules pass results through the inherited `returnAST` field: each
 * clears it on entry and sets it on exit, so a caller must add it to its own tree before calling
 * the next rule. Parsing starts at `exactlyOneValue` or `optionalobject`; a rule that hits an
 * error reports it, recovers with its token set and leaves `returnAST` null.
 */
package zero.json.antlr;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.AST;
import antlr.collections.impl.ASTArray;
import antlr.collections.impl.BitSet;

import zero.antlr.Parser;

public class JsonParser extends Parser implements JsonLexerTokenTypes
 {

/**
 * `k` is the lookahead depth; the rules here only test `LA(1)`, and the public constructors pass
 * 1. The class map must be built before the factory reads it.
 */
protected JsonParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public JsonParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected JsonParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public JsonParser(TokenStream lexer) {
  this(lexer,1);
}

/**
 * Shares its input state with another parser object; lookahead is fixed at 1.
 */
public JsonParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	/**
	 * Picks the alternative from the next token alone. For a scalar, the node is created from
	 * `LT(1)` before `match` consumes that token. For `{` or `[`, the subtree left in `returnAST`
	 * by object or array is taken over. Any other token throws `NoViableAltException`, which the
	 * catch below handles.
	 */
	public final void value() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST value_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case String:
			{
				AST tmp1_AST = null;
				tmp1_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp1_AST);
				match(String);
				value_AST = (AST)currentAST.root;
				break;
			}
			case Number:
			{
				AST tmp2_AST = null;
				tmp2_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp2_AST);
				match(Number);
				value_AST = (AST)currentAST.root;
				break;
			}
			case True:
			{
				AST tmp3_AST = null;
				tmp3_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp3_AST);
				match(True);
				value_AST = (AST)currentAST.root;
				break;
			}
			case False:
			{
				AST tmp4_AST = null;
				tmp4_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp4_AST);
				match(False);
				value_AST = (AST)currentAST.root;
				break;
			}
			case Null:
			{
				AST tmp5_AST = null;
				tmp5_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp5_AST);
				match(Null);
				value_AST = (AST)currentAST.root;
				break;
			}
			case LBrace:
			{
				object();
				astFactory.addASTChild(currentAST, returnAST);
				value_AST = (AST)currentAST.root;
				break;
			}
			case LBracket:
			{
				array();
				astFactory.addASTChild(currentAST, returnAST);
				value_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			// `value_AST` is still null here, so the caller's `addASTChild` adds nothing for this
			// value.
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = value_AST;
	}
	
	/**
	 * Matches `{` WS* (pair WS* (`,` WS* pair WS*)*)? `}` and wraps the collected nodes under an
	 * Object node. For example, `{"a":1,"b":true}` yields Object "object" with children String a,
	 * Number 1, String b and True.
	 */
	public final void object() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST object_AST = null;
		
		try {      // for error handling
			match(LBrace);
			{
			_loop8:
			do {
				if ((LA(1)==WS)) {
					ws();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop8;
				}
				
			} while (true);
			}
			{
			// A String starts the first pair, `}` means an empty object, and any other token
			// fails.
			switch ( LA(1)) {
			case String:
			{
				pair();
				// pair returns key and value as a sibling list; `addASTChild` moves to its end, so
				// the next WS or pair follows the value.
				astFactory.addASTChild(currentAST, returnAST);
				{
				_loop11:
				do {
					if ((LA(1)==WS)) {
						ws();
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						break _loop11;
					}
					
				} while (true);
				}
				{
				_loop16:
				do {
					if ((LA(1)==Comma)) {
						// Commas are consumed without a node, so only pairs and WS reach the tree.
						match(Comma);
						{
						_loop15:
						do {
							if ((LA(1)==WS)) {
								ws();
								astFactory.addASTChild(currentAST, returnAST);
							}
							else {
								break _loop15;
							}
							
						} while (true);
						}
						pair();
						astFactory.addASTChild(currentAST, returnAST);
						{
						_loop18:
						do {
							if ((LA(1)==WS)) {
								ws();
								astFactory.addASTChild(currentAST, returnAST);
							}
							else {
								break _loop18;
							}
							
						} while (true);
						}
					}
					else {
						break _loop16;
					}
					
				} while (true);
				}
				break;
			}
			case RBrace:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(RBrace);
			object_AST = (AST)currentAST.root;
			// `make` puts a new Object node with text "object" on top, with the whole collected
			// sibling list as its children. For `{}` the list is null and the Object node has no
			// children.
			object_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(Object,"object")).add(object_AST));
			currentAST.root = object_AST;
			// Resets `currentAST` so its root is the Object node and its child points at the last
			// child.
			currentAST.child = object_AST!=null &&object_AST.getFirstChild()!=null ?
				object_AST.getFirstChild() : object_AST;
			currentAST.advanceChildToEnd();
			object_AST = (AST)currentAST.root;
			object_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = object_AST;
	}
	
	/**
	 * Same shape as object, but the elements are values and the root is an Array node; `[1,[]]`
	 * gives Array with children Number 1 and an empty Array.
	 */
	public final void array() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST array_AST = null;
		
		try {      // for error handling
			match(LBracket);
			{
			_loop23:
			do {
				if ((LA(1)==WS)) {
					ws();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop23;
				}
				
			} while (true);
			}
			{
			// Only tokens that can start a value open the element list; `]` means an empty array.
			switch ( LA(1)) {
			case String:
			case Number:
			case True:
			case False:
			case Null:
			case LBrace:
			case LBracket:
			{
				value();
				astFactory.addASTChild(currentAST, returnAST);
				{
				_loop26:
				do {
					if ((LA(1)==WS)) {
						ws();
						astFactory.addASTChild(currentAST, returnAST);
					}
					else {
						break _loop26;
					}
					
				} while (true);
				}
				{
				_loop31:
				do {
					if ((LA(1)==Comma)) {
						match(Comma);
						{
						_loop30:
						do {
							if ((LA(1)==WS)) {
								ws();
								astFactory.addASTChild(currentAST, returnAST);
							}
							else {
								break _loop30;
							}
							
						} while (true);
						}
						value();
						astFactory.addASTChild(currentAST, returnAST);
						{
						_loop33:
						do {
							if ((LA(1)==WS)) {
								ws();
								astFactory.addASTChild(currentAST, returnAST);
							}
							else {
								break _loop33;
							}
							
						} while (true);
						}
					}
					else {
						break _loop31;
					}
					
				} while (true);
				}
				break;
			}
			case RBracket:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(RBracket);
			array_AST = (AST)currentAST.root;
			array_AST = (AST)astFactory.make( (new ASTArray(2)).add(astFactory.create(Array,"array")).add(array_AST));
			currentAST.root = array_AST;
			currentAST.child = array_AST!=null &&array_AST.getFirstChild()!=null ?
				array_AST.getFirstChild() : array_AST;
			currentAST.advanceChildToEnd();
			array_AST = (AST)currentAST.root;
			array_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = array_AST;
	}
	
	/**
	 * Turns one WS token into a leaf node. Callers invoke it only when `LA(1)` is WS and add the
	 * node to their own tree.
	 */
	public final void ws() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST ws_AST = null;
		
		try {      // for error handling
			AST tmp12_AST = null;
			tmp12_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp12_AST);
			match(WS);
			ws_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
		returnAST = ws_AST;
	}
	
	/**
	 * Returns the key node followed by the value's tree as siblings, not wrapped in a node; the
	 * colon is matched but dropped. Object checks for String only before the first pair; after a
	 * comma, `match(String)` here is what rejects any other token.
	 */
	public final void pair() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST pair_AST = null;
		
		try {      // for error handling
			AST tmp13_AST = null;
			tmp13_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp13_AST);
			match(String);
			{
			_loop38:
			do {
				if ((LA(1)==WS)) {
					ws();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop38;
				}
				
			} while (true);
			}
			match(Colon);
			{
			_loop40:
			do {
				if ((LA(1)==WS)) {
					ws();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop40;
				}
				
			} while (true);
			}
			value();
			astFactory.addASTChild(currentAST, returnAST);
			pair_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
		returnAST = pair_AST;
	}
	
	/**
	 * Entry rule for a whole document: one value and then EOF, so any token after the value is an
	 * error.
	 */
	public final void exactlyOneValue() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST exactlyOneValue_AST = null;
		
		try {      // for error handling
			value();
			astFactory.addASTChild(currentAST, returnAST);
			match(EOF);
			exactlyOneValue_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_3);
		}
		returnAST = exactlyOneValue_AST;
	}
	
	/**
	 * Entry rule that accepts an object or empty input. On EOF alone no node is made and
	 * `returnAST` stays null. After an object, nothing further is matched.
	 */
	public final void optionalobject() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST optionalobject_AST = null;
		
		try {      // for error handling
			switch ( LA(1)) {
			case LBrace:
			{
				object();
				astFactory.addASTChild(currentAST, returnAST);
				optionalobject_AST = (AST)currentAST.root;
				break;
			}
			case EOF:
			{
				match(EOF);
				optionalobject_AST = (AST)currentAST.root;
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_3);
		}
		returnAST = optionalobject_AST;
	}
	
	
	/**
	 * Token names indexed by token type, matching the `JsonLexerTokenTypes` codes; codes 0 and 2
	 * have no type and get placeholder names.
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
	
	/**
	 * No per-token-type node classes are registered, so the factories built in the constructors
	 * receive a null map.
	 */
	protected void buildTokenTypeASTClassMap() {
		tokenTypeToASTClassMap=null;
	};
	
	/**
	 * Bit sets of token types handed to recover: `_tokenSet_0` by value, object and array,
	 * `_tokenSet_1` by ws, `_tokenSet_2` by pair, and `_tokenSet_3` by the two entry rules.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 1474562L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 2095680L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 1343488L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	private static final long[] mk_tokenSet_3() {
		long[] data = { 2L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());
	
}
