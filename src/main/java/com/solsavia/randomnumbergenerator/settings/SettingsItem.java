/*
 * Holds one tappable settings entry: a title, a drawable resource id used as its icon, and an int
 * id that SettingsFragment switches on when the entry is tapped. It can be passed through a
 * Parcel, and its equality and hashing use the id alone.
 */
package com.solsavia.randomnumbergenerator.settings;

import android.os.Parcel;
import android.os.Parcelable;

public class SettingsItem implements Parcelable {

    public static final String TAG = SettingsItem.class.getSimpleName();

    private String title;

    private int icon;

    private int id;

    /**
     * The arguments come in the order title, icon, id, while the parcel stores them as title, id,
     * icon.
     */
    public SettingsItem(String title, int icon, int id) {
        this.title = title;
        this.id = id;
        this.icon = icon;
    }

    public SettingsItem(Parcel in) {
        // The read order here must match writeToParcel (title, then id, then icon); swapping the
        // two ints would mix up the id and the icon.
        this.title = in.readString();
        this.id = in.readInt();
        this.icon = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeInt(this.id);
        dest.writeInt(this.icon);
    }

    public static final Creator<SettingsItem> CREATOR
            = new Creator<SettingsItem>() {
        @Override
        public SettingsItem createFromParcel(Parcel in) {
            return new SettingsItem(in);
        }
        @Override
        public SettingsItem[] newArray(int size) {
            return new SettingsItem[size];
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
        SettingsItem item = (SettingsItem) obj;
        // Equal whenever the ids match; for example, items with id 5 but different titles or icons
        // are still equal.
        return this.id == item.id;
    }

    @Override
    public int hashCode() {
        return this.id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        // Used as a drawable resource id; the settings grid passes it to
        // ImageView.setImageResource.
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
