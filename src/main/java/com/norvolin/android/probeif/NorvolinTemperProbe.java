/*
 * Holds one temperature probe reading as a Parcelable. writeToParcel and createFromParcel move the
 * same nine fields in the same order.
 */
package com.norvolin.android.probeif;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A temperature probe's state as BluetoothProbeConnection reads it.
 */
public class NorvolinTemperProbe implements Parcelable {
    public String name;
    public String date;
    public double temperature1;
    public double temperature2;
    public double auxTemperature;
    public int auxValue;
    public int flags;
    public int sensorState1;
    public int sensorState2;

    public static final Creator<NorvolinTemperProbe> CREATOR = new Creator<NorvolinTemperProbe>() {
        @Override
        public NorvolinTemperProbe createFromParcel(Parcel in) {
            // The read order mirrors writeToParcel: two strings, three doubles, then four ints.
            // The two methods must change together, or later fields are read from the wrong bytes.
            NorvolinTemperProbe probe = new NorvolinTemperProbe();
            probe.name = in.readString();
            probe.date = in.readString();
            probe.temperature1 = in.readDouble();
            probe.temperature2 = in.readDouble();
            probe.auxTemperature = in.readDouble();
            probe.auxValue = in.readInt();
            probe.flags = in.readInt();
            probe.sensorState1 = in.readInt();
            probe.sensorState2 = in.readInt();
            return probe;
        }

        @Override
        public NorvolinTemperProbe[] newArray(int size) {
            return new NorvolinTemperProbe[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(date);
        dest.writeDouble(temperature1);
        dest.writeDouble(temperature2);
        dest.writeDouble(auxTemperature);
        dest.writeInt(auxValue);
        // this.flags is the probe's field. The bare name here would be the method's flags
        // parameter, and the parcel flags would be written in its place.
        dest.writeInt(this.flags);
        dest.writeInt(sensorState1);
        dest.writeInt(sensorState2);
    }
}
