/*
 * Turns the AST built by ConditionsParser into a tree of Condition objects. condition dispatches
 * on the node type: a bare key gives an existence test, and the four comparison roots give
 * selector or regex conditions, with the negated forms wrapped in NotCondition. The &&, || and !
 * nodes recurse into their children. gcKey and value read single leaf tokens. Each method leaves
 * the next node to visit in _retTree, which the caller reads straight after the call.
 */
package zero.core.events.antlr;

import antlr.NoViableAltException;
import antlr.RecognitionException;
import antlr.TreeParser;
import antlr.collections.AST;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.events.AndCondition;
import zero.core.events.Condition;
import zero.core.events.ExistsCondition;
import zero.core.events.NotCondition;
import zero.core.events.OrCondition;
import zero.core.events.RegexCondition;
import zero.core.events.SelectorCondition;
import zero.core.logging.LogHelper;

public class ConditionsTreeWalker extends TreeParser       implements ConditionsLexerTokenTypes
 {

	private static final String CLASS_NAME = ConditionsTreeWalker.class.getName();
	
	private static final Logger _logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");
	
	private String _fileName;
    
    public void setFileName(String fileName) {
       _fileName = fileName;	
    }
    
    public String getFileName() {
       return _fileName;	
    }
    
    /**
     * Replaces the default error handling by logging at SEVERE and rethrowing unchecked, so any
     * recognition error ends the walk.
     */
    public void reportError(RecognitionException ex) {
        LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"reportError",ex.toString());
        throw new RuntimeException(ex);
    }

public ConditionsTreeWalker() {
	tokenNames = _tokenNames;
}

	public final Condition  condition(AST _t) throws RecognitionException {
		Condition c = null;;
		
		AST condition_AST_in = (_t == ASTNULL) ? null : _t;
		String gcKey =null;
		String v =null;
		Condition left =null, right=null;;
		
		try {      // for error handling
			// A null tree is swapped for ASTNULL so getType can be called, and it matches no case
			// and ends in NoViableAltException.
			if (_t==null) _t=ASTNULL;
			switch ( _t.getType()) {
			case GCKey:
			{
				gcKey=gcKey(_t);
				_t = _retTree;
				c = new ExistsCondition(gcKey);
				break;
			}
			case SelectorMatch:
			{
				// Each operator case saves its node, descends to the key and value children, then
				// returns to the saved node and steps to its sibling, so _retTree points past the
				// whole subtree.
				AST __t251 = _t;
				AST tmp17_AST_in = (AST)_t;
				match(_t,SelectorMatch);
				_t = _t.getFirstChild();
				gcKey=gcKey(_t);
				_t = _retTree;
				v=value(_t);
				_t = _retTree;
				_t = __t251;
				_t = _t.getNextSibling();
				// For example "k == v" becomes SelectorCondition("k", "v"), and "k !~ v" below
				// becomes a NotCondition around a RegexCondition.
				c = new SelectorCondition(gcKey,v);
				break;
			}
			case SelectorNotMatch:
			{
				AST __t252 = _t;
				AST tmp18_AST_in = (AST)_t;
				match(_t,SelectorNotMatch);
				_t = _t.getFirstChild();
				gcKey=gcKey(_t);
				_t = _retTree;
				v=value(_t);
				_t = _retTree;
				_t = __t252;
				_t = _t.getNextSibling();
				c = new NotCondition(new SelectorCondition(gcKey,v));
				break;
			}
			case RegexMatch:
			{
				AST __t253 = _t;
				AST tmp19_AST_in = (AST)_t;
				match(_t,RegexMatch);
				_t = _t.getFirstChild();
				gcKey=gcKey(_t);
				_t = _retTree;
				v=value(_t);
				_t = _retTree;
				_t = __t253;
				_t = _t.getNextSibling();
				c = new RegexCondition(gcKey,v);
				break;
			}
			case RegexNotMatch:
			{
				AST __t254 = _t;
				AST tmp20_AST_in = (AST)_t;
				match(_t,RegexNotMatch);
				_t = _t.getFirstChild();
				gcKey=gcKey(_t);
				_t = _retTree;
				v=value(_t);
				_t = _retTree;
				_t = __t254;
				_t = _t.getNextSibling();
				c = new NotCondition(new RegexCondition(gcKey,v));
				break;
			}
			case And:
			{
				AST __t255 = _t;
				AST tmp21_AST_in = (AST)_t;
				match(_t,And);
				_t = _t.getFirstChild();
				// The first two children are the operands, so (|| (&& a b) c) becomes
				// OrCondition(AndCondition(a, b), c) through the recursive calls.
				left=condition(_t);
				_t = _retTree;
				right=condition(_t);
				_t = _retTree;
				_t = __t255;
				_t = _t.getNextSibling();
				c =	new AndCondition(left,right); 
				break;
			}
			case Or:
			{
				AST __t256 = _t;
				AST tmp22_AST_in = (AST)_t;
				match(_t,Or);
				_t = _t.getFirstChild();
				left=condition(_t);
				_t = _retTree;
				right=condition(_t);
				_t = _retTree;
				_t = __t256;
				_t = _t.getNextSibling();
				c = new OrCondition(left,right);
				break;
			}
			case Not:
			{
				AST __t257 = _t;
				AST tmp23_AST_in = (AST)_t;
				match(_t,Not);
				_t = _t.getFirstChild();
				left=condition(_t);
				_t = _retTree;
				_t = __t257;
				_t = _t.getNextSibling();
				c = new NotCondition(left);
				break;
			}
			default:
			{
				throw new NoViableAltException(_t);
			}
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return c;
	}
	
	public final String  gcKey(AST _t) throws RecognitionException {
		String key = null;;
		
		AST gcKey_AST_in = (_t == ASTNULL) ? null : _t;
		AST keyNode = null;
		
		try {      // for error handling
			keyNode = (AST)_t;
			match(_t,GCKey);
			_t = _t.getNextSibling();
			// The key text is used as is, while value below trims surrounding whitespace from its
			// token.
			key = keyNode.getText();
		}
		catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return key;
	}
	
	public final String  value(AST _t) throws RecognitionException {
		String val = null;;
		
		AST value_AST_in = (_t == ASTNULL) ? null : _t;
		AST v = null;;
		
		try {      // for error handling
			v = (AST)_t;
			match(_t,Value);
			_t = _t.getNextSibling();
			val = v.getText().trim();
		}
		catch (RecognitionException ex) {
			reportError(ex);
			if (_t!=null) {_t = _t.getNextSibling();}
		}
		_retTree = _t;
		return val;
	}
	
	
	/**
	 * Same table as the parser's, indexed by token type.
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
	
	}
