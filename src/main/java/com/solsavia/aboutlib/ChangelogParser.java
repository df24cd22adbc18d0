/*
 * SAX handler that turns a Changelog document into AppUpdate entries in a caller-supplied list.
 * Each Release inside Changelog becomes one entry with its attributes copied over, and each Change
 * inside that Release adds one feature line. The three flags track nesting so that out-of-place
 * elements are skipped, and the shared change buffer collects the text of the current Change.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ChangelogParser extends DefaultHandler {
    private static final String TAG = ChangelogParser.class.getSimpleName();

    private ArrayList<AppUpdate> updateList;
    
    private AppUpdate currentItem;

    private boolean inChangelog = false;
    private boolean inRelease = false;
    private boolean inChange = false;
    /**
     * Reused for every Change: startElement empties it, characters fills it, and endElement reads
     * it.
     */
    private StringBuilder change = new StringBuilder();
    
    public ChangelogParser(Context context, ArrayList<AppUpdate> list) {
        updateList = list;
    }

    /**
     * Text outside a Change element is ignored. The chunks of one Change are joined, and endElement
     * adds them as one feature line, trimmed; a Change that is empty after trimming is dropped.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        if(inChange){
            change.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(localName.equals("Changelog")){
            inChangelog = false;
        } else if (localName.equals("Release") && inChangelog) {
            // The entry is added when its Release closes, after all of its Change lines have been
            // appended.
            updateList.add(currentItem);
            currentItem = null;
            inRelease = false;
        } else if(localName.equals("Change") && inChangelog && inRelease){
            inChange = false;
            String thisValue = change.toString().trim();
            if (thisValue.length() > 0) {
                currentItem.getFeatures().add(thisValue);
            }
        }
    }

    /**
     * Clears the caller's list, so a reused list holds only this document's releases.
     */
    public void startDocument() throws SAXException {
        updateList.clear();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("Changelog")) {
            inChangelog = true;
        } else if (localName.equals("Release") && inChangelog) {
            inRelease = true;
            currentItem = new AppUpdate();
            // A missing attribute comes back as null and replaces the empty-string default set by
            // the AppUpdate constructor.
            currentItem.setDate(atts.getValue("date"));
            currentItem.setVersion(atts.getValue("version"));
            currentItem.setVersionCode(atts.getValue("versioncode"));
            currentItem.setSummary(atts.getValue("summary"));
            currentItem.setLink(atts.getValue("link"));
        } else if (localName.equals("Change") && inChangelog && inRelease){
            inChange = true;
            // Reset here because the text of one Change can arrive across several characters
            // calls, which all append to this buffer.
            change.setLength(0);
        }
    }
}
