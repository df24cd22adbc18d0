package com.solsavia.randomnumbergenerator.dice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class RollItem implements Parcelable, Comparable<RollItem> {

    private final String tag = RollItem.class.getSimpleName();

    private ArrayList<Integer> dice;
    private int total;
    private String id;
    private boolean selected;

    /**
     * Instantiates a new Roll Item.
     *
     */
    public RollItem() {
        // id starts as "" rather than null so that compareTo and equals work on a new item. dice
        // stays null until setDice is called.
        this.dice = null;
        this.id = "";
        this.total = 0;
        this.selected = false;
    }

    /**
     * Instantiates a new Roll Item.
     *
     * @param in is the Parcel the dice values, ID, total and selection are read from.
     */
    public RollItem(Parcel in) {
        // The order here must match writeToParcel: dice, id, total, selected. The null class
        // loader is enough because the list holds only Integer values.
        this.dice = in.readArrayList(null);
        this.id = in.readString();
        this.total = in.readInt();
        boolean[] selectedArray = new boolean[1];
        in.readBooleanArray(selectedArray);
        this.selected = selectedArray[0];
    }

    /**
     * Creator object for the Parcelable - this reads what's been written below in writeToParcel.
     */
    public static final Creator<RollItem> CREATOR = new Creator<RollItem>() {
        public RollItem createFromParcel(Parcel in) {
            return new RollItem(in);
        }

        public RollItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Compares this RollItem with the specified RollItem by ID.
     */
    @Override
    public int compareTo(RollItem incoming) {
        // Rolls order by the lexical order of their id strings, so for example "10" sorts before
        // "9".
        return this.id.compareTo(incoming.getId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes to the Parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.dice);
        dest.writeString(this.id);
        dest.writeInt(this.total);
        dest.writeBooleanArray(new boolean[]{this.selected});
    }

    @Override
    public String toString() {
        return String.valueOf(total);
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        if (another == null) return false;
        if (getClass() != another.getClass()) return false;
        RollItem other = (RollItem) another;
        // Identity is the id alone; dice, total and selection are ignored. Two items that still
        // have the default "" id are equal.
        return this.id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    //-------------------------------------------------------------------------------------
    //  SETTERS AND GETTERS
    //-------------------------------------------------------------------------------------

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<Integer> getDice() {
        return dice;
    }

    public void setDice(ArrayList<Integer> dice) {
        this.dice = dice;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Checks to see if this object has been selected.
     *
     * @return true or false value from which object has been selected.
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Sets whether this item is selected.
     *
     * @param selected true or false value from which has been selected.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
