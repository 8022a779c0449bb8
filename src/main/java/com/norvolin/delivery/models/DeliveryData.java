/*
 * Delivery event model that adds a local id, a backend id, delivery status, destination, event
 * route, comment, user and device id to the EventData fields. It can be written to a Parcel and
 * rebuilt from one; the write and read methods must use the same field order.
 */
package com.norvolin.delivery.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DeliveryData extends EventData implements Parcelable {

    /**
     * Status values; isDelivered tests only for DELIVERED, so any other number counts as not
     * delivered.
     */
    public static final int DELIVERED = 1;

    public static final int NOT_DELIVERED = 0;

    public final static Creator<DeliveryData> CREATOR = new Creator<DeliveryData>() {

        public DeliveryData createFromParcel(Parcel parcel) {
            return new DeliveryData(parcel);
        }

        public DeliveryData[] newArray(int size) {
            return new DeliveryData[size];
        }
    };

    /**
     * Two ids: the JSON "_id" maps to the local long id, and the JSON "id" maps to the nullable
     * backend id.
     */
    @SerializedName("_id")
    private long    id;
    @SerializedName("id")
    private Integer backendId;
    private int     status;
    private int     destination;
    private int     eventRoute;
    private String  comment;
    private int     user;
    private String deviceId;

    public Integer getBackendId() {
        return backendId;
    }

    public String getComment() {
        return comment;
    }

    public int getDestination() {
        return destination;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getEventRoute() {
        return eventRoute;
    }

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getUser() {
        return user;
    }

    public boolean isDelivered() {
        return this.status == DELIVERED;
    }

    public void setBackendId(Integer backendId) {
        this.backendId = backendId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEventRoute(int eventRoute) {
        this.eventRoute = eventRoute;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUser(int user) {
        this.user = user;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor, field for field.
        dest.writeInt(getEventId());
        dest.writeString(getTimestamp());
        dest.writeString(getGuid());
        // Written as an int, so only an id within int range comes back unchanged.
        dest.writeInt((int) this.id);
        // A null backend id is written as 0 and read back as null, so a real backend id of 0 also
        // comes back as null.
        dest.writeInt(backendId != null ? backendId : 0);
        dest.writeInt(this.status);
        dest.writeInt(this.destination);
        dest.writeInt(this.eventRoute);
        dest.writeString(comment);
        dest.writeInt(user);
        dest.writeString(deviceId);
    }

    public DeliveryData() {
        super();
        // A new delivery starts as NOT_DELIVERED (0).
        this.status = 0;
    }

    // CREATORs constructor
    private DeliveryData(Parcel parcel) {
        // The implicit super() has already set a random guid; setGuid then replaces it with the
        // parcelled one.
        setEventId(parcel.readInt());
        setTimestamp(parcel.readString());
        setGuid(parcel.readString());
        this.id = parcel.readInt();
        int backendId = parcel.readInt();
        this.backendId = backendId != 0 ? backendId : null;
        this.status = parcel.readInt();
        this.destination = parcel.readInt();
        this.eventRoute = parcel.readInt();
        this.comment = parcel.readString();
        this.user = parcel.readInt();
        this.deviceId = parcel.readString();
    }
}
