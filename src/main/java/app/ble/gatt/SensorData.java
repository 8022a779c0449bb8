/*
 * Holds one sensor's report as mutable fields that are set one by one, and offers a copy
 * constructor that takes a snapshot of them. Of these values, only the reading has a getter here.
 * The name starts empty, the scale starts at 1 and the offset at 0.
 */
package app.ble.gatt;

import java.util.Date;

/**
 * What a device reports of one sensor: its settings and its latest reading.
 */
class SensorData {
    private float value;
    private boolean valid;
    private boolean alarm;
    private boolean enabled;
    private String name = "";
    private float offset;
    private float scale = 1f;
    private long time;
    private Date date;
    private ThermalSensor.SensorParam param;
    private SensorBase.SensorValue reading;

    SensorData() {
    }

    /**
     * Copies field by field. The Date is cloned because Date is mutable, so changing the copy's
     * date in place leaves the original alone. The enum parameter and the SensorValue are shared,
     * since the SensorValue's fields are final.
     */
    SensorData(SensorData other) {
        value = other.value;
        valid = other.valid;
        alarm = other.alarm;
        enabled = other.enabled;
        name = other.name;
        offset = other.offset;
        scale = other.scale;
        time = other.time;
        date = other.date == null ? null : (Date) other.date.clone();
        param = other.param;
        reading = other.reading;
    }

    void setValue(float value) {
        this.value = value;
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setName(String name) {
        this.name = name;
    }

    void setOffset(float offset) {
        this.offset = offset;
    }

    void setScale(float scale) {
        this.scale = scale;
    }

    void setTime(long time) {
        this.time = time;
    }

    /**
     * Keeps the given Date object itself, not a copy, so later changes made through the caller's
     * reference show up here.
     */
    void setDate(Date date) {
        this.date = date;
    }

    void setParam(ThermalSensor.SensorParam param) {
        this.param = param;
    }

    void setReading(SensorBase.SensorValue reading) {
        this.reading = reading;
    }

    SensorBase.SensorValue getReading() {
        return reading;
    }
}
