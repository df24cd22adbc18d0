/*
 * Holds one translator's name, language and link, and can be written to a Parcel, which lets
 * AboutThirdPartyFragment keep its translator list in saved instance state.
 */
package com.solsavia.aboutlib;

import android.os.Parcel;
import android.os.Parcelable;

public class AppTranslator implements Parcelable {
    
    private static final String TAG = AppTranslator.class.getSimpleName();

    /**
     * Fields start as empty strings, so a translator built with the no-arg constructor has an
     * empty link, which the about screen treats as having no link.
     */
    private String mName = "";
    private String mLanguage = "";
    private String mLink = "";
    
    public AppTranslator(){
        
    }
    
    public AppTranslator(Parcel in){
        readFromParcel(in);
    }
    
    public AppTranslator(String name, String lang, String link){
        mName = name;
        mLanguage = lang;
        mLink = link;
    }
    
    public int describeContents() {
        return 0;
    }

    public String getLanguage() {
        return mLanguage;
    }
    
    public String getLink() {
        return mLink;
    }

    public String getName() {
        return mName;
    }
    
    /**
     * Reads in the same order that writeToParcel writes: name, language, link. Changing one order
     * without the other swaps the fields on restore.
     */
    public void readFromParcel(Parcel in) {
        mName = in.readString();
        mLanguage = in.readString();
        mLink = in.readString();
    }

    public void setLanguage(String mLanguage) {
        this.mLanguage = mLanguage;
    }
    
    public void setLink(String mLink) {
        this.mLink = mLink;
    }
    
    public void setName(String mName) {
        this.mName = mName;
    }
    
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mLanguage);
        dest.writeString(mLink);
    }

    /**
     * Required by Parcelable; used to rebuild each entry when a list is read back from a Bundle.
     */
    public static final Parcelable.Creator<AppTranslator> CREATOR = new Parcelable.Creator<AppTranslator>() {
        public AppTranslator createFromParcel(Parcel in) {
            return new AppTranslator(in);
        }

        public AppTranslator[] newArray(int size) {
            return new AppTranslator[size];
        }
    };
}
