/*
 * Holds one settings section (a title, an int id and the list of SettingsItem entries shown under
 * it) and can be passed through a Parcel. writeToParcel and the Parcel constructor must handle the
 * fields in the same order: items, then title, then id. Equality and hashing use the id alone, so
 * the title and items don't affect them.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class SettingsHeader implements Parcelable {

    public static final String TAG = SettingsHeader.class.getSimpleName();

    private ArrayList<SettingsItem> items;

    private String title;

    private int id;

    /**
     * Starts with an empty, mutable item list, which callers fill through getItems or replace with
     * setItems.
     */
    public SettingsHeader(String title, int id) {
        this.items = new ArrayList<>();
        this.title = title;
        this.id = id;
    }

    public SettingsHeader(Parcel in) {
        // The reads must follow the write order in writeToParcel exactly, otherwise the fields are
        // read into the wrong places.
        this.items = in.readArrayList(SettingsHeader.class.getClassLoader());
        this.title = in.readString();
        this.id = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.items);
        dest.writeString(this.title);
        dest.writeInt(this.id);
    }

    public static final Creator<SettingsHeader> CREATOR
            = new Creator<SettingsHeader>() {
        @Override
        public SettingsHeader createFromParcel(Parcel in) {
            return new SettingsHeader(in);
        }
        @Override
        public SettingsHeader[] newArray(int size) {
            return new SettingsHeader[size];
        }
    };

    @Override
    public String toString() {
        return this.title;
    }

    @Override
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
        SettingsHeader header = (SettingsHeader) obj;
        // Two headers with id 3 are equal even if their titles or items differ.
        return this.id == header.id;
    }

    @Override
    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which also compares only the id.
        return this.id;
    }

    public ArrayList<SettingsItem> getItems() {
        // Returns the live list, so changes made by a caller show up directly in the header.
        return items;
    }

    public void setItems(ArrayList<SettingsItem> items) {
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
