/*
 * Carries a string key and value through Android parcels, written and read in that order.
 */
package com.beltarex.gsmlib.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelablePair implements Parcelable
{
    public String key = "";
	public String value = "";
	/**
	 * Must read the fields in the order writeToParcel writes them: key, then value.
	 */
	private ParcelablePair(Parcel in)
	{
		key = in.readString();
		value = in.readString();
	}

	public ParcelablePair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
	
	/**
	 * 0 means the pair carries no file descriptors.
	 */
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(key);
		out.writeString(value);
	}

	public static final Parcelable.Creator<ParcelablePair> CREATOR
			= new Parcelable.Creator<ParcelablePair>()
	{
		// Both creator methods delegate to helpers that build a pair from the parcel or an empty
		// array of the requested size.
		public ParcelablePair createFromParcel(Parcel source)
		{
			return create(source);
		}

		public ParcelablePair[] newArray(int count)
		{
			return createArray(count);
		}

		public ParcelablePair create(Parcel in)
		{
			return new ParcelablePair(in);
		}

		public ParcelablePair[] createArray(int size)
		{
			return new ParcelablePair[size];
		}
	};
}
