/*
 * Fills a caller-supplied FAQ list during a SAX parse. startDocument empties the list. Each Faq
 * element inside FaqList becomes an AppFaq built from its question and answer attributes, and is
 * appended when the element closes. Element text is not read.
 */
package com.solsavia.helplib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppFaqParser extends DefaultHandler
{
	private final static String TAG = AppFaqParser.class.getSimpleName();
	private ArrayList<AppFaq> faqList = null;
	private AppFaq currentItem = null;
	//XML state booleans
	private boolean inFaqList = false;
	private boolean inFaq = false;
	
	//XML Parser filling the FAQ list
	public AppFaqParser(Context context, ArrayList<AppFaq> faqs) 
	{
		faqList = faqs;
	}
	
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		String thisString = new String(ch, start, length).trim();		
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		if (localName.equals("FaqList")) {
			inFaqList = false;
		} else if (localName.equals("Faq") && inFaqList) {
			// The item is appended only at the closing tag. A Faq element outside FaqList is never
			// created or added.
			faqList.add(currentItem);
			currentItem = null;
			inFaq = false;
		}
	}
	
	public void startDocument() throws SAXException 
	{
		//start with an empty list
		faqList.clear();
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{		
		// Matching uses localName. After FaqList closes, later Faq elements are ignored.
		if (localName.equals("FaqList")) {
			inFaqList = true;
		} else if (localName.equals("Faq") && inFaqList) {
			inFaq = true;
			currentItem = new AppFaq();
			// An absent question or answer attribute gives null, via Attributes.getValue.
			currentItem.setQuestion(attributes.getValue("question"));
			currentItem.setAnswer(attributes.getValue("answer"));
		}
	}
}
