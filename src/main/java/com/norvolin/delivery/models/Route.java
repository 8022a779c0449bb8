/*
 * A named route that sorts by name and is equal to another route only when both id and name match.
 * It travels in a Parcel as its id followed by its name. toString gives the name, so a list can
 * show the route directly.
 */
package com.norvolin.delivery.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvolin.android.core.models.BaseModel;

import java.util.Objects;

/**
 * A route as the server lists it. Routes sort by name.
 */
public class Route extends BaseModel implements Comparable<Route>, Parcelable {

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        public Route createFromParcel(Parcel parcel) {
            return new Route(parcel.readInt(), parcel.readString());
        }

        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    private String name;

    public Route() {}

    public Route(int id, String name) {
        setId(id);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(Route other) {
        // Case is ignored, so "north" and "North" compare as 0. String.valueOf turns a null name
        // into the text "null", which then sorts among names beginning with N.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Route)) {
            return false;
        }
        Route that = (Route) o;
        // Both id and name must match for two routes to be equal. hashCode uses the same two
        // fields, so routes that are equal also hash alike.
        return Objects.equals(getId(), that.getId()) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getId());
        dest.writeString(name);
    }
}
