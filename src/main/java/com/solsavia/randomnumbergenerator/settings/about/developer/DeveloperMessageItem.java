/*
 * Holds one developer message, six strings plus an optional Bundle, and carries it between
 * components as a Parcelable, as DeveloperMessageDialog does through its arguments. Two items are
 * equal when their ids are equal, and hashCode is derived from the same id.
 */
package com.solsavia.randomnumbergenerator.settings.about.developer;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DeveloperMessageItem implements Parcelable {
    public static final String TAG = DeveloperMessageItem.class.getSimpleName();

    /**
     * The payload value that makes the dialog's confirm button open the store page.
     */
    public static final String PAYLOAD_UPDATE = "message_update";

    private Bundle extras;
    private String title;
    private String subTitle;
    private String id;
    private String message;
    private String payload;
    private String type;

    public DeveloperMessageItem(String title,
                                String subTitle,
                                String message,
                                String id,
                                String payload,
                                String type,
                                Bundle extras) {
        this.title = title;
        this.id = id;
        this.subTitle = subTitle;
        this.message = message;
        this.payload = payload;
        this.type = type;
        this.extras = extras;
    }

    /**
     * Every string starts empty rather than null, and extras stays null.
     */
    public DeveloperMessageItem() {
        this.title = "";
        this.id = "";
        this.subTitle = "";
        this.message = "";
        this.payload = "";
        this.type = "";
        this.extras = null;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: title, id, subTitle,
     * message, payload, type, extras. Changing one order without the other mixes up the fields.
     */
    public DeveloperMessageItem(Parcel parcel) {
        title = parcel.readString();
        id = parcel.readString();
        subTitle = parcel.readString();
        message = parcel.readString();
        payload = parcel.readString();
        type = parcel.readString();
        extras = parcel.readBundle(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(id);
        dest.writeString(subTitle);
        dest.writeString(message);
        dest.writeString(payload);
        dest.writeString(type);
        dest.writeBundle(extras);
    }

    /**
     * Required by Parcelable. Android uses it to rebuild items, for example when the dialog calls
     * getParcelable.
     */
    public static final Parcelable.Creator<DeveloperMessageItem> CREATOR
            = new Parcelable.Creator<DeveloperMessageItem>() {

        public DeveloperMessageItem createFromParcel(Parcel in) {
            return new DeveloperMessageItem(in);
        }

        public DeveloperMessageItem[] newArray(int size) {
            return new DeveloperMessageItem[size];
        }

    };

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
        DeveloperMessageItem other = (DeveloperMessageItem) obj;
        // Identity is the id alone, so two items with the same id and different titles are equal.
        return id.equals(other.id);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which keeps the hash consistent with equality by id.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Returns the title only, which is empty for an item made with the default constructor.
        return title;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
