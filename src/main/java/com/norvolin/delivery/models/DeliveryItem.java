/*
 * Wraps a DeliveryData with its Destination and EventRoute for display. The constructors parse the
 * stored UTC timestamp text into a Date, keeping the raw text when it does not parse.
 * getLocalizesSpannableString first loads the localized status labels and colors, then returns the
 * status label, bold and colored, followed by destination, time and route. Only the three wrapped
 * objects travel through a Parcel; the parsed time is rebuilt on read.
 */
package com.norvolin.delivery.models;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.norvolin.delivery.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DeliveryItem implements Parcelable {

    public static final Creator<DeliveryItem> CREATOR = new Creator<DeliveryItem>() {
        public DeliveryItem createFromParcel(Parcel source) {
            return new DeliveryItem(source);
        }

        public DeliveryItem[] newArray(int size) {
            return new DeliveryItem[size];
        }
    };

    private DeliveryData data;
    private Date         timestamp;
    private Destination  destination;
    private EventRoute   route;
    // Items made without formats, or read from a Parcel, show the locale's short date and time.
    private DateFormat   dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private DateFormat   timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Set only when the stored timestamp fails to parse; otherwise it stays null.
     */
    private String       timestampString;
    /**
     * These four are filled by localize, so they are only valid after getLocalizesSpannableString
     * has run.
     */
    private String       delivered;
    private String       notDelivered;
    private int          colorOk;
    private int          colorNotOk;

    /**
     * Any status other than DELIVERED gets the not-ok color.
     */
    private int getStatusColor() {
        return data.getStatus() == DeliveryData.DELIVERED ? colorOk : colorNotOk;
    }

    private String getStatusString() {
        return data.getStatus() == DeliveryData.DELIVERED ? delivered : notDelivered;
    }

    private void initializeTimestamps() {
        // Parses text in the same UTC pattern the handler uses to stamp times; on failure
        // timestamp stays null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            timestamp = simpleDateFormat.parse(data.getTimestamp());
        }
        catch (ParseException e) {
            timestampString = data.getTimestamp();
        }
    }

    private void localize(Context context) {
        // A colon is appended so the label reads as a prefix before the item text.
        delivered = String.format("%s:", context.getString(R.string.delivery_delivered));
        notDelivered = String.format("%s:", context.getString(R.string.delivery_not_delivered));
        // From API level M the Context color getter is used; older versions use the Resources
        // getter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            colorOk = context.getColor(R.color.ok);
            colorNotOk = context.getColor(R.color.not_ok);
        }
        else {
            colorOk = context.getResources().getColor(R.color.ok);
            colorNotOk = context.getResources().getColor(R.color.not_ok);
        }
    }

    public String getComment() {
        return data.getComment();
    }

    public DeliveryData getDataItem() {
        return data;
    }

    public String getDestinationString() {
        return destination.toString();
    }

    public Spannable getLocalizesSpannableString(Context context) {
        localize(context);
        // Text is the label plus toString; toString opens with a newline, so details start on the
        // next line.
        SpannableString spannableString = new SpannableString(
                String.format("%s%s", getStatusString(), this.toString()));
        // Both spans cover only the label: a 10-character label styles characters 0 to 9.
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0,
                getStatusString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getStatusColor()), 0,
                getStatusString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public String getRouteName() {
        return route.getName();
    }

    public int getStatus() {
        return data.getStatus();
    }

    /**
     * Any exception while formatting falls back to timestampString: the raw text of a stored
     * timestamp that did not parse.
     */
    public String getTimestamp() {
        try {
            // The time is printed first, then the date, separated by a space.
            String dateString = dateFormat.format(new DateTime(timestamp, DateTimeZone.UTC).toDate());
            return String.format("%s %s",
                    timeFormat.format(new DateTime(timestamp, DateTimeZone.UTC).toDate()),
                    dateString);
        } catch (Exception e) {
            return timestampString;
        }
    }

    public boolean hasComment() {
        return data.getComment() != null;
    }

    public boolean isDelivered() {
        return data.isDelivered();
    }

    public void setComment(String comment) {
        this.data.setComment(comment);
    }

    public void setDataItem(DeliveryData data) {
        this.data = data;
    }

    public void setStatus(int status) {
        this.data.setStatus(status);
    }

    @Override
    public String toString() {
        // Three lines after a leading newline: destination, formatted timestamp, route.
        return String.format("\n%s\n%s\n%s", destination, getTimestamp(), route);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these three objects are parcelled; the formats, labels and colors return to their
        // defaults after a read.
        dest.writeParcelable(data, 0);
        dest.writeParcelable(destination, 0);
        dest.writeParcelable(route, 0);
    }

    public DeliveryItem(DeliveryData data, Destination destination, EventRoute route) {
        this.data = data;
        this.destination = destination;
        this.route = route;
        initializeTimestamps();
    }

    public DeliveryItem(DeliveryData data, Destination destination, EventRoute route, DateFormat dateFormat, DateFormat timeFormat) {
        // Timestamps are parsed before the custom formats are set, which parsing does not use.
        this(data, destination, route);
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    // CREATORs constructor
    private DeliveryItem(Parcel parcel) {
        // Read in the same order writeToParcel writes them.
        this.data = parcel.readParcelable(DeliveryData.class.getClassLoader());
        this.destination = parcel.readParcelable(Destination.class.getClassLoader());
        this.route = parcel.readParcelable(EventRoute.class.getClassLoader());
        initializeTimestamps();
    }
}
