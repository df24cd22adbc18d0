/*
 * Parcelable value for one release: its version, link, date, summary and a list of change lines.
 * It can travel in a Bundle, as UpdateDialog's argument does, and is rebuilt through CREATOR using
 * the constructor that reads a Parcel.
 */
package com.solsavia.randomnumbergenerator.settings.about.changelog;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ChangelogItem implements Parcelable {
    public static final String TAG = "ChangelogItem";
    public static final Creator<ChangelogItem> CREATOR = new Creator<ChangelogItem>() {

        @Override
        public ChangelogItem createFromParcel(Parcel parcel) {
            return new ChangelogItem(parcel);
        }

        @Override
        public ChangelogItem[] newArray(int size) {
            return new ChangelogItem[size];
        }
    };
    private ArrayList<String> changes;
    private String version;
    private String link;
    private String date;
    private String summary;

    /**
     * Every field starts non-null (an empty list and empty strings), so an item that is only
     * partly filled still parcels, prints and renders.
     */
    public ChangelogItem() {
        changes = new ArrayList<>();
        version = "";
        link = "";
        date = "";
        summary = "";
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: changes, version, link,
     * date, summary. Changing one order without the other shifts values into the wrong fields.
     */
    public ChangelogItem(Parcel parcel) {
        changes = parcel.readArrayList(getClass().getClassLoader());
        version = parcel.readString();
        link = parcel.readString();
        date = parcel.readString();
        summary = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeList(changes);
        parcel.writeString(version);
        parcel.writeString(link);
        parcel.writeString(date);
        parcel.writeString(summary);
    }

    /**
     * The version alone stands for the item, so an item with no version prints as an empty string.
     */
    public String toString() {
        return version;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        ChangelogItem item = (ChangelogItem) obj;

        // Only the link decides equality; two items with different versions or dates but the same
        // link are equal.
        return this.link.equals(item.link);
    }

    public ArrayList<String> getChanges() {
        return changes;
    }

    public void setChanges(ArrayList<String> changes) {
        this.changes = changes;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String sum) {
        this.summary = sum;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
