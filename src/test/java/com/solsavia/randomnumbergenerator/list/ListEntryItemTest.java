/*
 * Checks how list items behave as values. Entries compare and hash by their text alone, and a
 * list's entries survive being written into its content values and read back through ListUtils.
 * Equal items of each kind collapse in a HashSet, and each kind can go into an Intent without
 * reporting file descriptors.
 */
package com.solsavia.randomnumbergenerator.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListEntryItemTest {

    private static ListEntryItem entry(String text, String id) {
        ListEntryItem item = new ListEntryItem();
        item.setEntry(text);
        item.setId(id);
        return item;
    }

    private static ListGeneratedItem generated(String id) {
        ListGeneratedItem item = new ListGeneratedItem();
        item.setId(id);
        return item;
    }

    private static ListParamItem param(String id) {
        ListParamItem item = new ListParamItem();
        item.setId(id);
        return item;
    }

    @Test
    public void entriesAreEqualWhenTheirTextIs() {
        // The same text with different ids is equal, and the comparison is case-sensitive.
        assertEquals(entry("red", "1"), entry("red", "2"));
        assertFalse(entry("red", "1").equals(entry("Red", "1")));
    }

    @Test
    public void anyEntryTextComesBackFromTheStoredForm() {
        // The texts include the stored form's delimiter characters, an escaped-looking string and
        // the empty string, to prove no text is split, cut or unescaped on the way back.
        List<String> texts = Arrays.asList("T-shirt", "a)b", "-", ")", "(x:y)", "100%", "%2D%29%25", "");
        ListParamItem param = new ListParamItem();
        for (int i = 0; i < texts.size(); i++) param.getEntries().add(entry(texts.get(i), "id" + i));
        // Only entry 1 is selected, so the check below proves the flag is stored for each entry.
        param.getEntries().get(1).setSelected(true);

        ArrayList<ListEntryItem> read = ListUtils.getEntriesListFromString(
                param.getContentValues().getAsString("list_param_master"));
        assertEquals(texts.size(), read.size());
        for (int i = 0; i < texts.size(); i++) {
            assertEquals(texts.get(i), read.get(i).getEntry());
            assertEquals("id" + i, read.get(i).getId());
            assertEquals(i == 1, read.get(i).isSelected());
        }
    }

    @Test
    public void equalItemsAreOneKeyInAHashSet() {
        assertEquals(1, new HashSet<>(Arrays.asList(entry("red", "1"), entry("red", "2"))).size());
        // Generated and param items with the same id must hash equally as well.
        assertEquals(1, new HashSet<>(Arrays.asList(generated("1"), generated("1"))).size());
        assertEquals(1, new HashSet<>(Arrays.asList(param("1"), param("1"))).size());
    }

    /** "a" hashes to an odd number, the file-descriptor bit. */
    @Test
    public void itemsInAnIntentReportNoFileDescriptors() {
        // Bundle asks each Parcelable's describeContents for the file-descriptor flag, so none of
        // the items may report it.
        assertFalse(new Intent().putExtra("entry", entry("a", "a")).hasFileDescriptors());
        assertFalse(new Intent().putExtra("generated", generated("a")).hasFileDescriptors());
        assertFalse(new Intent().putExtra("param", param("a")).hasFileDescriptors());
    }

    @Test
    public void entriesStoredInTheOlderFormReadAsTheyWere() {
        // In this form the percent code is not decoded, so %25 reads back as written.
        assertEquals("50%25 off", ListUtils.getEntriesListFromString(
                "{(entry:50%25 off),(selected:false),(id:1)}-").get(0).getEntry());
    }
}
