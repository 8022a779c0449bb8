/*
 * A delivery destination that can travel in an Intent as a Parcelable, carrying its id, address
 * and code. It displays as its address with the code in brackets.
 */
package com.norvolin.delivery.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvolin.android.core.models.BaseModel;

/**
 * A place to deliver to, found by its address or its code.
 */
public class Destination extends BaseModel implements Parcelable {

    public static final Creator<Destination> CREATOR = new Creator<Destination>() {
        public Destination createFromParcel(Parcel parcel) {
            Destination destination = new Destination();
            destination.setId(parcel.readInt());
            destination.address = parcel.readString();
            destination.code = parcel.readString();
            return destination;
        }

        public Destination[] newArray(int size) {
            return new Destination[size];
        }
    };

    private String address;
    private String code;

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // For example, address "Main St 5" and code "A12" give "Main St 5 (A12)". A null field
        // shows as the text "null".
        return String.format("%s (%s)", address, code);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is written first because CREATOR reads it first, and address and code follow in
        // that order.
        dest.writeInt(getId());
        dest.writeString(address);
        dest.writeString(code);
    }
}
