/*
 * Parses XML into a DOM Document from a file, a stream or a string. The file and stream forms pass
 * parser and I/O errors on to the caller. The string form catches them.
 */
package com.lanvatec.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLfunctions {

	/**
	 * Each parse gets a new DocumentBuilder, so no builder is shared between calls or threads.
	 */
	private static DocumentBuilder getBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document XMLfromFile(File xml) throws ParserConfigurationException, SAXException, IOException {
		return getBuilder().parse(xml);
	}

	public static Document XMLfromInputStream(InputStream xml) throws ParserConfigurationException, SAXException, IOException {
		return getBuilder().parse(xml);
	}

	// returns null when the text is not valid XML
	public static Document XMLfromString(String xml) {
		try {
			// Wrapping the text in a StringReader parses it as characters, so no byte-encoding
			// detection takes place.
			return getBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
