/*
 * Holds one entry of the about list, either a header or an item, with a title, subtitle, intent
 * string and an extras map. An entry can be written to and rebuilt from a Parcel, so lists of them
 * can pass through a Bundle. Hash code and equality agree, since both use the title.
 */
package com.solsavia.randomnumbergenerator.settings.about;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class AboutItem implements Parcelable {
    public static final String TAG = AboutItem.class.getSimpleName();
    public static final Creator<AboutItem> CREATOR = new Creator<AboutItem>() {
        @Override
        public AboutItem createFromParcel(Parcel in) {
            return new AboutItem(in);
        }

        @Override
        public AboutItem[] newArray(int size) {
            return new AboutItem[size];
        }
    };
    private Map extras;
    private String title;
    private String subTitle;
    private String intent;
    private boolean isHeader;

    /**
     * Empty strings and an empty map by default, so putting into extras and appending to the
     * subtitle work on a new item without null checks.
     */
    public AboutItem() {
        extras = new HashMap();
        title = "";
        subTitle = "";
        intent = "";
        isHeader = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: extras, title, subtitle,
     * intent, then a one-element boolean array for the header flag.
     */
    public AboutItem(Parcel in) {
        this.extras = in.readHashMap(AboutItem.class.getClassLoader());
        this.title = in.readString();
        this.subTitle = in.readString();
        this.intent = in.readString();
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        this.isHeader = booleans[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the Parcel constructor, so a new field has to be added at the same
        // place in both.
        dest.writeMap(this.extras);
        dest.writeString(this.title);
        dest.writeString(this.subTitle);
        dest.writeString(this.intent);
        dest.writeBooleanArray(new boolean[]{isHeader});
    }

    @Override
    public String toString() {
        return this.title;
    }

    /**
     * Equality depends on title alone, so two items with the same title and different subtitles
     * are equal. Two items without a title are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        AboutItem otherItem = (AboutItem) o;

        //noinspection RedundantIfStatement
        if (this.title != null ? !this.title.equals(otherItem.title) : otherItem.title != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses only the title, the same field equals compares, with 0 for a null title, so equal
        // items hash alike.
        return this.title != null ? this.title.hashCode() : 0;
    }

    public Map getExtras() {
        return extras;
    }

    public void setExtras(Map extras) {
        this.extras = extras;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public boolean getIsHeader() {
        return isHeader;
    }

    public void setIsHeader(boolean status) {
        this.isHeader = status;
    }
}
