/*
 * Holds four strings (author, name, link, license link) for one library and carries them through a
 * Parcel. ThirdPartyParser builds instances from XML attributes and fills them in with the
 * setters. writeToParcel and readFromParcel must use the same field order.
 */
package com.solsavia.aboutlib;

import android.os.Parcel;
import android.os.Parcelable;

public class ThirdPartyLibrary implements Parcelable
{
	private static final String TAG = ThirdPartyLibrary.class.getSimpleName();
	
	private String mAuthor;
	private String mName;
	private String mLink;
	private String mLicenseLink;
	
	/**
	 * Fields start as empty strings. A setter given null, such as a missing XML attribute,
	 * replaces that with null.
	 */
	public ThirdPartyLibrary() {
		mAuthor = "";
		mName = "";
		mLink = "";
		mLicenseLink = "";
	}
	
	public ThirdPartyLibrary(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public String getLicenseLink() {
		return mLicenseLink;
	}
	
	public String getLink() {
		return mLink;
	}
	
	public String getName() {
		return mName;
	}
	
	/**
	 * The read order must match writeToParcel exactly (author, name, link, license link). Parcel
	 * strings carry no keys, so any mismatch would silently swap fields.
	 */
	public void readFromParcel(Parcel in) {
		mAuthor = in.readString();
		mName = in.readString();
		mLink = in.readString();
		mLicenseLink = in.readString();
	}
	
	public void setAuthor(String author) {
		mAuthor = author; 
	}
	
	public void setLicenseLink(String licenseLink) {
		mLicenseLink = licenseLink;
	}
	
	public void setLink(String link) {
		mLink = link;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAuthor);
		dest.writeString(mName);
		dest.writeString(mLink);
		dest.writeString(mLicenseLink);
	}
	
	
	/**
	 * Android uses CREATOR to rebuild instances and arrays from a Parcel. createFromParcel
	 * delegates to the Parcel constructor, which reads the fields in the same order.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{ 
		public ThirdPartyLibrary createFromParcel(Parcel in) {
			return new ThirdPartyLibrary(in); 
		}
		
		public ThirdPartyLibrary[] newArray(int size) {
			return new ThirdPartyLibrary[size]; 
		}
	};
}
