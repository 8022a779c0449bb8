/*
 * Holds one contamination probe reading as a Parcelable, so it can be put in a Bundle or copied
 * through a Parcel. writeToParcel and createFromParcel move the same eight fields in the same
 * order.
 */
package com.norvolin.android.probeif;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contamination probe's state as ProbeWorker reads it: the two channels' raw sums and scaled
 * values, its status word and channel mask, number and date.
 */
public class NorvolinCSPProbe implements Parcelable {
    public String number;
    public String date;
    public double raw1;
    public double raw2;
    public double value1;
    public double value2;
    public int status;
    public int channels;

    public static final Creator<NorvolinCSPProbe> CREATOR = new Creator<NorvolinCSPProbe>() {
        @Override
        public NorvolinCSPProbe createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them: two strings, four
            // doubles, then two ints. Adding or moving a field means changing both methods
            // together, or every later value is read from the wrong bytes.
            NorvolinCSPProbe probe = new NorvolinCSPProbe();
            probe.number = in.readString();
            probe.date = in.readString();
            probe.raw1 = in.readDouble();
            probe.raw2 = in.readDouble();
            probe.value1 = in.readDouble();
            probe.value2 = in.readDouble();
            probe.status = in.readInt();
            probe.channels = in.readInt();
            return probe;
        }

        @Override
        public NorvolinCSPProbe[] newArray(int size) {
            return new NorvolinCSPProbe[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeString(date);
        dest.writeDouble(raw1);
        dest.writeDouble(raw2);
        dest.writeDouble(value1);
        dest.writeDouble(value2);
        dest.writeInt(status);
        dest.writeInt(channels);
    }
}
