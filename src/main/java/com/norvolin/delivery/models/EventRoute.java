/*
 * Route that is part of a delivery event, adding the event id, the source route's id and a
 * delivered flag to Route. equals and hashCode include all three, and it is written to and read
 * from a Parcel in a fixed field order.
 */
package com.norvolin.delivery.models;

import android.os.Parcel;
import android.os.Parcelable;

public class EventRoute extends Route implements Parcelable {

    public final static Creator<EventRoute> CREATOR = new Creator<EventRoute>() {

        public EventRoute createFromParcel(Parcel parcel) {
            return new EventRoute(parcel);
        }

        @Override
        public EventRoute[] newArray(int size) {
            return new EventRoute[size];
        }
    };

    private boolean delivered;
    private int     eventId;
    private int     routeId;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventRoute)) {
            return false;
        }
        // Route fields are compared first through Route.equals, then the three fields added here.
        if (!super.equals(o)) {
            return false;
        }

        EventRoute that = (EventRoute) o;

        if (getEventId() != that.getEventId()) {
            return false;
        }
        if (getRouteId() != that.getRouteId()) {
            return false;
        }
        // The delivered flag is part of equality, so changing it changes equals and hashCode; an
        // instance must not be changed while it sits in a hash-based collection.
        return isDelivered() == that.isDelivered();

    }

    public int getEventId() {
        return eventId;
    }

    public int getRouteId() {
        return routeId;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, so equal routes give equal hash codes.
        int result = super.hashCode();
        result = 31 * result + getEventId();
        result = 31 * result + getRouteId();
        result = 31 * result + (isDelivered() ? 1 : 0);
        return result;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean notDelivered() {
        return !delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes Route's id and name first, then this class's fields; the Parcel constructor reads
        // them in this order.
        dest.writeInt(this.getId());
        dest.writeString(this.getName());
        dest.writeInt(this.eventId);
        dest.writeInt(this.routeId);
        dest.writeByte((byte) (this.delivered ? 1 : 0));
    }

    public EventRoute() {}

    /**
     * id becomes this event route's own id, while routeId keeps the source Route's id. eventId is
     * the source's when it is an event route, and unset (0) for a plain Route.
     */
    public EventRoute(int id, Route route, boolean delivered) {
        super(id, route.getName());
        this.routeId = route.getId();
        this.delivered = delivered;
        this.eventId = route instanceof EventRoute ? ((EventRoute) route).getEventId() : 0;
    }

    // CREATORs constructor
    private EventRoute(Parcel parcel) {
        this.setId(parcel.readInt());
        this.setName(parcel.readString());
        this.eventId = parcel.readInt();
        this.routeId = parcel.readInt();
        // A zero byte reads as false and any other value as true, matching the 1/0 written.
        this.delivered = parcel.readByte() != 0;
    }
}
