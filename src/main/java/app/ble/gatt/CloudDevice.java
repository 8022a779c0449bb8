package app.ble.gatt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Entity representing a cloud device, identified by a device id
 */
class CloudDevice extends BaseDevice {

    private static String TAG = "CloudDevice";

    /**
     * Grace period in ms added to the expected next report before an error disconnects the device;
     * see reportError.
     */
    static long pollPeriod = 1000;
    private static final DateFormat sTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    private CloudApi cloudApi;

    private BroadcastReceiver networkReceiver;
    /**
     * Milliseconds between poll cycles. setState switches it between 2000 in state 2 and
     * normalPollDelay otherwise. A value of 0 or less stops the loop in scheduleFetch.
     */
    private int pollDelay = 10000;
    private int normalPollDelay = 10000;

    private String deviceId = "";
    private String label;
    private boolean commandSent = false;

    private long lastRequestTime = 0;

    private DeviceState pendingState;
    private DeviceState currentState;
    /**
     * Polling state: 0 NORMAL, 1 WAIT_FOR_INSTRUMENT, 2 WAIT_FOR_NO_FURTHER_UPDATES, as named by
     * stateName.
     */
    private int state = 0;
    private long lastUpdateTime = 0;
    private boolean refreshPending = false;
    private CloudAdapter cloudAdapter;
    private boolean autoReconnect;

    /**
     * Last seen cloud timestamps in ms. A fetched value counts as new only when strictly greater.
     * Both are reset to 0 on connect and disconnect, so any positive timestamp on the next poll is
     * new.
     */
    private long remoteSettingsTime = 0;
    private long broadcastTime = 0;
    private int activeSensors = 0;

    /**
     * Runs on the adapter's worker thread. isActive is checked again after the work because
     * pollState may have disconnected the device; the loop then ends instead of rescheduling.
     */
    Runnable fetchTask = new Runnable() {
        @Override
        public void run() {
            Log.log(String.format("%s mFetchTask run()", deviceId));
            if(isActive()) {
                pollState();
                fetchPackets();
            }

            if(isActive()) {
                scheduleFetch();
            }
        }

    };

    /**
     * convenience method to run fetch immediately. (In reality, this goes straight onto a message
     * queue)
     */
    private void runFetchNow() {
        Log.log(String.format("%s runFetchNow()", deviceId));
        cloudAdapter
                .getWorkerHandler()
                .post(fetchTask); // post onto device handler thread
    }

    /**
     * Poll for status from cloud and register for any more updates
     */
    private void pollState() {

        Log.log(String.format("%s: POLLING, STATE=%s", getName(), stateName(state)));
        try {
            // These locals shadow the fields of the same names; the this. prefixes below read the
            // previously stored values.
            DeviceState state = cloudApi.fetchState(this);

            if (state != null) {
                long broadcastTime = state.getLastUpdate();
                long remoteSettingsTime = state.getSettingsTime();

                boolean isNewBroadcast = false;
                boolean isNewSettings = false;

                if (this.broadcastTime < broadcastTime) {
                    isNewBroadcast = true;
                }

                if (this.remoteSettingsTime < remoteSettingsTime) {
                    isNewSettings = true;
                }

                // The fields are updated before applyState so that setLastUpdate sees the new
                // timestamps.
                this.broadcastTime = broadcastTime;
                this.remoteSettingsTime = remoteSettingsTime;

                if (isNewBroadcast || isNewSettings) {
                    applyState(state);
                    logSettings(broadcastTime, isNewBroadcast, remoteSettingsTime, isNewSettings);
                }

                // Leaves WAIT_FOR_INSTRUMENT once a broadcast newer than the last request arrives,
                // and starts the quiet-period timer.
                if (this.state == 1) /* WAIT_FOR_INSTRUMENT */ {
                    if (lastRequestTime < broadcastTime) {
                        setState(2, "Broadcast timestamp updated");
                        lastUpdateTime = System.currentTimeMillis();
                    }

                } else if (this.state == 2) /* WAIT_FOR_NO_FURTHER_UPDATES */ {
                    // New settings restart the quiet-period timer. A new broadcast, or more than
                    // 15000 ms without one, returns to NORMAL and pushes an update to the
                    // listener.
                    if (isNewSettings) {
                        lastUpdateTime = System.currentTimeMillis();

                    } else if (isNewBroadcast) {
                        scheduleUpdate();
                        setState(0, "Further broadcast from unit");

                    } else if (System.currentTimeMillis() - lastUpdateTime > 15000) {
                        scheduleUpdate();
                        setState(0, String.format("%.2f seconds without an update", (System.currentTimeMillis() - lastUpdateTime) / 1000.0f));
                    }

                } else if (this.state == 0) /* NORMAL */ {
                    // In NORMAL the listener is notified on new settings, and on every poll until
                    // the first update has been scheduled (commandSent).
                    if (isNewSettings) {
                        scheduleUpdate();

                    } else if (!commandSent) {
                        scheduleUpdate();
                    }
                }

                // Reapplies the state when its expected next report is already past, even if no
                // timestamp changed, which reasserts CONNECTED and ready.
                if (state.getNextUpdate() < System.currentTimeMillis()) {
                    applyState(state);
                }
            }
        } catch (Exception e) {
            // Any exception from the fetch, not only CloudException, goes through handleError,
            // which may disconnect the device.
            handleError(e);
        }

        // A pending refresh is reported complete after every poll, whether it succeeded or not.
        if (refreshPending) {
            notifyRefreshComplete(true);
            refreshPending = false;
        }
    }

    /**
     * Copy the current state as pending and notify the adapter's listener
     */
    private void scheduleUpdate() {
        // Deep copy, so later changes to currentState do not alter what getUnit reads until the
        // next scheduled update.
        pendingState = currentState.copy();
        commandSent = true;
        cloudAdapter.getListener().onDeviceChanged(cloudAdapter, this);
    }

    /**
     * Fetch packets from cloud
     */
    private void fetchPackets() {
        Log.log(String.format("%s: fetchPackets()", getName()));
        // Each timestamp is broadcast as message type 7. Exceptions are dropped here so they never
        // reach handleError or stop polling.
        try {
            List<Long> timestampList = new ArrayList<Long>();
            cloudApi.fetchPacketTimes(cloudAdapter, timestampList);
            for (int i = 0; i < timestampList.size(); i++) {
                broadcastMessage(7, null, timestampList.get(i));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Test the connection
     *
     * @return true, if successful
     */
    private boolean isNetworkConnected() {
        // Requires a connected network, whereas CloudAdapter.isNetworkAvailable also accepts
        // connecting.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        return isConnected;
    }

    /**
     * Is the device active
     *
     * @return true, if is the device active
     */
    private boolean isActive() {
        // CONNECTING counts as active so that the first fetch runs before any state has arrived.
        ConnectionState state = getState();
        return state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING;
    }

    /**
     * Start of polling
     */
    private void initiateConnection() {
        Log.log(String.format("%sinitiateConnection", deviceId));
        // The state must become CONNECTING before the fetch is posted, since fetchTask does
        // nothing unless the device is active.
        setConnectionState(ConnectionState.CONNECTING,
                (new Date()).getTime());
        currentState = new DeviceState();
        broadcastTime = 0;
        remoteSettingsTime = 0;
        initiateFetch();
    }

    private void initiateFetch() {
        Log.log(String.format("%s initiateFetch", deviceId));
        runFetchNow();
    }

    private void registerNetworkReceiver(Context context) {
        // Stays registered on the context until the device leaves the registry
        // (unregisterNetworkReceiver). On any connectivity change a device that is not connected
        // calls refresh, which reconnects only when autoReconnect is set and the network is
        // connected.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.log(String.format("NETWORK CHANGE -> %s, mAutoReconnect is %s",
                        (isNetworkConnected() ? "AVAILABLE" : "NOT AVAILABLE,"), (autoReconnect ? "true" : "false")));
                if (!isConnected()) {
                    refresh();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, intentFilter);
    }

    /**
     * Called by the adapter when the device is removed, so no receiver outlives it.
     */
    void unregisterNetworkReceiver() {
        getContext().unregisterReceiver(networkReceiver);
    }

    private void resetSensors() {
        // Sensors are rebuilt first, then every cached last-good reading is dropped, so values
        // from the old sensor layout are not shown.
        updateSensors();
        // Unchecked double cast; it holds because createSensor returns a CloudSensor for every id.
        List<CloudSensor> sensors = (List<CloudSensor>) (List) getSensors();
        for (CloudSensor sensor : sensors) {
            sensor.clearCache();
        }
    }

    /**
     * Cancel scheduled fetch
     */
    private void cancelPendingFetch() {
        Log.log(String.format("%s cancelPendingFetch", deviceId));
        if (cloudAdapter.getWorkerHandler() != null) {
            cloudAdapter.getWorkerHandler().removeCallbacks(fetchTask);
        }
    }

    /**
     * Schedule a fetch instigating the polling loop
     */
    private void scheduleFetch() {
        // Removes any queued run first, so at most one fetch is pending per device.
        cancelPendingFetch();
        if (pollDelay > 0) {
            cloudAdapter.getWorkerHandler().postDelayed(fetchTask, pollDelay);
        }
    }

    /**
     * Disconnect without auto-reconnect
     */
    @Override
    public void disconnect() throws IllegalStateException {
        // An explicit disconnect clears autoReconnect, so later network changes will not reconnect
        // the device.
        setDisconnected(false);
    }

    /**
     * Gets the active sensors.
     *
     * @return the active sensors
     */
    @Override
    public int getActiveSensors() {
        return activeSensors;
    }

    /**
     * Refresh the connection: fetch again, disconnect or reconnect as the network allows
     */
    public void refresh() {
        Log.log(String.format("%s refresh()", deviceId));
        // Cancels the queued poll first; each branch then either posts a fresh fetch or posts
        // none. When not connected and autoReconnect is off, no completion is reported.
        cancelPendingFetch();
        if (isConnected()) {
            if (!isNetworkConnected()) {
                Log.log(String.format("%s: refresh(): no longer reachable => disconnect", deviceId));
                setDisconnected(autoReconnect);
                notifyRefreshComplete(true);
            } else {
                Log.log(String.format("%s: refresh(): still connected : Initiate Fetch", deviceId));
                initiateFetch();
                // Completion is reported later by pollState on the worker thread.
                refreshPending = true;
            }
        } else {
            if (autoReconnect) {
                if (isNetworkConnected()) {
                    Log.log(String.format("%s: refresh(): autoReconnect flag set : Initiate Connection", deviceId));
                    initiateConnection();
                    refreshPending = true;
                } else {
                    Log.log(String.format("%s: refresh(): autoReconnect flag not set : no internet so not initating connection", deviceId));
                    notifyRefreshComplete(true);
                }
            }
        }
    }

    /**
     * Creates a sensor
     * @param sensorId the sensor id
     * @return a new sensor
     */
    @Override
    protected ThermalSensor createSensor(int sensorId) {
        return new CloudSensor(sensorId);
    }

    /**
     * Sensor of a cloud device.
     */
    class CloudSensor extends SensorBase {

        /**
         * The last valid reading from the sensor, if any
         */
        private SensorValue cachedValue = null;

        private void clearCache() {
            cachedValue = null;
        }

        private CloudSensor(int id) {
            super(id);
        }

        @Override
        public ThermalDevice getDevice() {
            return CloudDevice.this;
        }

        /**
         * Retrieve the current temperature
         *
         * @return Temperature in appropriate units, or -9999 if there has been no valid reading.
         */
        @Override
        public float getTemperature() {
            // A missing reading or a value of 8888 leaves the last valid reading in use. -9999 is
            // returned only when none has been cached since clearCache.
            SensorValue reading = currentState.getSensorReading(getIndex());
            float temperature = -9999f;
            if (reading == null || reading.getValue() == 8888) {
                temperature = -9999f;
            } else {
                cachedValue = reading;
            }
            if (cachedValue != null) {
                temperature = cachedValue.getValue();
            }
            return temperature;
        }
    }

    /**
     * Sets the active sensors in the device
     *
     * @param activeSensors the number of active sensors
     */
    void setActiveSensors(int activeSensors) {
        // Sensors are reset only when the count changes, so cached readings survive polls that
        // report the same count.
        int sensors = this.activeSensors;
        this.activeSensors = activeSensors;
        if (this.activeSensors != sensors) {
            resetSensors();
        }
    }

    /**
     * Connects a device, if allowed by the {@link #cloudAdapter}
     *
     * @throws DeviceException raised if the service is not connected or the device is not available
     */
    @Override
    public void connect() throws IllegalStateException, DeviceException {
        // Both checks run before autoReconnect is set, so a refused connect leaves the flag
        // unchanged.
        if (!cloudAdapter.isReadyToScan()) {
            throw new DeviceException("Service is not connected");
        }
        if (getState() == ConnectionState.UNAVAILABLE) {
            throw new DeviceException("Device is not available");
        }
        autoReconnect = true;
        initiateConnection();
    }

    /**
     * Get the label of the device.
     *
     * Initially this is the short device id plus "Therma WiFi"
     * @return the label
     */
    @Override
    public String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    /**
     * Report error.
     *
     * @param message the message
     * @param cause   the cause
     */
    private void reportError(String message, DeviceRegistry.DisconnectReason.DisconnectCause cause) {
        if (currentState != null) {
            // Errors are tolerated until the expected next report plus pollPeriod has passed. E.g.
            // an update at 100000 ms with reportInterval 60 gives 160000, so errors before 161000
            // do not disconnect.
            if (currentState.getNextUpdate() + pollPeriod < System.currentTimeMillis()) {
                // have already exceeded update period
                setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
                reportDisconnect(message, cause);
                cancelPendingFetch(); // stop
            }
        } else {
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
            reportDisconnect(message, cause);
            cancelPendingFetch(); // stop
        }
    }

    /**
     * Set Disconnected
     *
     * @param autoReconnect set on disconnect
     */
    private void setDisconnected(boolean autoReconnect) {
        // No-op when isConnected() is false. Otherwise the state is reset to fresh values, so
        // stale readings and timestamps do not carry into the next connection.
        if (isConnected()) {
            cancelPendingFetch();
            this.autoReconnect = autoReconnect;
            setReady(false);
            currentState = new DeviceState();   // zero state on disconnection
            pendingState = currentState.copy();   // zero state on disconnect
            commandSent = false;
            broadcastTime = 0;
            remoteSettingsTime = 0;
            setConnectionState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
        }
    }

    /**
     * Get device id
     * @return the device id
     */
    @Override
    public String getName() {
        return deviceId;
    }

    /**
     * Get the temperature units of the device
     *
     * @return Unit as an enum value
     */
    @Override
    public ThermalDevice.TemperatureUnit getUnit(ThermalSensor.SensorKind sensorKind) {
        ThermalDevice.TemperatureUnit unit;
        if (sensorKind == ThermalSensor.SensorKind.TEMPERATURE) {
            // The temperature unit comes from pendingState, which changes only in scheduleUpdate
            // and on disconnect, so it can lag currentState.
            unit = pendingState.getUnit();
        } else {
            unit = sensorKind.unit;
        }
        return unit;
    }

    /**
     * Log settings received from cloud device
     *
     * @param broadcastTime   the broadcast time
     * @param isNewBroadcast  the is new broadcast flag
     * @param remoteSettingsTime the remote settings time
     * @param isNewSettings   the is new settings flag
     */
    private void logSettings(long broadcastTime, boolean isNewBroadcast, long remoteSettingsTime, boolean isNewSettings) {
        String broadcastTimeStr = sTimeFormat.format(new Date(broadcastTime));
        String settingsTimeStr = sTimeFormat.format(new Date(remoteSettingsTime));
        Log.log(String.format("UPDATED SETTINGS: Request@%s Broadcast@%s%s Settings@%s%s", sTimeFormat.format(new Date(lastRequestTime)),
                broadcastTimeStr, isNewBroadcast ? "*" : " ", settingsTimeStr, (isNewSettings ? "*" : " ")));
    }

    /**
     * Application of newly read state
     *
     * @param newState the new state
     */
    private void applyState(DeviceState newState) {
        if (getState() != ConnectionState.CONNECTED) {
            // Receiving any state marks the device CONNECTED and ready.
            setConnectionState(ConnectionState.CONNECTED, System.currentTimeMillis());
        }
        currentState = newState;
        setActiveSensors(currentState.getSensorCount());
        if (!isReady()) {
            setReady(true);
        }
        // The last update is the newer of the two timestamps, e.g. broadcast 5000 and settings
        // 7000 give 7000.
        setLastUpdate(Math.max(broadcastTime, remoteSettingsTime));
    }

    /**
     * Error adaptive response
     *
     * @param e the exception raised
     */
    private void handleError(Exception e) {
        if (e instanceof CloudException) {
            CloudException ce = (CloudException) (e);
            int statusCode = ce.getStatusCode();
            ConnectivityManager connMgr = (ConnectivityManager)
                    cloudAdapter.
                            getContext().
                            getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // No active network gives NO_INTERNET, and a network that is up uses the exception's
            // own message. Status codes 408 and 504 shape the message only when a network exists
            // but is not connected.
            if (networkInfo == null) {
                // no connection
                reportError(getContext().getString(AppStrings.no_internet),
                        DeviceRegistry.DisconnectReason.DisconnectCause.NO_INTERNET);
            } else if (networkInfo.isConnectedOrConnecting()) {
                String message = ce.getMessage();
                reportError(message, DeviceRegistry.DisconnectReason.DisconnectCause.UNEXPECTED);
            } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                    || statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                reportError(getContext().getString(AppStrings.communication_timout) +
                                statusCode,
                        DeviceRegistry.DisconnectReason.DisconnectCause.UNEXPECTED);
            } else {
                reportError(getContext().getString(AppStrings.communication_error) +
                                statusCode,
                        DeviceRegistry.DisconnectReason.DisconnectCause.UNEXPECTED);
            }
        } else if (e instanceof ParseException) {
            reportError("Unexpected Error|invalid data received from cloud", DeviceRegistry.DisconnectReason.DisconnectCause.UNEXPECTED);
        } else {
            reportError("Unexpected Error|" + e.getLocalizedMessage(), DeviceRegistry.DisconnectReason.DisconnectCause.UNEXPECTED);
        }
    }

    /**
     * Constructor
     *
     * @param context      the context
     * @param deviceId     the device id
     * @param cloudAdapter the cloud adapter
     */
    CloudDevice(Context context, String deviceId, CloudAdapter cloudAdapter) {
        super(context, deviceId, 2, ConnectionState.UNREGISTERED);
        // The id is normalized before use. The default label is built from its short form and is
        // replaced by the cloud label when getRealDevice creates the device.
        this.deviceId = DeviceIds.normalizeId(deviceId);
        this.label = DeviceIds.shortId(this.deviceId) + " Therma WiFi";
        this.cloudAdapter = cloudAdapter;
        this.cloudApi = cloudAdapter.getCloudApi();
        this.pendingState = new DeviceState();
        this.currentState = new DeviceState();
        autoReconnect = false;
        // The device starts UNREGISTERED with autoReconnect off, so the network receiver has no
        // effect until connect() is called.
        registerNetworkReceiver(getContext());
    }

    /**
     * Instigate change the state of the device
     *
     * @param newState the new state
     */
    void setState(int newState,
                  String reason) {
        Log.log(String.format("%s STATE TRANSITION -> %s : %s", deviceId, stateName(newState), reason));
        state = newState;
        // WAIT_FOR_INSTRUMENT follows a request; pollState waits for a broadcast newer than this.
        if (newState == 1) {
            lastRequestTime = System.currentTimeMillis();
        }
        // Any state other than 2 polls at normalPollDelay, falling back to 10000 ms when that is
        // below 1000. State 2 polls every 2000 ms to catch follow-up broadcasts.
        if (newState != 2) {  // not waiting for broadcast
            pollDelay = normalPollDelay >= 1000 ? normalPollDelay : 10000;
        } else {
            pollDelay = 2000;
        }
    }

    /**
     * Display name of a polling state
     *
     * @param state  the state code
     *
     * @return string for state
     */
    private String stateName(int state) {
        switch (state) {
            case 0:
                return "NORMAL";
            case 1:
                return "WAIT_FOR_INSTRUMENT";
            case 2:
                return "WAIT_FOR_NO_FURTHER_UPDATES";
            default:
                return "???";
        }
    }
}
