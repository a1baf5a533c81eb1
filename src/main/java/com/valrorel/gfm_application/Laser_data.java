/*
 * Carries one raw laser frame as a byte array inside an Intent extra; the laser service's receiver
 * reads it back under the key Laser_data.
 */
package com.valrorel.gfm_application;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class Laser_data implements Parcelable
{
    byte[] value;

    public Laser_data(byte[] value)
    {
        this.value = value;
    }

    public static final Creator<Laser_data> CREATOR = new Creator<Laser_data>() {
        @Override
        public Laser_data createFromParcel(Parcel in) {
            return new Laser_data(in);
        }

        @Override
        public Laser_data[] newArray(int size) {
            return new Laser_data[size];
        }
    };

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {

        // Only the array is written, so the Parcel constructor and readFromParcel both rebuild the
        // object from that one array; any new field must be written and read in the same order.
        dest.writeByteArray(value);
    }

    public void readFromParcel(Parcel source) {
        this.value = source.createByteArray();
    }
    protected Laser_data(Parcel in) {

        value = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
