/*
 * Fills two caller-owned lists, translators and third-party libraries, while a SAX parse runs.
 * startDocument empties both lists. startElement builds an item from the attributes of a
 * ThirdPartyLibrary or Translator element, but only while inside a ThirdPartyList element.
 * endElement appends that item and resets the per-item state. Element text plays no part in the
 * results.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ThirdPartyParser extends DefaultHandler
{
	private final static String TAG = ThirdPartyParser.class.getSimpleName();
	/**
	 * These are the caller's own list objects, not copies. The parse fills them in place and
	 * returns nothing.
	 */
	private ArrayList<AppTranslator> translatorList = null;
	private ArrayList<ThirdPartyLibrary> thirdPartyList = null;
	private AppTranslator currentTranslatorItem = null;
	private ThirdPartyLibrary currentThirdPartyLibItem = null;
	
	//XML state booleans
	private boolean inThirdPartyList = false;
	private boolean inThirdPartyLib = false;
	private boolean inTranslator = false;
	
	//XML Parser filling the translator and third party library lists
	public ThirdPartyParser(Context context, ArrayList<AppTranslator> translate, ArrayList<ThirdPartyLibrary> thirdParty) 
	{
		translatorList = translate;
		thirdPartyList = thirdParty;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		// Every stored value comes from attributes, so character data never reaches either list.
		String thisString = new String(ch, start, length).trim();		
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Matching uses localName, not qName. After ThirdPartyList closes, ThirdPartyLibrary and
		// Translator elements are ignored.
		if (localName.equals("ThirdPartyList")) {
			inThirdPartyList = false;
		} else if (localName.equals("ThirdPartyLibrary") && inThirdPartyList) {
			// The item is appended only at its closing tag, after startElement has set all of its
			// attributes.
			thirdPartyList.add(currentThirdPartyLibItem);
			currentThirdPartyLibItem = null;
			inThirdPartyLib = false;
		} else if (localName.equals("Translator") && inThirdPartyList) {
			translatorList.add(currentTranslatorItem);
			currentTranslatorItem = null;
			inTranslator = false;
		}
	}

	public void startDocument() throws SAXException {
		// Clearing first means a list reused across parses holds only entries from the current
		// document.
		translatorList.clear();
		thirdPartyList.clear();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("ThirdPartyList")) {
			inThirdPartyList = true;
		} else if (localName.equals("ThirdPartyLibrary") && inThirdPartyList) {
			inThirdPartyLib = true;
			currentThirdPartyLibItem = new ThirdPartyLibrary();
			// Attributes.getValue returns null for an absent attribute, so that field becomes null
			// rather than the constructor's empty string.
			currentThirdPartyLibItem.setAuthor(attributes.getValue("author"));
			currentThirdPartyLibItem.setName(attributes.getValue("name"));
			currentThirdPartyLibItem.setLink(attributes.getValue("link"));
			currentThirdPartyLibItem.setLicenseLink(attributes.getValue("licenselink"));
		} else if (localName.equals("Translator") && inThirdPartyList) {
			inTranslator = true;
			currentTranslatorItem = new AppTranslator();
			currentTranslatorItem.setName(attributes.getValue("name"));
			currentTranslatorItem.setLanguage(attributes.getValue("language"));
			currentTranslatorItem.setLink(attributes.getValue("link"));
		}
	}
}
