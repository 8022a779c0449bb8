/*
 * Common fields of an event sent to the server: a numeric event id, timestamp text and a guid.
 * Each new instance gets a random UUID as its guid, which the request builder uses as the queued
 * request id.
 */
package com.norvolin.delivery.models;

import java.util.UUID;

public class EventData {
    private int    eventId;
    private String timestamp;
    private String guid;

    public int getEventId() {
        return eventId;
    }

    public String getGuid() {
        return guid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public EventData() {
        guid = UUID.randomUUID().toString();
    }
}
