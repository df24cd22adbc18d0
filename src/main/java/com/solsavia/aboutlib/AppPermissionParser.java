/*
 * SAX handler that fills a caller-supplied list with AppPermission items, one per Permission
 * element nested in PermissionList, taking the name and description from the element's attributes.
 */
package com.solsavia.aboutlib;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppPermissionParser extends DefaultHandler {
    private static final String TAG = AppPermissionParser.class.getSimpleName();

    /**
     * Owned by the caller; startDocument clears it, so each parse replaces any earlier content.
     */
    private ArrayList<AppPermission> permissionList;
    
    private AppPermission currentItem;

    private boolean inPermissionList = false;
    private boolean inPermission = false;
    
    public AppPermissionParser(Context context, ArrayList<AppPermission> list) {
        permissionList = list;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        String thisValue = new String(ch, start, length).trim();
    }

    /**
     * Adds the item built in startElement when its Permission element closes; a Permission that
     * appears outside PermissionList is skipped by both methods.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(localName.equals("PermissionList")){
            inPermissionList = false;
        } else if (localName.equals("Permission") && inPermissionList) {
            permissionList.add(currentItem);
            currentItem = null;
            inPermission = false;
        }
    }

    public void startDocument() throws SAXException {
        permissionList.clear();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equals("PermissionList")) {
            inPermissionList = true;
        } else if (localName.equals("Permission") && inPermissionList) {
            inPermission = true;
            currentItem = new AppPermission();
            // getValue returns null for a missing attribute, which replaces the field's value with
            // null.
            currentItem.setName(atts.getValue("name"));
            currentItem.setDescription(atts.getValue("description"));
        }
    }
}
