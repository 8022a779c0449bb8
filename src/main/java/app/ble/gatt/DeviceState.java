package app.ble.gatt;

import java.util.Date;

/**
 * Class DeviceState.
 */
class DeviceState implements Sensor, Readable {

    /**
     * Settings and readings from the device.
     */
    private Date requestDate;
    private Date updateDate;
    private Date settingsDate;
    private long syncTime;

    private boolean ready;
    private ThermalDevice.TemperatureUnit unit;
    private int interval;
    private int reportInterval;

    private int pollCount;

    private String serialNumber;
    private String firmwareVersion;

    /**
     * The default constructor sizes this at 2. sensorCount can differ from the length until
     * resizeSensors trims it, and checkSensor bounds by the array length, not the count.
     */
    private SensorData[] sensors;
    private int sensorCount = 0;

    /**
     * Making copies.
     * @param state DeviceState
     */
    private DeviceState(DeviceState state) {
        // Deep copy: sensors, dates and strings are duplicated, so the copy shares no mutable
        // state. A null date stays null; a string field set to null throws NullPointerException.
        this.sensors = new SensorData[state.sensors.length];
        for (int i = 0; i < state.sensors.length; ++i) {
            this.sensors[i] = new SensorData(state.sensors[i]);
        }
        this.ready = state.ready;
        this.unit = state.unit;
        this.interval = state.interval;
        this.syncTime = state.syncTime;
        this.requestDate = state.requestDate == null ? null : (Date) state.requestDate.clone();
        this.reportInterval = state.reportInterval;
        this.serialNumber = new String(state.serialNumber);
        this.firmwareVersion = new String(state.firmwareVersion);
        this.pollCount = state.pollCount;
        this.updateDate = state.updateDate == null ? null : (Date) state.updateDate.clone();
        this.settingsDate = state.settingsDate == null ? null : (Date) state.settingsDate.clone();
        this.sensorCount = state.sensorCount;
    }

    /**
     * Make sure the requested sensor index is valid.
     *
     * @param sensorId the sensor index
     */
    private void checkSensor(int sensorId) {
        // An empty array, e.g. after resizeSensors with a count of 0, is reported as
        // uninitialised. Negative ids pass this check and fail on the array access instead.
        if (sensors == null || sensors.length == 0) {
            throw new IllegalStateException("Sensor access requested before sensor info has been initialised");
        } else if (sensorId >= sensors.length) {
            throw new IndexOutOfBoundsException(String.format("Sensor access requested for index %d. Max index is %d", sensorId, sensors.length-1));
        }
    }
    /**
     * Sets the sensor value.
     *
     * @param sensorId the id
     * @param value    the value
     */
    public synchronized void setSensorValue(int sensorId, float value) {
        // Setters lock this object; the getters here do not take the lock.
        checkSensor(sensorId);
        sensors[sensorId].setValue(value);
    }

    /**
     * Sets the sensor valid.
     *
     * @param sensorId the id
     * @param valid    the valid
     */
    public synchronized void setSensorValid(int sensorId, boolean valid) {
        checkSensor(sensorId);
        sensors[sensorId].setValid(valid);
    }

    /**
     * Sets the sensor alarm.
     *
     * @param sensorId the id
     * @param alarm    the alarm
     */
    public synchronized void setSensorAlarm(int sensorId, boolean alarm) {
        checkSensor(sensorId);
        sensors[sensorId].setAlarm(alarm);
    }

    /**
     * Gets the next update.
     *
     * @return the next update
     */
    public long getNextUpdate() {
        if (updateDate != null) {
            // reportInterval is in seconds: an update at 100000 ms with interval 60 gives 160000.
            // The product is computed as int, so intervals above 2147483 overflow.
            return (updateDate.getTime() + reportInterval * 1000);
        } else {
            // With no date the result is 0, which any current time exceeds, so callers treat it as
            // overdue.
            return 0;
        }
    }

    /**
     * Sets the poll count.
     *
     * @param poll_count the poll count
     */
    public synchronized void setPollCount(int poll_count) {
        this.pollCount = poll_count;
    }

    /**
     * Access a copy of the object.
     *
     * @return DeviceState (copy)
     */
    public synchronized DeviceState copy() {
        return new DeviceState(this);
    }

    /**
     * Sets the report interval.
     *
     * @param report_interval the report interval
     */
    public synchronized void setReportInterval(int report_interval) {
        this.reportInterval = report_interval;
    }

    /**
     * Sets the interval.
     *
     * @param interval the interval
     */
    public synchronized void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Gets the settings time.
     *
     * @return the settings time
     */
    public long getSettingsTime() {
        // With no date the result is 0, so any real settings time counts as newer.
        if (settingsDate != null) {
            return settingsDate.getTime();
        } else {
            return 0;
        }
    }

    /**
     * Sets the sensor name.
     *
     * @param sensorId the id
     * @param name     the name
     */
    public synchronized void setSensorName(int sensorId, String name) {
        checkSensor(sensorId);
        // A blank name gets a 1-based default, e.g. id 0 becomes "Sensor 1". A null name throws
        // NullPointerException.
        if (name.equals("")) {
            sensors[sensorId].setName("Sensor " + (sensorId + 1));
        } else {
            sensors[sensorId].setName(name);
        }
    }

    /**
     * Sets the sensor offset.
     *
     * @param sensorId the id
     * @param offset   the offset
     */
    public synchronized void setSensorOffset(int sensorId, float offset) {
        checkSensor(sensorId);
        sensors[sensorId].setOffset(offset);
    }

    /**
     * Sets the sensor scale.
     *
     * @param sensorId the id
     * @param scale    the scale
     */
    public synchronized void setSensorScale(int sensorId, float scale) {
        checkSensor(sensorId);
        sensors[sensorId].setScale(scale);
    }

    /**
     * Gets the units.
     *
     * @return the units
     */
    public ThermalDevice.TemperatureUnit getUnit() {
        return unit;
    }

    /**
     * Sets the serial number.
     *
     * @param serial_number the serial number
     */
    public synchronized void setSerialNumber(String serial_number) {
        this.serialNumber = serial_number;
    }

    /**
     * Sets the request date.
     *
     * @param date the date
     */
    public synchronized void setRequestDate(Date date) {
        requestDate = date;
    }

    /**
     * Sets the sensor time.
     *
     * @param sensorId the id
     * @param t        t
     */
    public synchronized void setSensorTime(int sensorId, long t) {
        checkSensor(sensorId);
        sensors[sensorId].setTime(t);
    }

    /**
     * Sets the settings date.
     *
     * @param date the date
     */
    public synchronized void setSettingsDate(Date date) {
        settingsDate = date;
    }

    /**
     * Gets the number of sensors.
     *
     * @return number of sensors
     */
    public int getSensorCount() {
        return sensorCount;
    }

    /**
     * Sets the number of sensors.
     *
     * @param sensorCount the sensor count
     */
    public void setSensorCount(int sensorCount) {
        this.sensorCount = sensorCount;
    }

    /**
     * Gets the last update.
     *
     * @return the last update
     */
    public long getLastUpdate() {
        if (updateDate != null) {
            return updateDate.getTime();
        } else {
            return 0;
        }
    }

    /**
     * Sets the sensor date.
     *
     * @param sensorId the id
     * @param date     the date
     */
    public synchronized void setSensorDate(int sensorId, Date date) {
        checkSensor(sensorId);
        sensors[sensorId].setDate(date);
    }

    /**
     * Gets the sensor reading.
     *
     * @param sensorId the id
     * @return the sensor reading
     */
    public SensorBase.SensorValue getSensorReading(int sensorId) {
        checkSensor(sensorId);
        return sensors[sensorId].getReading();
    }

    /**
     * Sets the sensor enabled.
     *
     * @param sensorId the id
     * @param enabled  the enabled
     */
    public synchronized void setSensorEnabled(int sensorId, boolean enabled) {
        checkSensor(sensorId);
        sensors[sensorId].setEnabled(enabled);
    }

    /**
     * Creates a DeviceState with the unit
     * {@link app.ble.gatt.ThermalDevice.TemperatureUnit#CELSIUS} and room for two sensors
     */
    DeviceState() {
        // Two sensor slots but a count of 0. The dates start at 0 ms, so getLastUpdate,
        // getSettingsTime and getNextUpdate return 0 until they are set.
        sensorCount = 0;
        sensors  = new SensorData[2];
        // Make individual objects for the sensor array
        for (int i = 0; i < 2; i++) {
            sensors[i] = new SensorData();
        }
        ready = false;
        unit = ThermalDevice.TemperatureUnit.CELSIUS;
        interval = 0;
        pollCount = 0;
        syncTime = 0;
        reportInterval = 0;
        requestDate = new Date(0);
        updateDate = new Date(0);
        settingsDate = new Date(0);
        serialNumber = "";
        firmwareVersion = "";
    }

    /**
     * Does nothing by default.
     *
     * @param sensorId the sensor index
     */
    protected void onSensorAdded(int sensorId) {

    }

    /**
     * Cuts the sensor array down to the sensor count.
     */
    void resizeSensors() {
        // Drops slots beyond sensorCount and keeps the same SensorData objects without copying
        // them. A count larger than the array throws ArrayIndexOutOfBoundsException.
        SensorData[] newArray = new SensorData[getSensorCount()];
        for (int i = 0; i < getSensorCount(); ++i) {
            newArray[i] = sensors[i];
        }
        sensors = newArray;
    }

    @Override
    public synchronized void setSensorParam(int sensorId, ThermalSensor.SensorParam param) {
        checkSensor(sensorId);
        sensors[sensorId].setParam(param);
    }

    public synchronized void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public synchronized void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public synchronized void setUnit(ThermalDevice.TemperatureUnit unit) {
        this.unit = unit;
    }

    public synchronized void setSensorReading(int sensorId, SensorBase.SensorValue reading) {
        checkSensor(sensorId);
        sensors[sensorId].setReading(reading);
    }

    public synchronized void setSyncTime(long time) {
        this.syncTime = time;
    }
}
