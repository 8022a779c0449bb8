/*
 * Holds the state that every device shares: its address, type, connection state, readiness, signal
 * strength and sensor list. It turns changes of that state into intents built by
 * ThermaBroadcasts.deviceEvent and sent with the application context. Subclasses supply
 * createSensor, and updateSensors rebuilds the sensor list from getActiveSensors.
 * setConnectionState and setReady send only on a real change. The report and update methods send
 * on every call, and broadcastMessage is gated by the notificationsOn flag.
 */
package app.ble.gatt;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What every kind of device shares: its identity, connection state and sensors, and the
 * broadcasts through which its events reach the registered DeviceCallbacks.
 */
abstract class BaseDevice implements ThermalDevice, DeviceMarker, DeviceRegistry.DisconnectReason {
    private final Context context;
    private final String address;
    private final int deviceType;
    /**
     * volatile, so a state or readiness change written on one thread is seen by readers on other
     * threads without locking.
     */
    private volatile ConnectionState state;
    private volatile boolean ready;
    /**
     * Starts true, so device events reach the callbacks until setNotifications(false) is called.
     */
    private volatile boolean notificationsOn = true;
    private int rssi;
    /**
     * Copy-on-write, so a caller iterating getSensors() sees a stable snapshot while updateSensors
     * clears and refills the list.
     */
    private final List<ThermalSensor> sensors = new CopyOnWriteArrayList<>();

    BaseDevice(Context context, String address, int deviceType, ConnectionState initialState) {
        // Only the application context is kept, so later broadcasts do not depend on the lifetime
        // of the context passed in.
        this.context = context.getApplicationContext();
        this.address = address;
        this.deviceType = deviceType;
        this.state = initialState;
    }

    Context getContext() {
        return context;
    }

    String getAddress() {
        return address;
    }

    /**
     * The device's address (or cloud id): what a saved selection names.
     */
    @Override
    public String getModel() {
        return address;
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public String getDisplayName() {
        // Falls back to the address when getLabel, which defaults to getName, gives null.
        return getLabel() != null ? getLabel() : getAddress();
    }

    @Override
    public int getDeviceType() {
        return deviceType;
    }

    @Override
    public ConnectionState getState() {
        return state;
    }

    @Override
    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    boolean isReady() {
        return ready;
    }

    @Override
    public void connect() throws IllegalStateException, DeviceException {
        // Connecting goes through requestConnection, which here always throws DeviceException; a
        // subclass that can connect overrides requestConnection rather than connect.
        requestConnection();
    }

    public void requestConnection() throws IllegalStateException, DeviceException {
        throw new DeviceException("Device can't be connected");
    }

    public String getProfileName() {
        return getName();
    }

    public int getStatusCode() {
        return 0;
    }

    @Override
    public TemperatureUnit getUnit(ThermalSensor.SensorKind sensorKind) {
        // Only the TEMPERATURE kind asks readSensorValue, which a subclass can override to report
        // the device's own unit; every other kind keeps the fixed unit of its enum constant.
        return sensorKind == ThermalSensor.SensorKind.TEMPERATURE ? readSensorValue(sensorKind) : sensorKind.unit;
    }

    /**
     * The unit the device reports a kind of sensor in.
     */
    public TemperatureUnit readSensorValue(ThermalSensor.SensorKind type) {
        return type.unit;
    }

    /**
     * Readings come already scaled.
     */
    @Deprecated
    @Override
    public float scaleReading(float value) {
        return value;
    }

    public int getActiveSensors() {
        return 1;
    }

    @Override
    public ThermalSensor getSensor(int sensorId) {
        // sensorId is an index into the list built by updateSensors; an index outside 0 to size-1
        // throws IndexOutOfBoundsException.
        return sensors.get(sensorId);
    }

    List<ThermalSensor> getSensors() {
        return sensors;
    }

    protected abstract ThermalSensor createSensor(int sensorIndex);

    /**
     * Builds a sensor for each active one.
     */
    void updateSensors() {
        // Clearing first means a shrinking sensor count leaves no stale sensors; indices run from
        // 0 to getActiveSensors()-1, so three active sensors give 0, 1 and 2.
        sensors.clear();
        for (int i = 0; i < getActiveSensors(); i++) {
            sensors.add(createSensor(i));
        }
    }

    void prepareProfiles() {
        updateSensors();
    }

    int getRssi() {
        return rssi;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Whether the device's notifications reach the callbacks.
     */
    void setNotifications(boolean on) {
        notificationsOn = on;
    }

    private Intent event(String action, long timestamp) {
        return ThermaBroadcasts.deviceEvent(action, this, timestamp);
    }

    private void send(Intent intent) {
        ThermaBroadcasts.send(context, intent);
    }

    void setConnectionState(ConnectionState newState, long timestamp) {
        // An equal state sends nothing, so repeated reports of the same state give one
        // ACTION_CONNECTION_CHANGED, whose value extra is the state's ordinal.
        if (newState != state) {
            state = newState;
            send(event(ThermaBroadcasts.ACTION_CONNECTION_CHANGED, timestamp)
                    .putExtra(ThermaBroadcasts.EXTRA_VALUE, newState.ordinal()));
        }
    }

    void updateState(ConnectionState newState, long timestamp) {
        setConnectionState(newState, timestamp);
    }

    void setReady(boolean ready) {
        // Computed before the field is overwritten, so only a false-to-true change broadcasts
        // ACTION_READY; repeated setReady(true) sends once and setReady(false) never sends.
        boolean becameReady = ready && !this.ready;
        this.ready = ready;
        if (becameReady) {
            send(event(ThermaBroadcasts.ACTION_READY, System.currentTimeMillis()));
        }
    }

    void reportDisconnect(String message, DisconnectCause cause) {
        // The cause travels as its ordinal, so it must not be null.
        send(event(ThermaBroadcasts.ACTION_UNEXPECTED_DISCONNECTION, System.currentTimeMillis())
                .putExtra(ThermaBroadcasts.EXTRA_MESSAGE, message)
                .putExtra(ThermaBroadcasts.EXTRA_CAUSE, cause.ordinal()));
    }

    void reportStatus(String message, long timestamp) {
        send(event(ThermaBroadcasts.ACTION_DEVICE_MESSAGE, timestamp).putExtra(ThermaBroadcasts.EXTRA_MESSAGE, message));
    }

    void notifyRefreshComplete(boolean success) {
        send(event(ThermaBroadcasts.ACTION_REFRESH_COMPLETE, System.currentTimeMillis())
                .putExtra(ThermaBroadcasts.EXTRA_VALUE, success));
    }

    void broadcastMessage(int notificationType, byte[] data, long timestamp) {
        // While notifications are off, the event is dropped, not held back for later.
        if (notificationsOn) {
            send(event(ThermaBroadcasts.ACTION_NOTIFICATION, timestamp)
                    .putExtra(ThermaBroadcasts.EXTRA_VALUE, notificationType)
                    .putExtra(ThermaBroadcasts.EXTRA_DATA, data));
        }
    }

    /**
     * An event that the device sent.
     */
    void notifyValue(int notificationType, byte[] data, long timestamp) {
        broadcastMessage(notificationType, data, timestamp);
    }

    /**
     * New readings arrived at the given time.
     */
    protected void onDataTimestamp(long timestamp) {
        send(event(ThermaBroadcasts.ACTION_DEVICE_UPDATED, timestamp));
    }

    void setLastUpdate(long timestamp) {
        // Goes through the onDataTimestamp hook, so an override of that hook sees every update.
        onDataTimestamp(timestamp);
    }

    void updateBatteryLevel(int level, long timestamp) {
        send(event(ThermaBroadcasts.ACTION_BATTERY, timestamp).putExtra(ThermaBroadcasts.EXTRA_VALUE, level));
    }

    void updateRssi(int rssi, long timestamp) {
        send(event(ThermaBroadcasts.ACTION_RSSI, timestamp).putExtra(ThermaBroadcasts.EXTRA_VALUE, rssi));
    }
}
