package com.solsavia.randomnumbergenerator.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs an int with a string reference. Ordering looks only at num, so two Numbers with equal num
 * compare as 0 whatever their ref.
 */
public class Number implements Parcelable,
		Comparable<Number> {
	// Logging
	private final String TAG = Number.class.getSimpleName();
	/**
	 * the number for the number
	 */
	public int num = -1;
	/**
	 * the reference for the number
	 */
	public String ref = "";

	/**
	 * default constructor
	 */
	public Number() {

	}

	/**
	 * constructor
	 * 
	 * @param nnum
	 *            the number to be set
	 * @param reff
	 *            the reference to be set
	 */
	public Number(int nnum, String reff) {
		ref = reff;
		this.num = nnum;
	}

	/**
	 * constructor
	 * 
	 * @param in
	 *            counterpart for write to parcel
	 */
	public Number(Parcel in) {
		// Reads must follow the order writeToParcel writes: the int first, then the string.
		num = in.readInt();
		ref = in.readString();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(num);
		dest.writeString(ref);
	}

	/**
	 * a creater
	 */
	public static final Parcelable.Creator<Number> CREATOR = new Parcelable.Creator<Number>() {
		public Number createFromParcel(Parcel in) {
			return new Number(in);
		}

		public Number[] newArray(int size) {
			throw new UnsupportedOperationException();
		}
	};

	@Override
	public int compareTo(Number another) {
		// Integer.compareTo avoids the overflow that subtraction would give, for example -2 minus
		// Integer.MAX_VALUE.
		return new Integer(this.num).compareTo(new Integer(another.num));
	}


}
