package com.solsavia.randomnumbergenerator.list;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * This is a named list with a repeat flag and its entries. Equality uses the id only.
 */
public class ListParamItem implements Parcelable, Comparable<ListParamItem>
{
    private String id;
    private String name;
    private boolean repeat;
    private ArrayList<ListEntryItem> entries;

    private final String tag;

    /**
     * Creates a new ListParamItem Object.
     */
    public ListParamItem()
    {
        this.tag = ListParamItem.class.getSimpleName();
        this.entries = new ArrayList<>();
        this.name = "Default";
        // The default id is the creation time in milliseconds. Two items created in the same
        // millisecond share an id and compare equal.
        this.id = String.valueOf(System.currentTimeMillis());
        this.repeat = false;
    }

    /**
     * Creates a new ListParamItem Object.
     * @param cursor
     */
    public ListParamItem(@NonNull Cursor cursor)
    {
        this.tag = ListParamItem.class.getSimpleName();
        // The cursor must be positioned on a row whose columns are, in order: name, id, repeat,
        // and the joined entries string.
        this.name = cursor.getString(0);
        this.id = cursor.getString(1);
        // Repeat is stored as 1/0. Any value other than 1 reads as false.
        this.repeat = cursor.getInt(2) == 1;
        this.entries = ListUtils.getEntriesListFromString(cursor.getString(3));
    }

    /**
     * Creates a new ListParamItem Object.
     * @param parcel
     */
    public ListParamItem(Parcel parcel)
    {
        this.tag = ListParamItem.class.getSimpleName();
        // The read order matches writeToParcel: entries, name, id, repeat.
        this.entries = parcel.readArrayList(ListEntryItem.class.getClassLoader());
        this.name = parcel.readString();
        this.id = parcel.readString();
        boolean[] booleans = new boolean[1];
        parcel.readBooleanArray(booleans);
        this.repeat = booleans[0];
    }

    /**
     * Creates a new ListParamItem Object.
     * @param item A ListParamItem to make as a copy
     */
    public ListParamItem(@NonNull ListParamItem item)
    {
        this.tag = ListParamItem.class.getSimpleName();
        copy(item);
    }

    /**
     * Copies the data from the passed in ListParamItem Object into this one
     * @param item A ListParamItem to make as a copy
     */
    public void copy(@NonNull ListParamItem item)
    {
        // Only the list container is new. The ListEntryItem objects are shared with the source, so
        // editing an entry in one shows in both.
        this.entries = new ArrayList<>(item.getEntries());
        this.name = item.getName();
        this.id = item.getId();
        this.repeat = item.isRepeat();
    }

    /**
     * Returns this ListParamItem ContentValues object for use in a database
     * @return ContentValues
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put("list_param_name", name);
        values.put("list_param_id", id);
        values.put("list_param_repeat", repeat ? 1 : 0);
        // Each entry's toString is joined with '-', and a trailing '-' is added because the parser
        // only reads records that end in '-'. Two entries give "{...}-{...}-", and an empty list
        // gives "-", which parses to no entries.
        values.put("list_param_master", TextUtils.join("-", entries) + "-");

        return values;
    }

    @Override
    public int compareTo(@NonNull ListParamItem item)
    {
        // The result is negated so sorting is descending by id. With millisecond-timestamp ids of
        // equal length, the newest comes first.
        return this.id.compareTo(item.id) * -1;
    }

    public static final Parcelable.Creator<ListParamItem> CREATOR = new Parcelable.Creator<ListParamItem>()
    {
        @Override
        public ListParamItem createFromParcel(Parcel parcel)
        {
            return new ListParamItem(parcel);
        }

        @Override
        public ListParamItem[] newArray(int size)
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
        parcel.writeList(entries);
        parcel.writeString(name);
        parcel.writeString(id);
        parcel.writeBooleanArray(new boolean[]{ repeat });
    }

    @Override
    public String toString()
    {
        return "Name: "+name;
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

        ListParamItem item = (ListParamItem) obj;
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
     * Returns the entry name text
     * @return String
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the entry name text
     * @param name String -> Cannot be null
     */
    public void setName(@NonNull String name)
    {
        this.name = name;
    }

    /**
     * Returns true if this item is set to repeat
     * @return boolean
     */
    public boolean isRepeat()
    {
        return repeat;
    }

    /**
     * Use to set this item to repeat
     * @param repeat boolean
     */
    public void setRepeat(boolean repeat)
    {
        this.repeat = repeat;
    }

    /**
     * Returns an array list of all the individual items that map into this category
     * @return ArrayList<ListEntryItem>
     */
    public ArrayList<ListEntryItem> getEntries()
    {
        // This returns the live list, so changes made by the caller affect this item.
        return entries;
    }

    /**
     * Sets the array list of all the individual items that map into this category
     * @param entries ArrayList<ListEntryItem> -> Cannot be null
     */
    public void setEntries(@NonNull ArrayList<ListEntryItem> entries)
    {
        this.entries = entries;
    }
}
