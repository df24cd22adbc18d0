package com.solsavia.randomnumbergenerator.dice;

import android.os.Parcel;
import android.os.Parcelable;

public class DiceItem implements Parcelable, Comparable<DiceItem> {

    private final String tag = DiceItem.class.getSimpleName();

    private Integer value;
    private String id;
    private Integer sort;
    private boolean selected;

    /**
     * Instantiates a new DiceItem.
     *
     */
    public DiceItem() {
        this.value = null;
        this.sort = null;
        this.id = null;
        this.selected = false;
    }

    /**
     * Instantiates a new DiceItem.
     *
     * @param in is the Parcel the value, sort order, ID and selection are read from.
     */
    public DiceItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them: value, sort, id, selected. Both
        // methods must change together.
        this.value = in.readInt();
        this.sort = in.readInt();
        this.id = in.readString();
        boolean[] selectedArray = new boolean[1];
        // The array must have one element, the same length that writeToParcel writes, or the read
        // fails.
        in.readBooleanArray(selectedArray);
        this.selected = selectedArray[0];
    }

    /**
     * Creator object for the Parcelable - this reads what's been written below in writeToParcel.
     */
    public static final Creator<DiceItem> CREATOR = new Creator<DiceItem>() {
        public DiceItem createFromParcel(Parcel in) {
            return new DiceItem(in);
        }

        public DiceItem[] newArray(int size) {
            throw new UnsupportedOperationException();
        }
    };

    /**
     * Compares this DiceItem with the specified DiceItem by sort order.
     */
    @Override
    public int compareTo(DiceItem incoming) {
        // Both items must have sort set; a null Integer here throws NullPointerException,
        // including through Collections.sort.
        return this.sort.compareTo(incoming.getSort());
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
        // value and sort are unboxed, so a DiceItem with either left null by the no-arg
        // constructor cannot be parcelled.
        dest.writeInt(this.value);
        dest.writeInt(this.sort);
        dest.writeString(this.id);
        dest.writeBooleanArray(new boolean[]{this.selected});
    }

    @Override
    public String toString() {
        // This throws NullPointerException while value is still null.
        return value.toString();
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) return true;
        if (another == null) return false;
        if (getClass() != another.getClass()) return false;
        DiceItem other = (DiceItem) another;
        // Equality looks only at value, so two dice with different id, sort or selection are equal
        // when their values match.
        return this.value.equals(other.getValue());
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    //-------------------------------------------------------------------------------------
    //  SETTERS AND GETTERS
    //-------------------------------------------------------------------------------------

    /**
     * Gets the Value
     *
     * @return get the Value of this object.
     */
    public Integer getValue() {
        return value;
    }

    /**
     * Sets a new Value for this object.
     *
     * @param value the new value.
     */
    public void setValue(Integer value) {
        this.value = value;
    }

    /**
     * Get the Sort order of the Number
     *
     * @return The sort parameter
     */
    public Integer getSort() {
        return sort;
    }

    /**
     * Set the sort order
     * @param sort The new integer to sort against
     */
    public void setSort(Integer sort) {
        this.sort = sort;
    }

    /**
     * Get the ID of the Dice
     *
     * @return The ID
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the ID of the Dice
     *
     * @param id The ID
     */
    public void setId(String id) {
        this.id = id;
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
