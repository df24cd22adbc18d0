/*
 * Holds one number to leave out of generation, with an id and a selected flag, and carries it
 * through a Parcel, Java serialization and the text form built by toString.
 * NumberUtils.getIgnoreListFromString reads that text back. Equality, hashing and ordering all use
 * only the number, so two items with the same number but different ids or flags count as the same.
 */
package com.solsavia.randomnumbergenerator.number;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Parcelable implentation of each ignore item to be stored in a list
 */
public class NumberIgnoreItem implements Parcelable, Serializable, Comparable<NumberIgnoreItem> {
    /**
     * Rebuilds items through the Parcel constructor, which reads fields in the order writeToParcel
     * wrote them.
     */
    public static final Parcelable.Creator<NumberIgnoreItem> CREATOR = new Parcelable.Creator<NumberIgnoreItem>(){
        @Override
        public NumberIgnoreItem createFromParcel(Parcel in) {
            return new NumberIgnoreItem(in);
        }

        @Override
        public NumberIgnoreItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };
    @SuppressWarnings("UnusedDeclaration")
    private final String tag = NumberIgnoreItem.class.getSimpleName();
    private int number;
    private String id;
    private boolean selected;


    public NumberIgnoreItem(){
        super();
        number = 0;
        id = "";
        selected = false;
    }
    /**
     * Reads an int, a string, then a one-element boolean array, the same order writeToParcel
     * writes them; changing one side alone misreads every later field.
     */
    public NumberIgnoreItem(Parcel in){
        super();
        number = in.readInt();
        id = in.readString();
        boolean[] myBoolean = new boolean[1];
        in.readBooleanArray(myBoolean);
        selected = myBoolean[0];
    }
    @Override
    public int compareTo(NumberIgnoreItem compareNum) {
        // Sorts ascending by number: comparing 3 with 7 gives -4, so 3 comes first.
        return number - compareNum.getNumber();
    }
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeString(id);
        dest.writeBooleanArray(new boolean[]{selected});
    }
    @Override
    public String toString(){
        String numberString = String.valueOf(number);
        // Produces text such as {(num:4),(selected:false),(id:a)}; NumberUtils parses these
        // (key:value) groups back, so the keys and brackets must stay as written.
        return "{"+
                "(num:"+numberString+")," +
                "(selected:"+selected+")" +
                ",(id:"+id+")"+
                "}";
    }
    @Override
    public boolean equals(Object object){
        if (this == object) return true;
        if (object == null) return false;
        if (getClass() != object.getClass()) return false;
        NumberIgnoreItem otherNumberItem = (NumberIgnoreItem) object;
        // Only the number decides equality, so list lookups and removals match on the number
        // alone.
        return this.number == otherNumberItem.getNumber();
    }
    @Override
    public int hashCode(){
        // Matches equals, since equal numbers give equal hashes.
        return number;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
