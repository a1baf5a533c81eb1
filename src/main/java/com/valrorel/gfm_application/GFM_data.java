/*
 * Wraps a raw byte array so it can be passed in an Android Parcel. writeToParcel writes the array
 * as the only field, and CREATOR rebuilds an instance through the protected Parcel constructor,
 * which reads it back in that same order.
 */
package com.valrorel.gfm_application;

import android.os.Parcel;
import android.os.Parcelable;

public class GFM_data implements Parcelable {
    byte[] value;

    public GFM_data(byte[] value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeByteArray(this.value);
    }

    /**
     * Refills an existing instance from a parcel by replacing its array.
     */
    public void readFromParcel(Parcel source) {
        this.value = source.createByteArray();

    }

    public static final Creator<GFM_data> CREATOR = new Creator<GFM_data>() {
        @Override
        public GFM_data createFromParcel(Parcel in) {
            return new GFM_data(in);
        }

        @Override
        public GFM_data[] newArray(int size) {
            return new GFM_data[size];
        }
    };

    protected GFM_data(Parcel in) {
        value = in.createByteArray();
    }
}
