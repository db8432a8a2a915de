/*
 * String names of the attributes and elements in a splice process document, plus QName forms of
 * the elements the parsers compare against reader.getName(). Every QName here uses SPLICE_URI as
 * its namespace. QName.equals therefore matches an element only when its namespace URI equals that
 * value and its local part matches exactly, case included; prefixes play no part.
 */
package zero.assemble.flow.splice.parser;

import javax.xml.namespace.QName;

/**
 * Constants definition for parsing the process xml
 */
interface Constants {
	// definition for the name and values of xml attributes which
	// are used in the process xml file
	public final static String ATTR_EXPRESSION_LANGUAGE = "expressionLanguage";

	public final static String ATTR_FAULT_NAME = "faultName";

	public final static String ATTR_FAULT_VARIABLE = "faultVariable";

	public final static String ATTR_INPUT = "input";
	
	/**
	 * On an input element, a value attribute takes precedence over the element's text.
	 */
	public final static String ATTR_VALUE  = "value";

	/**
	 * The error attribute of a control is passed to Utils.isErrorLink to mark the control as an
	 * error link.
	 */
	public final static String ATTR_LINK_ERROR = "error";

	/**
	 * Required on control; when it is null or empty, processControl throws a ParserException.
	 */
	public final static String ATTR_LINK_SRC = "source";

	public final static String ATTR_LINK_TARGET = "target";

	public final static String ATTR_LINK_ADDRESS = "address";

	/**
	 * Used for activity names checked by Utils.checkName, for input keys and for pick choice
	 * names; an unnamed choice gets a numeric index instead.
	 */
	public final static String ATTR_NAME = "name";

	public final static String ATTR_SERVICE = "service";

	public final static String ATTR_OPERATION = "operation";

	/**
	 * When this attribute is absent, the receive, receive-reply, pick and extension parsers use
	 * Utils.getDefaultVariableName(name); the extension parser also leaves it out of its attribute
	 * expressions.
	 */
	public final static String ATTR_OUTPUT_VARIABLE = "outputVariable";

	public final static String ATTR_TYPE = "type";
	
	/**
	 * Passed through unchanged to Input together with the file attribute.
	 */
	public final static String ATTR_CONTENT_TYPE = "content-type";

	public final static String ATTR_CONFIGURABLE = "configurable";

	public final static String ATTR_FINAL = "final";

	public final static String ATTR_JOIN_CONDITION = "joinCondition";

	public final static String ATTR_CONDITION = "condition";

	/**
	 * Under the Groovy parser, a transitionCondition must not begin with ${.
	 */
	public final static String ATTR_TRANSITION_CONDITION = "transitionCondition";

	public final static String ATTR_TARGET_NS = "targetNamespace";

	/**
	 * for and until are mutually exclusive on a timer choice; giving both raises a
	 * ParserException.
	 */
	public final static String ATTR_FOR = "for";

	public final static String ATTR_UNTIL = "until";

	/**
	 * Inside pick, a choice with url becomes a message choice, and one without it becomes a timer
	 * choice.
	 */
	public final static String ATTR_URL = "url";

	public final static String ATTR_TIMEOUT = "timeout";

	public final static String ATTR_INVOCATION_TARGET = "invocationTarget";

	public final static String ATTR_LITERAL = "literal";

	public final static String ATTR_EXPRESSION = "expression";

	/**
	 * An empty itemName is treated like a missing one by the for-each parser.
	 */
	public final static String ATTR_ITEMNAME = "itemName";
	
	public final static String ATTR_VIEW = "view";
	
	public final static String ATTR_OUTPUT_URI = "outputUri";
	
	/**
	 * redirect becomes an attribute expression, while view and outputUri are passed on as plain
	 * strings.
	 */
	public final static String ATTR_REDIRECT = "redirect";
	
	//Definitions of the elements and its names which are present in the process xml
	
	public final static String SPLICE_URI = "";
	
	public final static String ELEM_PROCESS = "process";

	public static final QName QN_PROCESS = new QName(SPLICE_URI,
			ELEM_PROCESS);

	public final static String ELEM_VARIABLE = "variable";

	public static final QName QN_VARIABLE = new QName(SPLICE_URI,
			ELEM_VARIABLE);

	public final static String ELEM_CONTROL = "control";

	/**
	 * Control and input children are recognised by ActivityParser.onParseActivity before any
	 * subclass body hook runs.
	 */
	public static final QName QN_CONTROL = new QName(SPLICE_URI,
			ELEM_CONTROL);

	/**
	 * These method names are upper case, so QN_GET matches only the exact local name GET.
	 */
	public final static String ELEM_GET = "GET";

	public static final QName QN_GET = new QName(SPLICE_URI, ELEM_GET);

	public final static String ELEM_PUT = "PUT";
	
	public final static String ELEM_POST = "POST";
	
	public final static String ELEM_DELETE = "DELETE";

	/**
	 * The receive parser drops the first 7 characters of these names to get the HTTP method, so
	 * receiveGET yields GET.
	 */
	public final static String ELEM_RECEIVE_GET = "receiveGET";

	public static final QName QN_RECEIVE_GET = new QName(SPLICE_URI,
			ELEM_RECEIVE_GET);

	public final static String ELEM_REPLY_GET = "replyGET";

	public static final QName QN_REPLY_GET = new QName(SPLICE_URI,
			ELEM_REPLY_GET);

	/**
	 * The receive-reply parser drops the first 13 characters, so receive-replyPOST yields POST.
	 */
	public final static String ELEM_RECEIVE_REPLY_GET = "receive-replyGET";

	public static final QName QN_RECEIVE_REPLY_GET = new QName(SPLICE_URI,
			ELEM_RECEIVE_REPLY_GET);
	
	public final static String ELEM_RECEIVE_POST = "receivePOST";

	public static final QName QN_RECEIVE_POST = new QName(SPLICE_URI,
			ELEM_RECEIVE_POST);

	public final static String ELEM_REPLY_POST = "replyPOST";

	public static final QName QN_REPLY_POST = new QName(SPLICE_URI,
			ELEM_REPLY_POST);

	public final static String ELEM_RECEIVE_REPLY_POST = "receive-replyPOST";

	public static final QName QN_RECEIVE_REPLY_POST = new QName(SPLICE_URI,
			ELEM_RECEIVE_REPLY_POST);

	public final static String ELEM_ASSIGN = "assign";

	public static final QName QN_ASSIGN = new QName(SPLICE_URI, ELEM_ASSIGN);

	public final static String ELEM_COPY = "copy";

	/**
	 * Each copy child of assign carries the from and to attributes below.
	 */
	public static final QName QN_COPY = new QName(SPLICE_URI, ELEM_COPY);

	public final static String ATTR_TO = "to";

	public final static String ATTR_FROM = "from";

	public final static String ELEM_CATCH = "catch";

	public final static String ELEM_CATCH_ALL = "catchAll";

	public final static String ELEM_PICK = "pick";

	public static final QName QN_PICK = new QName(SPLICE_URI, ELEM_PICK);

	public final static String ELEM_CHOICE = "choice";

	public static final QName QN_CHOICE = new QName(SPLICE_URI,
			ELEM_CHOICE);

	public final static String ELEM_FOR_EACH = "for-each";

	public static final QName QN_FOR_EACH = new QName(SPLICE_URI,
			ELEM_FOR_EACH);

	public final static String ELEM_EMPTY = "empty";

	public static final QName QN_EMPTY = new QName(SPLICE_URI, ELEM_EMPTY);

	public final static String ELEM_TERMINATE = "terminate";

	public static final QName QN_TERMINATE = new QName(SPLICE_URI,
			ELEM_TERMINATE);

	public final static String ELEM_THROW = "throw";

	public final static String ELEM_WAIT = "wait";

	public final static String ELEM_WHILE = "while";

	public static final QName QN_WHILE = new QName(SPLICE_URI, ELEM_WHILE);
	
	public final static String ELEM_INPUT = "input";

	public static final QName QN_INPUT = new QName(SPLICE_URI, ELEM_INPUT);

	public final static String ELEM_RENDER = "render";

	public static final QName QN_RENDER = new QName(SPLICE_URI, ELEM_RENDER);

	/**
	 * When file is present on an input, its value and text are not read.
	 */
	public static final String ATTR_FILE = "file";


}
