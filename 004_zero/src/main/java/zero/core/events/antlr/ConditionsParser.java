/*
 * Parses condition expressions with up to six tokens of lookahead into an AST for
 * ConditionsTreeWalker. rule is the entry point and accepts either one condition or a predicate,
 * then requires end of input. A condition is a global-context key, optionally followed by one of
 * four comparison operators and a value. A predicate joins parenthesised, optionally negated
 * groups with && and ||. Each production stores its tree in returnAST, which the caller reads
 * right after the call and attaches to its own tree.
 */
package zero.core.events.antlr;

import antlr.ASTFactory;
import antlr.ASTPair;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamSelector;
import antlr.collections.AST;
import antlr.collections.impl.BitSet;

import zero.antlr.Parser;

public class ConditionsParser extends Parser       implements ConditionsLexerTokenTypes
 {
	TokenStreamSelector _selector = null;
	public void setSelector(TokenStreamSelector selector)
	{
		_selector = selector;
	}




/**
 * Every constructor installs the token names and an AST factory; buildTokenTypeASTClassMap leaves
 * the type-to-class map null, so the factory has no per-type node classes.
 */
protected ConditionsParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

/**
 * The public constructors fix lookahead at six tokens.
 */
public ConditionsParser(TokenBuffer tokenBuf) {
  this(tokenBuf,6);
}

protected ConditionsParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

public ConditionsParser(TokenStream lexer) {
  this(lexer,6);
}

public ConditionsParser(ParserSharedInputState state) {
  super(state,6);
  tokenNames = _tokenNames;
  buildTokenTypeASTClassMap();
  astFactory = new ASTFactory(getTokenTypeToASTClassMap());
}

	public final void condition() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST condition_AST = null;
		
		try {      // for error handling
			AST tmp8_AST = null;
			// The key node is created from LT(1) before match consumes that token, and it becomes
			// the first child once an operator is made root.
			tmp8_AST = astFactory.create(LT(1));
			astFactory.addASTChild(currentAST, tmp8_AST);
			match(GCKey);
			{
			// A key followed directly by end of input or ')' stands alone, which the tree walker
			// reads as an existence test.
			switch ( LA(1)) {
			case EOF:
			case RParen:
			{
				break;
			}
			case SelectorMatch:
			case SelectorNotMatch:
			case RegexMatch:
			case RegexNotMatch:
			{
				{
				switch ( LA(1)) {
				case SelectorMatch:
				{
					AST tmp9_AST = null;
					tmp9_AST = astFactory.create(LT(1));
					// makeASTRoot puts the operator above the key, and the value added below
					// becomes its second child, so "k == v" yields (== k v).
					astFactory.makeASTRoot(currentAST, tmp9_AST);
					match(SelectorMatch);
					break;
				}
				case SelectorNotMatch:
				{
					AST tmp10_AST = null;
					tmp10_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp10_AST);
					match(SelectorNotMatch);
					break;
				}
				case RegexMatch:
				{
					AST tmp11_AST = null;
					tmp11_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp11_AST);
					match(RegexMatch);
					break;
				}
				case RegexNotMatch:
				{
					AST tmp12_AST = null;
					tmp12_AST = astFactory.create(LT(1));
					astFactory.makeASTRoot(currentAST, tmp12_AST);
					match(RegexNotMatch);
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				AST tmp13_AST = null;
				tmp13_AST = astFactory.create(LT(1));
				astFactory.addASTChild(currentAST, tmp13_AST);
				match(Value);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			condition_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = condition_AST;
	}
	
	public final void condition_predicate() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST condition_predicate_AST = null;
		
		try {      // for error handling
			condition_group();
			astFactory.addASTChild(currentAST, returnAST);
			{
			_loop5:
			do {
				// Each && or || becomes a new root over the tree built so far, so "(a) && (b) ||
				// (c)" yields (|| (&& a b) c), with no precedence and grouping left to right.
				if ((LA(1)==And||LA(1)==Or)) {
					{
					switch ( LA(1)) {
					case And:
					{
						AST tmp14_AST = null;
						tmp14_AST = astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp14_AST);
						match(And);
						break;
					}
					case Or:
					{
						AST tmp15_AST = null;
						tmp15_AST = astFactory.create(LT(1));
						astFactory.makeASTRoot(currentAST, tmp15_AST);
						match(Or);
						break;
					}
					default:
					{
						throw new NoViableAltException(LT(1), getFilename());
					}
					}
					}
					condition_group();
					astFactory.addASTChild(currentAST, returnAST);
				}
				else {
					break _loop5;
				}
				
			} while (true);
			}
			condition_predicate_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
		returnAST = condition_predicate_AST;
	}
	
	public final void condition_group() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST condition_group_AST = null;
		
		try {      // for error handling
			{
			// An optional ! becomes the group's root, and the parentheses themselves add no node,
			// so "!(k)" yields (! k).
			switch ( LA(1)) {
			case Not:
			{
				AST tmp16_AST = null;
				tmp16_AST = astFactory.create(LT(1));
				astFactory.makeASTRoot(currentAST, tmp16_AST);
				match(Not);
				break;
			}
			case LParen:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(LParen);
			{
			// Inside the parentheses a key starts a single condition, while ! or '(' starts a
			// nested predicate.
			switch ( LA(1)) {
			case GCKey:
			{
				condition();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case Not:
			case LParen:
			{
				condition_predicate();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(RParen);
			condition_group_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_1);
		}
		returnAST = condition_group_AST;
	}
	
	public final void rule() throws RecognitionException, TokenStreamException {
		
		returnAST = null;
		ASTPair currentAST = new ASTPair();
		AST rule_AST = null;
		
		try {      // for error handling
			{
			// The top level accepts the same two forms as a group's interior, so a lone condition
			// needs no parentheses but combined conditions must each be in a group.
			switch ( LA(1)) {
			case GCKey:
			{
				condition();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			case Not:
			case LParen:
			{
				condition_predicate();
				astFactory.addASTChild(currentAST, returnAST);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// Requiring EOF rejects any tokens left after a complete expression.
			match(EOF);
			rule_AST = (AST)currentAST.root;
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_2);
		}
		returnAST = rule_AST;
	}
	
	
	/**
	 * Indexed by token type, so each entry names the token with that number in
	 * ConditionsLexerTokenTypes.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"')'",
		"Value",
		"'&&'",
		"'||'",
		"'!'",
		"'=='",
		"'!='",
		"'=~'",
		"'!~'",
		"'('",
		"GCKey",
		"GCPathElement",
		"WS",
		"Rule"
	};
	
protected void buildTokenTypeASTClassMap() {
  tokenTypeToASTClassMap=null;
};
	
	/**
	 * These bit sets are the follow sets passed to recover: the first by condition and
	 * condition_predicate, the second by condition_group, the third by rule.
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 18L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 210L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	private static final long[] mk_tokenSet_2() {
		long[] data = { 2L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());
	
	}
