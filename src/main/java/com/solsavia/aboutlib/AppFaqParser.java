/*
 * SAX handler that fills a caller-supplied list with AppFaq items, one per Faq element nested in
 * FaqList, taking each question and answer from the element's attributes.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppFaqParser extends DefaultHandler {
    private static final String TAG = AppFaqParser.class.getSimpleName();

    /**
     * Owned by the caller; startDocument clears it, so each parse replaces any earlier content.
     */
    private ArrayList<AppFaq> faqList;
    
    private AppFaq currentItem;

    private boolean inFaqList = false;
    private boolean inFaq = false;
    
    public AppFaqParser(Context context, ArrayList<AppFaq> list) {
        faqList = list;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        String thisValue = new String(ch, start, length).trim();
    }

    /**
     * Adds the item built in startElement when its Faq element closes; a Faq that appears after
     * FaqList has closed is skipped by both methods.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(localName.equals("FaqList")){
            inFaqList = false;
        } else if (localName.equals("Faq") && inFaqList) {
            faqList.add(currentItem);
            currentItem = null;
            inFaq = false;
        }
    }

    public void startDocument() throws SAXException {
        faqList.clear();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("FaqList")) {
            inFaqList = true;
        } else if (localName.equals("Faq") && inFaqList) {
            inFaq = true;
            currentItem = new AppFaq();
            // getValue returns null for a missing attribute, and that null is stored as is.
            currentItem.setQuestion(atts.getValue("question"));
            currentItem.setAnswer(atts.getValue("answer"));
        }
    }
}
