/*
 * Holds one set of generation parameters: a name, an id, a min–max range, a repeat flag and a list
 * of ignored numbers. It converts them to and from a Parcel, a database Cursor row and
 * ContentValues. The ignored list is stored as a single string built from each NumberIgnoreItem's
 * toString joined by dashes, and NumberUtils.getIgnoreListFromString parses it back. Identity is
 * the id: equals, hashCode and compareTo all use it. A new item takes the current time in
 * milliseconds as its id.
 */
package com.solsavia.randomnumbergenerator.number;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Class to hold and restrict parameters for the algorithm.
 */
public class NumberParamItem implements Parcelable, Comparable<NumberParamItem> {
    public static final Creator<NumberParamItem> CREATOR = new Creator<NumberParamItem>(){
        @Override
        public NumberParamItem createFromParcel(Parcel in) {
            return new NumberParamItem(in);
        }

        @Override
        public NumberParamItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };
    @SuppressWarnings("UnusedDeclaration")
    private final String tag = NumberParamItem.class.getSimpleName();

    private ArrayList<NumberIgnoreItem> ignored;
    private String name;
    private String id;
    private int max;
    private int min;
    private boolean repeat;

    public NumberParamItem(){
        super();
        ignored = new ArrayList<NumberIgnoreItem>();
        name = "Default";
        id = String.valueOf(System.currentTimeMillis());
        max = 5;
        min = 1;
        repeat = false;
    }

    /**
     * Expects the cursor's columns 0 to 5 in this order: ignore string, name, id, max, min,
     * repeat. Repeat is stored as 1 for true, and any other value reads as false.
     */
    public NumberParamItem(Cursor cursor){
        super();
        ignored = NumberUtils.getIgnoreListFromString(cursor.getString(0));
        name = cursor.getString(1);
        id = cursor.getString(2);
        max = cursor.getInt(3);
        min = cursor.getInt(4);
        repeat = cursor.getInt(5)==1;
    }

    public NumberParamItem(Parcel in){
        super();
        // Pairs with writeList in writeToParcel; the class loader lets the NumberIgnoreItem
        // entries be rebuilt.
        ignored = in.readArrayList(NumberIgnoreItem.class.getClassLoader());
        name = in.readString();
        id = in.readString();
        max = in.readInt();
        min = in.readInt();
        boolean[] myBoolean = new boolean[1];
        in.readBooleanArray(myBoolean);
        repeat = myBoolean[0];
    }

    public NumberParamItem(NumberParamItem toCopy){
        super();
        copy(toCopy);
    }

    public void copy(NumberParamItem item){
        // Wraps the list in a new ArrayList so that adding to or removing from one item's list
        // leaves the other's alone; the NumberIgnoreItem objects inside are still shared.
        ignored = new ArrayList<NumberIgnoreItem>(item.getIgnored());
        name = item.getName();
        // The id is copied too, so the copy equals its source and hashes the same.
        id = item.getId();
        max = item.getMax();
        min = item.getMin();
        repeat = item.isRepeat();
    }

    public ContentValues getContentValues(){
        ContentValues contentValues = new ContentValues();
        contentValues.put("number_param_name", name);
        contentValues.put("number_param_id", id);
        contentValues.put("number_param_max", max);
        contentValues.put("number_param_min", min);
        contentValues.put("number_param_repeat", repeat?1:0);
        // Items 2 and 5 give "{(num:2),...}-{(num:5),...}-". The trailing dash ends the last item,
        // because the parser only reads text before a dash. An empty list gives "-", which parses
        // back to an empty list.
        contentValues.put("number_param_ignore", TextUtils.join("-", ignored)+"-");
        return contentValues;
    }

    @Override
    public int compareTo(NumberParamItem compareNum) {
        // Reverses the string order of ids: "200" against "150" compares positive, and negating it
        // puts "200" first, so larger ids of equal length come first.
        return id.compareTo(compareNum.id)*(-1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: list, name, id, max, min, then repeat in
        // a one-element array.
        dest.writeList(ignored);
        dest.writeString(name);
        dest.writeString(id);
        dest.writeInt(max);
        dest.writeInt(min);
        dest.writeBooleanArray(new boolean[]{repeat});
    }

    @Override
    public String toString() {
        return "Name: " + name;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null) return false;
        if (getClass() != object.getClass()) return false;
        NumberParamItem otherParam = (NumberParamItem) object;
        return id.equals(otherParam.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }


    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getMax() { return max; }
    public void setMax(int max) { this.max = max; }
    public int getMin() { return min; }
    public void setMin(int min) { this.min = min; }
    public boolean isRepeat() { return repeat; }
    public void setRepeat(boolean repeat) { this.repeat = repeat; }
    public ArrayList<NumberIgnoreItem> getIgnored() { return ignored; }
    public void setIgnored(ArrayList<NumberIgnoreItem> ignored) { this.ignored = ignored; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
