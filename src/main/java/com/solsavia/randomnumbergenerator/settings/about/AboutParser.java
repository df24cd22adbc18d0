/*
 * Turns the about XML into a flat list of AboutItem objects using an XmlPullParser. parse walks
 * the events, handleStartTag reads the attributes of Header, Changelog, Translator, Faq and
 * Library elements, and handleEndTag adds each finished entry to the list. Headers are added as
 * soon as their start tag is seen, while other entries wait in currentItem until their end tag.
 * Change elements inside a Changelog add a line to its subtitle, and errors are logged rather than
 * thrown.
 */
package com.solsavia.randomnumbergenerator.settings.about;

import android.content.Context;
import android.util.Xml;

import com.solsavia.randomnumbergenerator.main.MainLog;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AboutParser extends DefaultHandler {
    public static final String TAG = AboutParser.class.getSimpleName();
    public static final String TAG_TRANSLATOR = "Translator";
    public static final String TAG_LIBRARY = "Library";
    public static final String TAG_CHANGELOG = "Changelog";
    public static final String TAG_FAQ = "Faq";
    public static final String TAG_HEADER = "Header";
    public static final String TAG_CHANGE = "Change";
    public static final String ATTRIBUTE_LANGUAGE = "language";
    public static final String ATTRIBUTE_LINK = "link";
    public static final String ATTRIBUTE_AUTHOR = "author";
    public static final String ATTRIBUTE_DATE = "date";
    public static final String ATTRIBUTE_SUMMARY = "summary";
    public static final String ATTRIBUTE_QUESTION = "question";
    public static final String ATTRIBUTE_ANSWER = "answer";
    public static final String ATTRIBUTE_COPYRIGHT = "copyright";
    public static final String ATTRIBUTE_LICENSE = "license";
    public static final String ATTRIBUTE_VERSION = "version";
    public static final String ATTRIBUTE_TITLE = "title";
    public static final String ATTRIBUTE_SUBTITLE = "subtitle";
    public static final String ATTRIBUTE_INTENT = "intent";
    public static final String NAMESPACE_SKYTRAIT = "";
    private Context context;
    private boolean inEntry;
    /**
     * Set by Header and Changelog start tags and cleared only in the constructor, so after the
     * first of those tags every Change end tag edits currentItem.
     */
    private boolean inChangeSection;
    private ArrayList<AboutItem> items;
    /**
     * Entry between its start and end tags and null otherwise, so Change elements must lie inside
     * a Changelog.
     */
    private AboutItem currentItem;
    /**
     * Text of the latest TEXT event, including whitespace between tags; a Change end tag reads it.
     */
    private String text;
    private XmlPullParser parser;

    public AboutParser(Context context) {
        this.context = context;
        inChangeSection = false;
        inEntry = false;
    }

    public void parse(InputStream input, ArrayList<AboutItem> destination) {
        items = destination;

        // A given list is cleared so repeated parses do not pile up entries; with null, a new list
        // is used instead.
        if (items != null) {
            items.clear();
        } else {
            items = new ArrayList<>();
        }

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            parser = Xml.newPullParser();

            // A null encoding lets the pull parser work out the encoding from the document itself.
            parser.setInput(input, null);
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName returns null for text events, but the name is used only for tag events.
                String name = parser.getName();
                switch (eventType) {
                    case (XmlPullParser.START_DOCUMENT):
                        break;

                    case XmlPullParser.START_TAG:
                        handleStartTag(name);
                        break;

                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        handleEndTag(name);
                        break;

                    case (XmlPullParser.END_DOCUMENT):
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            // Any parse or IO error ends parsing with the error logged, and the entries added
            // before it stay in the list, so callers get a partial result rather than an
            // exception.
            MainLog.logException(this.context, TAG, e);
        }
    }

    public void handleStartTag(String name) {
        // Names match case-sensitively here, while handleEndTag ignores case, and unknown elements
        // are skipped. A missing attribute makes getAttributeValue return null, which replaces the
        // empty default.
        if (name.equals(TAG_HEADER)) {
            inEntry = true;
            inChangeSection = true;

            // headers are added directly and do not become the current entry
            AboutItem header = new AboutItem();
            header.setIsHeader(true);
            header.setTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_TITLE));
            header.setIntent(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_INTENT));

            items.add(header);
        } else if (name.equals(TAG_CHANGELOG)) {
            inEntry = true;
            inChangeSection = true;

            currentItem = new AboutItem();
            // For a Changelog the date becomes the title, the summary becomes the subtitle that
            // Change lines extend, the link becomes the intent, and the version goes to extras.
            currentItem.setTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_DATE));
            currentItem.setSubTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_SUMMARY));
            currentItem.setIntent(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LINK));
            currentItem.getExtras().put(ATTRIBUTE_VERSION, parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_VERSION));
        } else if (name.equals(TAG_TRANSLATOR)) {
            inEntry = true;

            currentItem = new AboutItem();
            // For a Translator the language becomes the title, the author the subtitle and the
            // link the intent.
            currentItem.setTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LANGUAGE));
            currentItem.setIntent(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LINK));
            currentItem.setSubTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_AUTHOR));
            currentItem.getExtras().put(ATTRIBUTE_VERSION, parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_VERSION));
        } else if (name.equals(TAG_FAQ)) {
            inEntry = true;

            currentItem = new AboutItem();
            // For a Faq the question becomes the title and the answer the subtitle, with no intent
            // or extras.
            currentItem.setTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_QUESTION));
            currentItem.setSubTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_ANSWER));
        } else if (name.equals(TAG_LIBRARY)) {
            inEntry = true;

            currentItem = new AboutItem();
            currentItem.setTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_TITLE));
            currentItem.setSubTitle(parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_AUTHOR));
            currentItem.getExtras().put(ATTRIBUTE_LINK, parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LINK));
            currentItem.getExtras().put(ATTRIBUTE_COPYRIGHT, parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_COPYRIGHT));
            currentItem.getExtras().put(ATTRIBUTE_LICENSE, parser.getAttributeValue(NAMESPACE_SKYTRAIT, ATTRIBUTE_LICENSE));
        }
    }

    public void handleEndTag(String name) {
        // A Header end tag matches none of these, since the header was already added at its start
        // tag.
        if (name.equalsIgnoreCase(TAG_LIBRARY) ||
                name.equalsIgnoreCase(TAG_CHANGELOG) ||
                name.equalsIgnoreCase(TAG_FAQ) ||
                name.equalsIgnoreCase(TAG_TRANSLATOR)) {
            items.add(currentItem);

            currentItem = null;
            inEntry = false;
        } else if (name.equalsIgnoreCase(TAG_CHANGE) && inChangeSection) {
            // Appends a dash, a space and the text, on a new line unless the subtitle is empty.
            // Example: summary Fixes followed by Changes A and B gives Fixes, then - A, then - B
            // on separate lines, while an empty summary gives just - A and - B.
            currentItem.setSubTitle(currentItem.getSubTitle() + (currentItem.getSubTitle().isEmpty() ? "" : "\n") + "- " + text);
        }
    }
}
