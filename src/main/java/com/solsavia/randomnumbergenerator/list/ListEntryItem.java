package com.solsavia.randomnumbergenerator.list;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Equality rests on the entry text, ordering on the id.
 */
public class ListEntryItem implements Parcelable, Comparable<ListEntryItem>
{
    private String entry;
    private String id;
    private boolean selected;

    private final String tag;

    /**
     * Creates a new ListEntryItem Object.
     */
    public ListEntryItem()
    {
        this.tag = ListEntryItem.class.getSimpleName();
        this.entry = "";
        this.id = "";
        this.selected = false;
    }

    /**
     * Creates a new ListEntryItem Object.
     * @param parcel
     */
    public ListEntryItem(Parcel parcel)
    {
        this.tag = ListEntryItem.class.getSimpleName();
        // Fields are read in the order writeToParcel writes them: entry, id, then selected.
        // Changing one side without the other shifts every field.
        this.entry = parcel.readString();
        this.id = parcel.readString();

        // The selected flag travels as a one-element boolean array, so the length here must match
        // the array written in writeToParcel.
        boolean[] booleans = new boolean[1];
        parcel.readBooleanArray(booleans);
        this.selected = booleans[0];
    }

    @Override
    public int compareTo(@NonNull ListEntryItem item)
    {
        // This is a plain string comparison, so an id of "10" sorts before "9".
        return this.id.compareTo(item.getId());
    }

    public static final Parcelable.Creator<ListEntryItem> CREATOR = new Parcelable.Creator<ListEntryItem>()
    {
        @Override
        public ListEntryItem createFromParcel(Parcel parcel)
        {
            return new ListEntryItem(parcel);
        }

        @Override
        public ListEntryItem[] newArray(int size)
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
        // ListUtils.getEntriesListFromString parses this form back, for example
        // "{(text:Bob),(selected:false),(id:1)}". '%', '-' and ')' in the entry are escaped; the key
        // "text" tells this form from the unescaped "entry" written before.
        return "{(text:"+entry.replace("%", "%25").replace("-", "%2D").replace(")", "%29")+"),(selected:"+selected+"),(id:"+id+")}";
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

        ListEntryItem item = (ListEntryItem) obj;
        if (entry.equals(item.getEntry()))
            return true;

        return false;
    }

    @Override
    public int hashCode()
    {
        return entry.hashCode();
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
