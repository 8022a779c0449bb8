/*
 * Event payload with a comment text and an optional user, inheriting event id, timestamp and a
 * random guid from EventData.
 */
package com.norvolin.delivery.models;

public class EventComment extends EventData {

    private MobileUser user;
    private String     comment;

    public EventComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public MobileUser getUser() {
        return user;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setUser(MobileUser user) {
        this.user = user;
    }
}
