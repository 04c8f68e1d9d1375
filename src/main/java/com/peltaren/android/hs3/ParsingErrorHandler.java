package com.peltaren.android.hs3;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler for the settings parser: warnings are ignored, errors end the parse.
 */
public class ParsingErrorHandler implements ErrorHandler {

	public void warning(SAXParseException e) {
	}

	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}
