package zero.cli.tasks.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import zero.core.logging.LogHelper;

/**
 * ZeroErrorHandler is a simple DefaultHandler that logs and maintains a list of
 * exceptions that get thrown when parsing XML.
 *
 * Each exception type is separated to allow it to be easily filtered / ignored
 * to meet the requirements of the implementer.
 *
 *
 */
public class ZeroErrorHandler extends DefaultHandler {

	// Logging Related
	private static final String CLASS_NAME = ZeroErrorHandler.class.getCanonicalName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * None of the handlers rethrow, so parsing continues past errors and they collect here in
	 * order.
	 */
	protected List<SAXParseException> fatalSaxParseException = new ArrayList<SAXParseException>();
	protected List<SAXParseException> errorSaxParseException = new ArrayList<SAXParseException>();
	protected List<SAXParseException> warningSaxParseException = new ArrayList<SAXParseException>();

	//Constructor
	public ZeroErrorHandler(){
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException exception) throws SAXException {
		// Logged at FINER only; callers decide through the is and get methods how to treat each
		// kind.
		LogHelper.log(log, Level.FINER, CLASS_NAME, "fatalError", exception.getMessage(), exception);
		this.fatalSaxParseException.add(exception);
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException exception) throws SAXException {
		LogHelper.log(log, Level.FINER, CLASS_NAME, "error", exception.getMessage(), exception);
		this.errorSaxParseException.add(exception);
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning(SAXParseException exception) throws SAXException {
		LogHelper.log(log, Level.FINER, CLASS_NAME, "warning", exception.getMessage(), exception);
		this.warningSaxParseException.add(exception);
	}

	/**
	 * Returns true if there is at least one error
	 */
	public boolean isError() {
		return this.errorSaxParseException.size() != 0;
	}

	/**
	 * Returns true if there is at least one fatal error
	 */
	public boolean isFatalError() {
		return this.fatalSaxParseException.size() != 0;
	}

	/**
	 * Returns true if there is at least one warning
	 */
	public boolean isWarning() {
		return this.warningSaxParseException.size() != 0;
	}

	/**
	 * Returns the list of all fatal errors that have occurred
	 */
	public List<SAXParseException> getFatalSaxParseException() {
		// The live list is returned, so changes by the caller affect later checks.
		return fatalSaxParseException;
	}

	/**
	 * Returns the list of all general errors that have occurred
	 */
	public List<SAXParseException> getErrorSaxParseException() {
		return errorSaxParseException;
	}

	/**
	 * Returns the list of all warnings that have occurred
	 */
	public List<SAXParseException> getWarningSaxParseException() {
		return warningSaxParseException;
	}

}
