/*
 * Parses XML from a string or byte stream, or creates an empty DOM document, all through one
 * DocumentBuilder that the whole class shares and builds on first use. Every entry point and the
 * builder getter are static synchronized on the class, so callers take turns on the shared
 * builder. The builder is made with external general entities, external parameter entities and
 * external DTD loading turned off. If the factory rejects any of those features, the call throws
 * ParserConfigurationException and the builder stays unset, so the next call tries again.
 */
package com.t4l.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DomFactory
{
	/**
	 * Set only inside getDocBuilder and then reused by every call; reading it any other way skips
	 * the lazy creation and the entity settings.
	 */
	private static DocumentBuilder _builder = null;

	public static synchronized Document parse(String xml) throws ParserConfigurationException, SAXException, IOException
	{
		// The string is wrapped in a character reader, so the text is parsed as characters and
		// never decoded from bytes.
		return getDocBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public static synchronized Document parse(InputStream stream) throws ParserConfigurationException,
																																				SAXException,
																																				IOException
	{
		return getDocBuilder().parse(stream);
		
	}
	
	public static synchronized Document newDocument()throws ParserConfigurationException
	{
		return getDocBuilder().newDocument();
	}
	
	private static synchronized DocumentBuilder getDocBuilder()
	throws ParserConfigurationException
	{
		// Because the method is synchronized, two first calls cannot both build a builder.
		if (_builder == null)
		{
			// Obtain a factory for DOM parsers
			DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();

			// Do not pull in external entities or external DTDs
			try
			{
				dbfac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbfac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbfac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (ParserConfigurationException e)
			{
				// the parser does not support this feature
				throw e;
			}
		
			// Ask the factory for a parser
			_builder = dbfac.newDocumentBuilder();
		
		}
		return _builder;
	}
	
}
