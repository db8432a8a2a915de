/*
 * Parses a token stream into a tree of configuration statements. config() picks a statement rule
 * for each statement, and those rules descend recursively through value(), string(), object(),
 * array(), pair() and ws(). Every rule clears and then sets the shared returnAST field, and each
 * caller reads it at once to attach the subtree to its own ASTPair, so no other rule may run
 * between a call and that read. Statements become trees rooted at their operator or Include token,
 * while strings, objects and arrays are wrapped under created String, Object and Array nodes. A
 * recognition error inside a rule is reported and skipped past, leaving that rule's subtree null.
 */
package zero.core.config.antlr;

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

/**
 * Lookahead defaults to two tokens because config() needs the second token to tell gcput from
 * gcpost, since both begin with GCKey.
 */
public class ConfigParser extends Parser implements ConfigLexerTokenTypes {
    /**
     * Each constructor sets tokenNames and calls buildTokenTypeASTClassMap before building the
     * factory, so the factory receives whatever map that call leaves behind (null here).
     */
    protected ConfigParser(TokenBuffer tokenBuf, int k) {
        super(tokenBuf, k);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    /**
     * Fixes lookahead at 2, the depth that config() reads with LA(2).
     */
    public ConfigParser(TokenBuffer tokenBuf) {
        this(tokenBuf, 2);
    }

    protected ConfigParser(TokenStream lexer, int k) {
        super(lexer, k);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    public ConfigParser(TokenStream lexer) {
        this(lexer, 2);
    }

    /**
     * Builds on input state that another parser may also use, again with lookahead 2.
     */
    public ConfigParser(ParserSharedInputState state) {
        super(state, 2);
        tokenNames = _tokenNames;
        buildTokenTypeASTClassMap();
        astFactory = new ASTFactory(getTokenTypeToASTClassMap());
    }

    /**
     * Reads statements until the lookahead starts none of them; the loop leaves without matching
     * EOF, so the token that stopped it is left unconsumed for the caller. For Variable OpSet
     * Number then Include Quote Literal Quote, the result is two sibling subtrees: an OpSet node
     * over Variable and Number, then an Include node over a String node.
     */
    public final void config() throws RecognitionException, TokenStreamException {

        // returnAST is cleared first so that, if this rule fails early, a caller never picks up a
        // stale subtree left by an earlier rule.
        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST config_AST = null;

        try {      // for error handling
            {
                _loop3:
                do {
                    // Variable and Include each start only one kind of statement, so one token
                    // decides; GCKey needs the second token.
                    switch (LA(1)) {
                        case Variable: {
                            varset();
                            // addASTChild appends the statement subtree after the previous one and
                            // moves the pair's child pointer to the end, so statements stay in
                            // source order.
                            astFactory.addASTChild(currentAST, returnAST);
                            break;
                        }
                        case Include: {
                            include();
                            astFactory.addASTChild(currentAST, returnAST);
                            break;
                        }
                        default:
                            // GCKey followed by OpSet goes to gcput, and GCKey followed by
                            // OpAppend goes to gcpost; a GCKey followed by anything else ends the
                            // loop like any other token that starts no statement.
                            if (LA(1) == GCKey && LA(2) == OpSet) {
                                gcput();
                                astFactory.addASTChild(currentAST, returnAST);
                            } else if (LA(1) == GCKey && LA(2) == OpAppend) {
                                gcpost();
                                astFactory.addASTChild(currentAST, returnAST);
                            } else {
                                break _loop3;
                            }
                    }
                } while (true);
            }
            // currentAST.root is the first statement subtree, with the rest chained as its
            // siblings; it stays null when no statement was read.
            config_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            // config_AST is assigned only after the loop, so after recovery it is still null and
            // the statements read so far are dropped from the result.
            recover(ex, _tokenSet_0);
        }
        returnAST = config_AST;
    }

    /**
     * Builds OpSet(GCKey, value). The key is added first, makeASTRoot then lifts OpSet above it,
     * and value() is appended as the second child, so GCKey OpSet Number becomes an OpSet node
     * with children GCKey and Number.
     */
    public final void gcput() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST gcput_AST = null;

        try {      // for error handling
            AST tmp1_AST = null;
            // The node is created from LT(1) before match consumes the token, because after match
            // LT(1) is already the next token.
            tmp1_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp1_AST);
            match(GCKey);
            AST tmp2_AST = null;
            tmp2_AST = astFactory.create(LT(1));
            // makeASTRoot turns the existing children (just the key so far) into children of the
            // operator node, which becomes the new root.
            astFactory.makeASTRoot(currentAST, tmp2_AST);
            match(OpSet);
            value();
            astFactory.addASTChild(currentAST, returnAST);
            gcput_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            // gcput_AST is set only at the end of the try block, so after a mismatch it stays null
            // and config() adds nothing for this statement.
            recover(ex, _tokenSet_1);
        }
        returnAST = gcput_AST;
    }

    /**
     * Same shape as gcput but rooted at OpAppend, giving OpAppend(GCKey, value); config() calls it
     * only after seeing OpAppend at LA(2).
     */
    public final void gcpost() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST gcpost_AST = null;

        try {      // for error handling
            AST tmp3_AST = null;
            tmp3_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp3_AST);
            match(GCKey);
            AST tmp4_AST = null;
            tmp4_AST = astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, tmp4_AST);
            match(OpAppend);
            value();
            astFactory.addASTChild(currentAST, returnAST);
            gcpost_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_1);
        }
        returnAST = gcpost_AST;
    }

    /**
     * Same shape as gcput with a Variable on the left, giving OpSet(Variable, value). Only OpSet
     * is accepted after a Variable, so an OpAppend here raises a mismatch that is reported and
     * recovered from.
     */
    public final void varset() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST varset_AST = null;

        try {      // for error handling
            AST tmp5_AST = null;
            tmp5_AST = astFactory.create(LT(1));
            astFactory.addASTChild(currentAST, tmp5_AST);
            match(Variable);
            AST tmp6_AST = null;
            tmp6_AST = astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, tmp6_AST);
            match(OpSet);
            value();
            astFactory.addASTChild(currentAST, returnAST);
            varset_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_1);
        }
        returnAST = varset_AST;
    }

    /**
     * Roots the tree at the Include token. The String subtree is its first child and, when a brace
     * follows, an Object subtree is its second.
     */
    public final void include() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST include_AST = null;

        try {      // for error handling
            AST tmp7_AST = null;
            tmp7_AST = astFactory.create(LT(1));
            astFactory.makeASTRoot(currentAST, tmp7_AST);
            match(Include);
            // The include argument must be a quoted string; a bare reference or a number fails in
            // string() on the expected Quote.
            string();
            astFactory.addASTChild(currentAST, returnAST);
            // A token that can start the next statement, or EOF, means no object follows; any
            // token other than these and LBrace is a syntax error.
            switch (LA(1)) {
                case Variable:
                case GCKey:
                case Include:
                case EOF: {
                    break;
                }
                case LBrace: {
                    object();
                    astFactory.addASTChild(currentAST, returnAST);
                    break;
                }
                default: {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
            include_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_1);
        }
        returnAST = include_AST;
    }

    /**
     * Chooses a branch from the single next token. Scalar tokens and the two reference tokens each
     * become one leaf node, while Quote, LBracket and LBrace hand off to string(), array() or
     * object() and pass their wrapped subtree through. An Include, Variable or GCKey in this
     * position throws NoViableAltException, which is caught below.
     */
    public final void value() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST value_AST = null;

        try {      // for error handling
            switch (LA(1)) {
                case True: {
                    AST tmp8_AST = null;
                    tmp8_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp8_AST);
                    match(True);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case False: {
                    AST tmp9_AST = null;
                    tmp9_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp9_AST);
                    match(False);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case Null: {
                    AST tmp10_AST = null;
                    tmp10_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp10_AST);
                    match(Null);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case Number: {
                    AST tmp11_AST = null;
                    tmp11_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp11_AST);
                    match(Number);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case Quote: {
                    string();
                    astFactory.addASTChild(currentAST, returnAST);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case LBracket: {
                    array();
                    astFactory.addASTChild(currentAST, returnAST);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case LBrace: {
                    object();
                    astFactory.addASTChild(currentAST, returnAST);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case GCKeyRef: {
                    AST tmp12_AST = null;
                    tmp12_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp12_AST);
                    match(GCKeyRef);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                case VariableRef: {
                    AST tmp13_AST = null;
                    tmp13_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp13_AST);
                    match(VariableRef);
                    value_AST = (AST) currentAST.root;
                    break;
                }
                default: {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
        } catch (RecognitionException ex) {
            reportError(ex);
            // value_AST is assigned only inside a completed branch, so after recovery the caller
            // receives null.
            recover(ex, _tokenSet_2);
        }
        returnAST = value_AST;
    }

    /**
     * Collects the tokens between two Quote tokens as siblings and hangs them under a new String
     * node whose text is "string". The quotes are matched but never turned into nodes, so the
     * content Literal VariableRef Literal yields a String node with those three children.
     */
    public final void string() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST string_AST = null;

        try {      // for error handling
            match(Quote);
            {
                _loop18:
                do {
                    // Only Reserved, Literal, GCKeyRef and VariableRef may appear inside a string;
                    // any other token ends the loop and must then be the closing Quote, or match
                    // throws.
                    switch (LA(1)) {
                        case Reserved: {
                            AST tmp14_AST = null;
                            tmp14_AST = astFactory.create(LT(1));
                            astFactory.addASTChild(currentAST, tmp14_AST);
                            match(Reserved);
                            break;
                        }
                        case Literal: {
                            AST tmp15_AST = null;
                            tmp15_AST = astFactory.create(LT(1));
                            astFactory.addASTChild(currentAST, tmp15_AST);
                            match(Literal);
                            break;
                        }
                        case GCKeyRef: {
                            AST tmp16_AST = null;
                            tmp16_AST = astFactory.create(LT(1));
                            astFactory.addASTChild(currentAST, tmp16_AST);
                            match(GCKeyRef);
                            break;
                        }
                        case VariableRef: {
                            AST tmp17_AST = null;
                            tmp17_AST = astFactory.create(LT(1));
                            astFactory.addASTChild(currentAST, tmp17_AST);
                            match(VariableRef);
                            break;
                        }
                        default: {
                            break _loop18;
                        }
                    }
                } while (true);
            }
            match(Quote);
            // string_AST is null here when the two quotes are adjacent, and the String node is
            // still created to become the root.
            string_AST = (AST) currentAST.root;
            string_AST = (AST) astFactory.make((new ASTArray(2))
                    .add(astFactory.create(String, "string"))
                    .add(string_AST));
            // The ASTPair is reset so its root is the wrapper and its child pointer sits on the
            // last content node, or on the wrapper itself when there is no content, keeping the
            // pair consistent for any later addASTChild.
            currentAST.root = string_AST;
            currentAST.child = string_AST != null && string_AST.getFirstChild() != null ?
                    string_AST.getFirstChild() : string_AST;
            currentAST.advanceChildToEnd();
            string_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_3);
        }
        returnAST = string_AST;
    }

    /**
     * Matches a brace-delimited, comma-separated list of pairs and wraps it in a new Object node.
     * WS and Comment tokens around pairs and commas are kept as ws() nodes among the Object's
     * children while commas are dropped, so code reading the tree must skip WS and Comment
     * children.
     */
    public final void object() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST object_AST = null;

        try {      // for error handling
            match(LBrace);
            {
                _loop26:
                do {
                    if ((LA(1) == WS || LA(1) == Comment)) {
                        ws();
                        astFactory.addASTChild(currentAST, returnAST);
                    } else {
                        break _loop26;
                    }

                } while (true);
            }
            {
                // After any leading whitespace, a Quote starts the first pair and RBrace means an
                // empty object, which still gets its Object node with no children.
                switch (LA(1)) {
                    case Quote: {
                        pair();
                        astFactory.addASTChild(currentAST, returnAST);
                        {
                            _loop29:
                            do {
                                if ((LA(1) == WS || LA(1) == Comment)) {
                                    ws();
                                    astFactory.addASTChild(currentAST, returnAST);
                                } else {
                                    break _loop29;
                                }

                            } while (true);
                        }
                        {
                            _loop31:
                            do {
                                // Each comma must be followed by a pair, so a trailing comma
                                // before RBrace is reported as an error inside string() on the
                                // expected Quote.
                                if ((LA(1) == Comma)) {
                                    match(Comma);
                                    {
                                        _loop30:
                                        do {
                                            if ((LA(1) == WS || LA(1) == Comment)) {
                                                ws();
                                                astFactory.addASTChild(currentAST, returnAST);
                                            } else {
                                                break _loop30;
                                            }

                                        } while (true);
                                    }
                                    pair();
                                    astFactory.addASTChild(currentAST, returnAST);
                                    {
                                        _loop33:
                                        do {
                                            if ((LA(1) == WS || LA(1) == Comment)) {
                                                ws();
                                                astFactory.addASTChild(currentAST, returnAST);
                                            } else {
                                                break _loop33;
                                            }

                                        } while (true);
                                    }
                                } else {
                                    break _loop31;
                                }

                            } while (true);
                        }
                        break;
                    }
                    case RBrace: {
                        break;
                    }
                    default: {
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                }
            }
            match(RBrace);
            // Pairs contribute no node of their own, so the children are key, value, key, value
            // and so on in source order, interleaved with any whitespace nodes. For two pairs with
            // number values, that is String, Number, String, Number.
            object_AST = (AST) currentAST.root;
            object_AST = (AST) astFactory.make((new ASTArray(2))
                    .add(astFactory.create(Object, "object"))
                    .add(object_AST));
            // Same reset of the ASTPair as in string(): root on the wrapper, child on its last
            // child or on the wrapper when the object is empty.
            currentAST.root = object_AST;
            currentAST.child = object_AST != null && object_AST.getFirstChild() != null ?
                    object_AST.getFirstChild() : object_AST;
            currentAST.advanceChildToEnd();
            object_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_2);
        }
        returnAST = object_AST;
    }

    /**
     * Works like object() but with brackets: comma-separated values wrapped in a new Array node,
     * with WS and Comment nodes kept among the elements and commas dropped.
     */
    public final void array() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST array_AST = null;

        try {      // for error handling
            match(LBracket);
            {
                _loop38:
                do {
                    if ((LA(1) == WS || LA(1) == Comment)) {
                        ws();
                        astFactory.addASTChild(currentAST, returnAST);
                    } else {
                        break _loop38;
                    }

                } while (true);
            }
            {
                // These case labels are exactly the tokens that value() accepts. Any other token
                // except RBracket is a syntax error, and an empty pair of brackets yields an Array
                // node with no children.
                switch (LA(1)) {
                    case True:
                    case False:
                    case Null:
                    case Number:
                    case Quote:
                    case LBracket:
                    case LBrace:
                    case GCKeyRef:
                    case VariableRef: {
                        value();
                        astFactory.addASTChild(currentAST, returnAST);
                        {
                            _loop41:
                            do {
                                if ((LA(1) == WS || LA(1) == Comment)) {
                                    ws();
                                    astFactory.addASTChild(currentAST, returnAST);
                                } else {
                                    break _loop41;
                                }

                            } while (true);
                        }
                        {
                            _loop43:
                            do {
                                // A comma must be followed by another value, so a trailing comma
                                // before RBracket is reported by value() as NoViableAltException.
                                if ((LA(1) == Comma)) {
                                    match(Comma);
                                    {
                                        _loop42:
                                        do {
                                            if ((LA(1) == WS || LA(1) == Comment)) {
                                                ws();
                                                astFactory.addASTChild(currentAST, returnAST);
                                            } else {
                                                break _loop42;
                                            }

                                        } while (true);
                                    }
                                    value();
                                    astFactory.addASTChild(currentAST, returnAST);
                                    {
                                        _loop45:
                                        do {
                                            if ((LA(1) == WS || LA(1) == Comment)) {
                                                ws();
                                                astFactory.addASTChild(currentAST, returnAST);
                                            } else {
                                                break _loop45;
                                            }

                                        } while (true);
                                    }
                                } else {
                                    break _loop43;
                                }

                            } while (true);
                        }
                        break;
                    }
                    case RBracket: {
                        break;
                    }
                    default: {
                        throw new NoViableAltException(LT(1), getFilename());
                    }
                }
            }
            match(RBracket);
            array_AST = (AST) currentAST.root;
            // Array elements keep their order, so the first value() result is the Array node's
            // first non-whitespace child.
            array_AST = (AST) astFactory.make((new ASTArray(2))
                    .add(astFactory.create(Array, "array"))
                    .add(array_AST));
            currentAST.root = array_AST;
            currentAST.child = array_AST != null && array_AST.getFirstChild() != null ?
                    array_AST.getFirstChild() : array_AST;
            currentAST.advanceChildToEnd();
            array_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_2);
        }
        returnAST = array_AST;
    }

    /**
     * Turns one WS or Comment token into a single leaf node; every caller loops on it while LA(1)
     * is WS or Comment, so each run of whitespace and comments becomes a run of leaves.
     */
    public final void ws() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST ws_AST = null;

        try {      // for error handling
            switch (LA(1)) {
                case WS: {
                    AST tmp18_AST = null;
                    tmp18_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp18_AST);
                    match(WS);
                    ws_AST = (AST) currentAST.root;
                    break;
                }
                case Comment: {
                    AST tmp19_AST = null;
                    tmp19_AST = astFactory.create(LT(1));
                    astFactory.addASTChild(currentAST, tmp19_AST);
                    match(Comment);
                    ws_AST = (AST) currentAST.root;
                    break;
                }
                default: {
                    throw new NoViableAltException(LT(1), getFilename());
                }
            }
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_4);
        }
        returnAST = ws_AST;
    }

    /**
     * Parses key string, optional whitespace, Colon, optional whitespace and value without making
     * a root. The result is a sibling chain whose first node is the key's String node, and
     * object() splices that chain directly into its own children. The Colon is matched but not
     * kept.
     */
    public final void pair() throws RecognitionException, TokenStreamException {

        returnAST = null;
        ASTPair currentAST = new ASTPair();
        AST pair_AST = null;

        try {      // for error handling
            string();
            astFactory.addASTChild(currentAST, returnAST);
            {
                _loop35:
                do {
                    if ((LA(1) == WS || LA(1) == Comment)) {
                        ws();
                        astFactory.addASTChild(currentAST, returnAST);
                    } else {
                        break _loop35;
                    }

                } while (true);
            }
            match(Colon);
            {
                _loop37:
                do {
                    if ((LA(1) == WS || LA(1) == Comment)) {
                        ws();
                        astFactory.addASTChild(currentAST, returnAST);
                    } else {
                        break _loop37;
                    }

                } while (true);
            }
            value();
            astFactory.addASTChild(currentAST, returnAST);
            // pair_AST is the key's String node, with any whitespace leaves and the value chained
            // after it as siblings.
            pair_AST = (AST) currentAST.root;
        } catch (RecognitionException ex) {
            reportError(ex);
            recover(ex, _tokenSet_5);
        }
        returnAST = pair_AST;
    }


    /**
     * Indexed by token type, so entry n names the constant whose value is n in
     * ConfigLexerTokenTypes, and entries 0 and 2 fill the unused numbers. Adding or renumbering a
     * token type means shifting this array to match, or error messages will name the wrong token.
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

    /**
     * Leaves the map null, so the ASTFactory built in each constructor has no per-type node class
     * overrides.
     */
    protected void buildTokenTypeASTClassMap() {
        tokenTypeToASTClassMap = null;
    }

    /**
     * Each mk_tokenSet_n packs token types as bits in longs, with bit n standing for type n. The
     * resulting BitSet is the set of tokens that recover() skips forward to after an error in the
     * rule that uses it.
     */
    private static final long[] mk_tokenSet_0() {
        long[] data = {2L, 0L};
        return data;
    }

    /**
     * Recovery set for config().
     */
    public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());

    private static final long[] mk_tokenSet_1() {
        long[] data = {2147485954L, 0L};
        return data;
    }

    /**
     * Shared by gcput, gcpost, varset and include, so all statement rules resynchronise on the
     * same tokens.
     */
    public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());

    private static final long[] mk_tokenSet_2() {
        long[] data = {6819940610L, 0L};
        return data;
    }

    /**
     * Shared by value, object and array.
     */
    public static final BitSet _tokenSet_2 = new BitSet(mk_tokenSet_2());

    private static final long[] mk_tokenSet_3() {
        long[] data = {6958352642L, 0L};
        return data;
    }

    /**
     * Recovery set for string().
     */
    public static final BitSet _tokenSet_3 = new BitSet(mk_tokenSet_3());

    private static final long[] mk_tokenSet_4() {
        long[] data = {4829611152L, 0L};
        return data;
    }

    /**
     * Recovery set for ws().
     */
    public static final BitSet _tokenSet_4 = new BitSet(mk_tokenSet_4());

    private static final long[] mk_tokenSet_5() {
        long[] data = {4638900224L, 0L};
        return data;
    }

    /**
     * Recovery set for pair().
     */
    public static final BitSet _tokenSet_5 = new BitSet(mk_tokenSet_5());

}
