package com.solsavia.randomnumbergenerator.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Identity is the id alone. Two items with the same id are equal and sort together, whatever their
 * entry text.
 */
public class ListGeneratedItem implements Parcelable, Comparable<ListGeneratedItem>
{
    private String entry;
    private String id;
    private boolean selected;

    private final String tag;

    /**
     * Creates a new ListGeneratedItem Object.
     */
    public ListGeneratedItem()
    {
        this.tag = ListGeneratedItem.class.getSimpleName();
        this.entry = "";
        this.id = "";
        this.selected = false;
    }

    /**
     * Creates a new ListGeneratedItem Object.
     * @param parcel
     */
    public ListGeneratedItem(Parcel parcel)
    {
        this.tag = ListGeneratedItem.class.getSimpleName();
        // Fields are read in the order writeToParcel writes them: entry, id, then selected. Keep
        // both sides in step.
        this.entry = parcel.readString();
        this.id = parcel.readString();

        // The selected flag travels as a one-element boolean array, so the length must match the
        // array written in writeToParcel.
        boolean[] booleans = new boolean[1];
        parcel.readBooleanArray(booleans);
        this.selected = booleans[0];
    }

    @Override
    public int compareTo(@NonNull ListGeneratedItem item)
    {
        // This is a lexicographic string comparison, so "10" sorts before "9".
        return this.id.compareTo(item.getId());
    }

    public static final Parcelable.Creator<ListGeneratedItem> CREATOR = new Parcelable.Creator<ListGeneratedItem>()
    {
        @Override
        public ListGeneratedItem createFromParcel(Parcel parcel)
        {
            return new ListGeneratedItem(parcel);
        }

        @Override
        public ListGeneratedItem[] newArray(int size)
        {
            throw new UnsupportedOperationException();
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeString(entry);
        parcel.writeString(id);
        parcel.writeBooleanArray(new boolean[]{ selected });
    }

    @Override
    public String toString()
    {
        // ListUtils.shareGeneratedItem builds the shared message from this text, so changing the
        // format changes what users send. String.valueOf yields "null" when entry is null.
        return String.valueOf(entry);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        ListGeneratedItem item = (ListGeneratedItem) obj;
        if (id.equals(item.getId()))
            return true;

        return false;
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }

    /**
     * Returns the Id of the item
     * @return String
     */
    public String getId()
    {
        return id;
    }

    /**
     * Sets the Id of the item
     * @param id String -> Cannot be null
     */
    public void setId(@NonNull String id)
    {
        this.id = id;
    }

    /**
     * Returns the entry text
     * @return String
     */
    public String getEntry()
    {
        return entry;
    }

    /**
     * Sets the entry text
     * @param entry String -> Cannot be null
     */
    public void setEntry(@NonNull String entry)
    {
        this.entry = entry;
    }

    /**
     * Returns true if this entry was selected
     * @return boolean
     */
    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Use to set this item as selected
     * @param selected boolean
     */
    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }
}
