/*
 * Drives one BLE peripheral through connecting, service discovery, profile detection and data
 * delivery, and turns Android GATT callbacks into state and value updates on the base device.
 * requestConnection opens a GATT link. On STATE_CONNECTED the characteristic sets are cleared, a
 * device-info profile becomes the active reader, and discovery starts. Discovered characteristics
 * are sorted into read, write, notify and indicate sets, and the readable ones are queued on a
 * command queue that each read or write callback advances. Once the device-info reads yield a
 * protocol code, the matching protocol profile is installed and its characteristics are read. A
 * queued command then finishes initialisation and marks the device ready.
 */
package app.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.ble.gatt.queue.CommandQueue;
import app.ble.gatt.config.ConnectConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Manages the GATT connection for a single BLE device and mediates
 * between the communication layer and the upper layers for the device.
 *
 * Operations on the device should operate asynchronously, with the
 * final result being delivered via callbacks defined on the device.
 */
@SuppressLint("DefaultLocale")
class BleDevice extends BaseDevice {

    /**
     * Client Characteristic Configuration descriptor UUID. onDescriptorWrite only examines
     * successful writes to descriptors with this UUID.
     */
    private static final UUID clientConfigUuid;
    /**
     * Shared by all instances. isAdapterEnabled fetches it lazily on the first call that finds it
     * null.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private final BluetoothDevice device;
    private final BluetoothGattCallback gattCallback;
    /**
     * The current link. closeGatt closes it and sets it to null, and startConnect replaces it
     * together with taskQueue.
     */
    private BluetoothGatt gatt;
    /**
     * Created for one gatt in startConnect. Every characteristic and descriptor read or write
     * callback calls complete() on it, and every connection state change clears it.
     */
    private GattQueue taskQueue;
    /**
     * Raw BluetoothProfile state last reported by onConnectionStateChange, kept apart from the
     * base device's ConnectionState. requestConnection uses it to skip connecting while a link is
     * open or being opened.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Set when a changed protocol characteristic reports profile value 2. The next final
     * disconnect is then reported as a shutdown instead of a communication issue, and the flag is
     * cleared.
     */
    private boolean shutdownPending;
    /**
     * Notifications start on, as BaseDevice's do; each toggle turns them the other way.
     */
    private boolean notificationsEnabled = true;
    /**
     * Gates both value delivery in onCharacteristicChanged and onDataTimestamp. It is turned off
     * on each new connection and turned on only in finishInitialisation, once the required
     * services are present.
     */
    private boolean clientNotificationsOn = false;
    /**
     * Reconnect attempts left. requestConnection sets it to 2, so one request leads to at most
     * three connect attempts.
     */
    private int retryCount = 0;
    /**
     * Start time of the current request. resolveDisconnectState retries only within 5000 ms of it.
     */
    private long connectStartTime = 0;
    private DefaultProfile defaultProfile = new DefaultProfile();
    /**
     * Reader for device information and battery level. setProfileType(0) replaces it with a new
     * DeviceInfoProfile on each new connection.
     */
    private ProfileBase.ProfileReader activeProfile = defaultProfile;
    /**
     * Protocol-specific reader, chosen by setProfileType from the code read at connect time. It
     * starts as the same default object as activeProfile.
     */
    private ProfileBase.ProtocolProfile protocolProfile = defaultProfile;
    /**
     * characteristicSpecs and uuidNames are filled by registerProfiles. They are used only to
     * label services, characteristics and descriptors in log text.
     */
    private Set<CharacteristicSpec> characteristicSpecs = new HashSet<CharacteristicSpec>();
    private HashMap<UUID, String> uuidNames = new HashMap<UUID, String>();
    /**
     * Filled by findCharacteristic according to each spec's flags. A characteristic can sit in
     * several of these sets at once.
     */
    private Set<BluetoothGattCharacteristic> allCharacteristics = new HashSet<BluetoothGattCharacteristic>();
    private Set<BluetoothGattCharacteristic> readCharacteristics = new HashSet<BluetoothGattCharacteristic>();
    private Set<BluetoothGattCharacteristic> writeCharacteristics = new HashSet<BluetoothGattCharacteristic>();
    private Set<BluetoothGattCharacteristic> notifyCharacteristics = new HashSet<BluetoothGattCharacteristic>();
    private Set<BluetoothGattCharacteristic> indicateCharacteristics = new HashSet<BluetoothGattCharacteristic>();
    /**
     * Stays -1 until the first connection, where resetForDiscovery sets it to 0. setProfileType
     * ignores codes outside 0 to 4.
     */
    private int profileType = -1;
    /**
     * Holds the same set objects as the fields above, so clearCharacteristicSets can empty them
     * all in one loop. Reassigning any of those fields would leave this array clearing the old
     * set.
     */
    private Collection<?>[] characteristicSets
            = new Collection<?>[] {
            allCharacteristics,
            readCharacteristics,
            writeCharacteristics,
            notifyCharacteristics,
            indicateCharacteristics
    };

    static {
        clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    BleDevice(Context appContext, BluetoothDevice device, ConnectConfig config) {
        // The initial state is DISCONNECTED when the adapter is on, and UNAVAILABLE otherwise.
        super(appContext, device.getAddress(), 1,
                isAdapterEnabled(appContext) ?
                        ConnectionState.DISCONNECTED : ConnectionState.UNAVAILABLE);
        this.device = device;
        // One callback instance is kept for the device's whole life and reused for every
        // connectGatt call.
        this.gattCallback = new GattCallback();
    }

    @Override
    public final String getName() {
        return device.getName();
    }

    @Override
    public String getProfileName() {
        // Reports the serial number read by the active profile.
        return activeProfile.getSerialNumber();
    }

    @Override
    public TemperatureUnit readSensorValue(ThermalSensor.SensorKind type) {
        // The sensor kind is not used; the unit always comes from the protocol profile.
        return protocolProfile.getUnit();
    }

    @Override
    public void requestConnection() throws IllegalStateException, DeviceException {
        if (device == null) {
            throw new IllegalStateException("BLEDevice: bad call to requestConnection");
        }

        Log.log(this, "Connection requested");

        // A connect starts only when no GATT exists, or when the last raw state was neither
        // connecting nor connected. Example: gatt set and connectionState STATE_CONNECTING gives
        // isNew false, so a repeated request during a connect does nothing.
        boolean isNew = gatt == null ||
                (connectionState != BluetoothProfile.STATE_CONNECTING
                        && connectionState != BluetoothProfile.STATE_CONNECTED);

        if (isNew) {
            // Set temporary Defaults
            retryCount = 2;
            // The retry window in resolveDisconnectState is measured from here, not from each
            // retry.
            connectStartTime = System.currentTimeMillis();
            startConnect();
        }
    }

    private void clearCharacteristicSets() {
        for (Collection<?> set : characteristicSets) {
            set.clear();
        }
    }

    /**
     * Decides the state that follows a STATE_DISCONNECTED callback. While still CONNECTING, it
     * retries if attempts remain and less than 5000 ms have passed; for example, a drop 1200 ms in
     * with retryCount 2 retries and leaves 1. Otherwise it reports the cause, checked in order:
     * pending shutdown, then communication issue if Bluetooth is on, else Bluetooth disabled. It
     * then closes the GATT.
     */
    private ConnectionState resolveDisconnectState() {
        ConnectionState ret;

        if (getState() == ConnectionState.CONNECTING && retryCount > 0 && System.currentTimeMillis() - connectStartTime < 5000) {
            --retryCount;

            // startConnect closes the failed GATT and publishes CONNECTING itself. The caller then
            // publishes the returned CONNECTING again.
            startConnect();

            ret = ConnectionState.CONNECTING;
            Log.log(String.format("Retrying connection to device: %s", getName()));
        } else {
            if (shutdownPending) {
                ret = ConnectionState.DISCONNECTED;
                reportDisconnect("Device Shutdown", DisconnectCause.SHUTDOWN);
                // Cleared so that a later, unrelated disconnect is not reported as a shutdown.
                shutdownPending = false;
                Log.log(String.format("Device Shutdown: %s", getName()));
            } else if (isBluetoothEnabled()) {
                ret = ConnectionState.DISCONNECTED;
                reportDisconnect("Communication issue", DisconnectCause.UNKNOWN);
                Log.log(String.format("Communication issue: %s", getName()));
            } else {
                ret = ConnectionState.UNAVAILABLE;
                reportDisconnect("Bluetooth disabled.", DisconnectCause.NO_BLUETOOTH);
                Log.log(String.format("Bluetooth disabled: %s", getName()));
            }

            // Because gatt becomes null, the next requestConnection treats the device as new and
            // builds a fresh connection.
            closeGatt();
        }

        return ret;
    }

    /**
     * Called when the device-info read reports -2. It drops the link and publishes UNSUPPORTED.
     */
    private void handleUnsupported() {
        closeGatt();

        updateState(ConnectionState.UNSUPPORTED, System.currentTimeMillis());
    }

    /**
     * Runs on every new connection. It empties the characteristic sets and installs a fresh
     * DeviceInfoProfile, so revisions and characteristics from an earlier link are not reused.
     */
    private void resetForDiscovery() {
        clearCharacteristicSets();
        setProfileType(0);
    }

    private void cancelPendingTask() {
        // taskQueue is null before the first connect.
        if (taskQueue != null) {
            taskQueue.clear();
        }
    }

    /**
     * Closes any previous GATT first, so only one link and one queue exist at a time. Passing
     * false for autoConnect asks Android for a direct connection attempt.
     */
    private void startConnect() {
        closeGatt();

        if (isBluetoothEnabled()) {
            Log.log(this, "New Gatt");

            gatt = device.connectGatt(getContext(), false, gattCallback);
            // Each GATT gets its own new queue; the previous queue is dropped along with its gatt.
            taskQueue = new GattQueue(gatt, this);

            updateState(ConnectionState.CONNECTING, System.currentTimeMillis());

        } else {
            String s = "Bluetooth not enabled so NOT connecting " + getName();
            // Publishes UNAVAILABLE instead of connecting.
            updateState(ConnectionState.UNAVAILABLE, System.currentTimeMillis());
        }
    }

    private void closeGatt() {
        // The sets are cleared because their characteristic objects belong to the GATT being
        // closed.
        clearCharacteristicSets();

        if (gatt != null) {
            gatt.close();
        }
        gatt = null;
    }

    void updateGatt(BluetoothGatt gatt) {
        // Hands the GATT to the protocol profile just installed by handleProtocolRead.
        protocolProfile.updateGatt(gatt);
    }

    /**
     * Runs from the queue, behind the protocol characteristic reads queued before it. Only when
     * every service required by both profiles is present does it enable client notifications, call
     * prepareProfiles, mark the device ready and publish a first data timestamp. That timestamp
     * must come after notifications are on, since onDataTimestamp drops it otherwise.
     */
    private void finishInitialisation() {
        Log.log(this, "Start final initialisation");

        if (hasRequiredServices()) {
            setClientNotifications(true);
            prepareProfiles();

            setReady(true);
            Log.log(this, "Ready");
            onDataTimestamp(System.currentTimeMillis());
        } else {
            reportStatus(
                    getContext().getString(AppStrings.device_not_compatible),
                    System.currentTimeMillis());
        }
    }

    /**
     * False when no GATT is open. Otherwise every service listed by both the active and the
     * protocol profile must be present.
     */
    private boolean hasRequiredServices() {
        boolean isOK = false;

        if (gatt != null) {
            List<BluetoothGattService> serviceList = gatt.getServices();
            isOK = hasServices(serviceList, activeProfile.getServiceUuids())
                    && hasServices(serviceList, protocolProfile.getServiceUuids());
        }

        return isOK;
    }

    private boolean isBluetoothEnabled() {
        return isAdapterEnabled(getContext());
    }

    /**
     * Queues reads of all readable characteristics, then enqueues behind them a command that flips
     * notificationsEnabled and applies it. Starting from true, the first call passes false.
     */
    public void toggleNotifications() {
        readAllCharacteristics();

        taskQueue.enqueue(new CommandQueue.Command() {
            @Override
            public boolean execute() {
                notificationsEnabled = !notificationsEnabled;
                setNotifications(notificationsEnabled);

                return true;
            }

            @Override
            public void onResult(CommandQueue.CommandResult result) {

            }
        });
    }

    Set<BluetoothGattCharacteristic> getNotifyCharacteristics() {
        return notifyCharacteristics;
    }

    Set<BluetoothGattCharacteristic> getIndicateCharacteristics() {
        return indicateCharacteristics;
    }


    @Override
    public String toString() {
        return "BLEDevice{" +
                "mName='" + getName() + '\'' +
                ", mAddress='" + getAddress() + '\'' +
                ", mConnectionState=" + Log.text(getState()) +
                ", mBatteryLevel=" + getBatteryLevel() +
                ", mRSSI=" + getRssi() +
                ", mSensorList=" + getSensors().toString() +
                ", mBluetoothDevice=" + Log.text(device) +
                ", mGattCallback=" + Log.text(gattCallback) +
                ", mGatt=" + Log.text(gatt) +
                '}';
    }

    Set<BluetoothGattCharacteristic> getReadCharacteristics() {
        return readCharacteristics;
    }

    int getProfileType() {
        return profileType;
    }

    /**
     * Queues one read per characteristic in the read set; each result arrives in
     * onCharacteristicRead.
     */
    void readAllCharacteristics() {
        for (BluetoothGattCharacteristic characteristic : getReadCharacteristics()) {
            queueRead(characteristic);
        }
    }

    /**
     * First step after discovery: the device-info reads whose results feed getReadStatus.
     */
    void startInitialRead() {
        Log.log(this, "Start initial characteristic read");
        readAllCharacteristics();
    }

    TaskQueue getTaskQueue() {
        return taskQueue;
    }

    /**
     * Returns the current battery level as a percentage or 0 if this is
     * unavailable.
     *
     * @return the latest battery level read
     */
    public int getBatteryLevel() {
        return activeProfile.getBatteryLevel();
    }

    /**
     * Only enables local delivery of notifications on the Android side; nothing is written to the
     * device.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, true);
    }

    /**
     * Linear search matching both the service and the characteristic UUID. It returns null when no
     * registered spec matches, and callers then use the label "unknown".
     */
    private CharacteristicSpec findProfile(BluetoothGattCharacteristic characteristic) {
        CharacteristicSpec profile = null;

        for (CharacteristicSpec item : characteristicSpecs) {
            if (item.getServiceUuid().equals(characteristic.getService().getUuid())
                    && item.getCharacteristicUuid().equals(characteristic.getUuid())) {
                profile = item;
                break;
            }
        }

        return profile;
    }

    private void queueRead(BluetoothGattCharacteristic characteristic) {
        taskQueue.read(characteristic);
    }

    int getProfileValue(BluetoothGattCharacteristic characteristic) {
        return protocolProfile.getProfileValue(characteristic);
    }

    /**
     * Maps a protocol code to a profile. Code 1 installs the sensor profile, 2 and 3 the alert
     * profile, and 4 the param profile, each replacing protocolProfile; 0 replaces activeProfile
     * instead. Any other code keeps both profiles and the stored type, so setProfileType(9) with
     * type 1 stored leaves type 1.
     */
    void setProfileType(int profileType) {
        switch (profileType) {
            case 1:
                protocolProfile = new SensorProfile(this);
                break;
            case 2:
            case 3:
                protocolProfile = new AlertProfile(this);
                break;
            case 4:
                protocolProfile = new ParamProfile(this);
                break;
            case 0:
                activeProfile = new DeviceInfoProfile(this);
                break;
            default:
                // Unknown types keep the current profile type
                profileType = this.profileType;
                break;
        }

        this.profileType = profileType;
    }

    int getReadStatus(BluetoothGattCharacteristic characteristic) {
        // Delegates to the active profile: -1 means not enough data yet, -2 means unsupported, and
        // any other value is a protocol code.
        return activeProfile.readDeviceInfo(characteristic);
    }

    /**
     * DISCONNECTED is always published, even when no connection was open. A connection still
     * being set up is closed too, so it cannot complete later.
     */
    @Override
    public void disconnect() throws IllegalStateException {
        // The GATT is closed only while the device is connected or connecting; in other states the
        // gatt field is left as it is.
        if (gatt != null && (isConnected() || getState() == ConnectionState.CONNECTING)) {
            Log.log(this, "Disconnection requested");

            closeGatt();
        }

        updateState(ConnectionState.DISCONNECTED, System.currentTimeMillis());
    }

    @Override
    public int getStatusCode() {
        return protocolProfile.getStatusCode();
    }

    private void setClientNotifications(boolean on) {
        clientNotificationsOn = on;
        Log.log(this, on ? "Client Notifications ON" : "Client Notifications OFF");
    }

    /**
     * Builds "service:characteristic:descriptor (serviceName:label[instanceId]:descriptorName)".
     * Names missing from the registered labels show as "unknown".
     */
    String describeDescriptor(BluetoothGattDescriptor descriptor) {
        UUID uuid_descriptor = descriptor.getUuid();
        BluetoothGattCharacteristic whoHasMe = descriptor.getCharacteristic();
        UUID uuid_characteristic = whoHasMe.getUuid();
        UUID uuid_service = whoHasMe.getService().getUuid();

        String name_descriptor = uuidName(uuid_descriptor);
        String name_service = uuidName(uuid_service);

        CharacteristicSpec prof = findProfile(whoHasMe);
        String name_characteristic = (prof != null) ? prof.getLabel() : "unknown";
        int instanceId = whoHasMe.getInstanceId();

        return String.format("%s:%s:%s (%s:%s[%d]:%s)", uuid_service.toString(), uuid_characteristic.toString(),
                uuid_descriptor.toString(), name_service, name_characteristic, instanceId, name_descriptor);
    }

    /**
     * Accumulates specs and UUID labels across calls. The set drops specs equal to ones already
     * added, and a later label replaces an earlier one for the same UUID.
     */
    void registerProfiles(List<CharacteristicSpec> specs, Map<UUID, String> labels) {
        for (CharacteristicSpec spec : specs) {
            characteristicSpecs.add(spec);
        }

        for (Map.Entry<UUID, String> item : labels.entrySet()) {
            uuidNames.put(item.getKey(), item.getValue());
        }
    }

    byte[] readBytes(BluetoothGattCharacteristic characteristic) {
        return protocolProfile.readBytes(characteristic);
    }

    private String uuidName(UUID uuid) {
        // Falls back to "unknown" for UUIDs that registerProfiles never labelled.
        String name = uuidNames.get(uuid);

        if (name == null) {
            name = "unknown";
        }

        return name;
    }

    /**
     * Returns the first characteristic in the spec's service whose UUID matches, or null if the
     * GATT, service or characteristic is absent. A found characteristic goes into
     * allCharacteristics and into each set whose flag bit is set; for example, READ|NOTIFY puts it
     * in the read and notify sets.
     */
    protected BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, CharacteristicSpec spec) {
        BluetoothGattCharacteristic ret = null;

        if (gatt != null) {
            BluetoothGattService service = gatt.getService(spec.getServiceUuid());

            if (service != null) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                    if (spec.getCharacteristicUuid().equals(characteristic.getUuid())) {
                        ret = characteristic;
                        break;
                    }
                }
            }
        }

        if (ret != null) {
            allCharacteristics.add(ret);

            int flags = spec.getFlags();

            if ((flags & CharacteristicSpec.READ) != 0)
                readCharacteristics.add(ret);

            if ((flags & CharacteristicSpec.WRITE) != 0)
                writeCharacteristics.add(ret);

            if ((flags & CharacteristicSpec.NOTIFY) != 0)
                notifyCharacteristics.add(ret);

            if ((flags & CharacteristicSpec.INDICATE) != 0)
                indicateCharacteristics.add(ret);
        }

        return ret;
    }

    boolean isCharacteristicEnabled(BluetoothGattCharacteristic characteristic) {
        return protocolProfile.isEnabled(characteristic);
    }

    @Override
    protected ThermalSensor createSensor(int sensorIndex) {
        return new SensorItem(sensorIndex);
    }

    /**
     * The adapter is cached in a static field on first success. If the BluetoothManager is
     * unavailable, the adapter stays null, the lookup is tried again on the next call, and
     * Bluetooth counts as disabled.
     */
    private static boolean isAdapterEnabled(Context context) {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothMgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = (bluetoothMgr == null) ? null : bluetoothMgr.getAdapter();
        }
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    private void discoverDescriptors(List<BluetoothGattService> serviceList) {
        for (BluetoothGattService service : serviceList) {
            List<BluetoothGattCharacteristic> charlist = service.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : charlist) {
                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

                for (BluetoothGattDescriptor descriptor : descriptors) {
                    // Descriptors are only walked here, not checked
                }
            }
        }
    }

    /**
     * True when the descriptor's bits agree with the sets. Bit value 1 must be set exactly when
     * the characteristic is in the notify set, and bit value 2 exactly when it is in the indicate
     * set.
     */
    boolean isDescriptorValid(BluetoothGattDescriptor descriptor) {
        // Client configuration value: bit 0 enables notifications, bit 1 indications
        boolean isOK = checkDescriptorBit(descriptor, 1, notifyCharacteristics)
                && checkDescriptorBit(descriptor, 2, indicateCharacteristics);
        return isOK;
    }

    private boolean checkDescriptorBit(BluetoothGattDescriptor descriptor, int bitmask, Set<BluetoothGattCharacteristic> set) {
        // A null descriptor value counts as 0. Example: first byte 0x01 on a notify-only
        // characteristic gives true for bitmask 1 (bit set and listed) and true for bitmask 2 (bit
        // clear and not listed).
        byte[] value = descriptor != null ? descriptor.getValue() : null;
        byte firstByte = value != null ? value[0] : 0;

        boolean configEnabled = (firstByte & bitmask) == bitmask;
        return (set.contains(descriptor.getCharacteristic()) == configEnabled);
    }

    /**
     * Shows the value both as a decimal byte list and as text decoded with the platform default
     * charset. Both show "-" when no value has been read yet.
     */
    String describeCharacteristic(BluetoothGattCharacteristic characteristic) {
        UUID uuid_characteristic = characteristic.getUuid();
        UUID uuid_service = characteristic.getService().getUuid();
        String service_name = uuidName(uuid_service);

        byte[] value = characteristic.getValue();
        String value_text = "-";
        String value_hex = "-";

        if (value != null) {
            value_hex = Arrays.toString(value);
            value_text = new String(value);
        }

        CharacteristicSpec prof = findProfile(characteristic);
        String name = (prof != null) ? prof.getLabel() : "unknown";

        return String.format("%s:%s (%s:%s) value %s/%s", uuid_service.toString(), uuid_characteristic.toString(), service_name, name, value_hex, value_text);
    }

    /**
     * Compares UUIDs by their string form. An empty required array yields true, and the first
     * missing UUID yields false.
     */
    boolean hasServices(List<BluetoothGattService> serviceList, UUID[] requiredServices) {
        for (UUID uuid : requiredServices) {
            boolean found = false;

            for (BluetoothGattService service : serviceList) {
                if (service.getUuid().toString().equals(uuid.toString())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false for a null value or data shorter than length. A null characteristic only
     * prints a stack trace and returns false instead of throwing.
     */
    protected boolean checkMinLength(BluetoothGattCharacteristic characteristic, int length) {
        boolean ret = false;

        if (characteristic != null) {
            byte[] data = characteristic.getValue();
            ret = data != null && data.length >= length;
        } else {
            new IllegalArgumentException("checkMinLength called for null characteristic").printStackTrace();
        }

        return ret;
    }

    void bindGatt(BluetoothGatt gatt) {
        // Lets the active profile locate its characteristics once services are known; this comes
        // before startInitialRead reads the read set.
        activeProfile.onServicesReady(gatt);
    }

    /**
     * Queues reads only for protocol characteristics that are also in the read set; the rest are
     * skipped.
     */
    void refreshCharacteristics(Collection<BluetoothGattCharacteristic> characteristics) {
        Set<BluetoothGattCharacteristic> validRead = getReadCharacteristics();

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            if (validRead.contains(characteristic)) {
                queueRead(characteristic);
            }
        }
    }

    @Override
    protected void onDataTimestamp(long timestamp) {
        // Timestamps are dropped until finishInitialisation turns client notifications on.
        if (clientNotificationsOn) {
            super.onDataTimestamp(timestamp);
        }
    }

    /**
     * Shares all the outer device's state. Each completion callback advances taskQueue before it
     * interprets the result.
     */
    private class GattCallback extends BluetoothGattCallback {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            logChanged(characteristic);

            // Characteristics that the protocol profile marks as enabled carry protocol values.
            // All others are treated as battery or sensor updates.
            if (isCharacteristicEnabled(characteristic)) {
                // Protocol values are delivered only after initialisation has enabled client
                // notifications; earlier changes are dropped.
                if (clientNotificationsOn) {
                    int profileValue = getProfileValue(characteristic);
                    byte[] data = readBytes(characteristic);
                    notifyValue(profileValue, data, System.currentTimeMillis());

                    // Value 3 queues a read-all and a notification flip; value 2 marks the next
                    // disconnect as a shutdown.
                    if (profileValue == 3) {
                        toggleNotifications();
                    }

                    if (profileValue == 2) {
                        shutdownPending = true;
                    }
                }
            } else {
                long timestamp = System.currentTimeMillis();

                if (activeProfile.isBatteryCharacteristic(characteristic)) {
                    // The battery level is taken from the characteristic's cached value through
                    // the active profile.
                    updateBatteryLevel(getBatteryLevel(), timestamp);
                } else {
                    for (ThermalSensor item : getSensors()) {
                        // Each sensor whose index the protocol profile maps to this characteristic
                        // gets the timestamp.
                        if (protocolProfile.appliesTo(characteristic, item.getIndex())) {
                            SensorItem sensor = (SensorItem) item;
                            sensor.onLastUpdate(timestamp);
                        }
                    }
                }

                onDataTimestamp(timestamp);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            logCharacteristic("read", characteristic, status);

            // Completes the queued read whatever the status, before the result is interpreted.
            taskQueue.complete();

            int readValue = getReadStatus(characteristic);


            switch (readValue) {
                case -1:
                    // Not enough information yet.
                    break;

                case -2:
                    // Device not supported.
                    handleUnsupported();
                    break;

                default:
                    // A protocol code; a code equal to the stored type does nothing.
                    handleProtocolRead(gatt, readValue);

                    onDataTimestamp(System.currentTimeMillis());
                    break;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            logCharacteristic("write", characteristic, status);

            taskQueue.complete();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Stored before anything else, so requestConnection sees the newest raw state.
            connectionState = newState;

            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.log(String.format("Connection to device '%s' (Address: %s) failed", getName(), getAddress()));
            }

            ConnectionState state;

            // Commands queued under the previous state are dropped on every transition, including
            // a new connection.
            cancelPendingTask();

            String message = "BLE STATE : " + newState;

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // New connection
                    Log.log(BleDevice.this, "BLE State -> connected - reset and start service discovery");

                    // Resetting before discovery keeps nothing from a previous link; notifications
                    // stay off until finishInitialisation.
                    resetForDiscovery();
                    state = ConnectionState.CONNECTED;
                    setClientNotifications(false);
                    gatt.discoverServices();

                    break;

                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.log(BleDevice.this, "BLE State -> disconnecting");
                    state = ConnectionState.DISCONNECTING;
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.log(BleDevice.this, "BLE State -> disconnected");
                    // May start a retry and return CONNECTING instead of DISCONNECTED.
                    state = resolveDisconnectState();
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Log.log(BleDevice.this, "BLE State -> connecting");
                    state = ConnectionState.CONNECTING;
                    break;

                default:
                    Log.log(BleDevice.this, "BLE State -> unknown");
                    state = ConnectionState.UNKNOWN;
            }

            // Any state other than CONNECTED clears readiness; for CONNECTED, readiness is left to
            // finishInitialisation.
            if (state != ConnectionState.CONNECTED) {
                setReady(false);
            }

            updateState(state, System.currentTimeMillis());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            logDescriptor("read", descriptor, status);

            taskQueue.complete();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            logDescriptor("write", descriptor, status);

            taskQueue.complete();

            // Only a successful write of the client configuration descriptor, with bits that agree
            // with the notify and indicate sets, enables local notification delivery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Client configuration written: enable the characteristic locally when it matches
                if (descriptor.getUuid().equals(clientConfigUuid)) {
                    boolean ok = isDescriptorValid(descriptor);
                    if (ok) {
                        enableNotification(descriptor.getCharacteristic());
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // A failed RSSI read is reported as Integer.MIN_VALUE.
            rssi = (status == BluetoothGatt.GATT_SUCCESS) ? rssi : Integer.MIN_VALUE;
            setRssi(rssi);

            updateRssi(rssi, System.currentTimeMillis());
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.log(BleDevice.this, "Service discovery complete");
            List<BluetoothGattService> serviceList = gatt.getServices();

            discoverDescriptors(serviceList);
            // Lets the active profile find its characteristics before startInitialRead queues
            // reads of the read set.
            bindGatt(gatt);

            // CONNECTED is published again after discovery. The device stays not ready until
            // finishInitialisation.
            updateState(ConnectionState.CONNECTED, System.currentTimeMillis());

            startInitialRead();
        }

        private void logChanged(BluetoothGattCharacteristic characteristic) {
            // Nothing is described or built unless verbose logging is on.
            if (DeviceRegistry.verbose) {
                String message = String.format("Characteristic changed for %s", describeCharacteristic(characteristic));
                Log.log(BleDevice.this, message);
            }
        }

        private void logCharacteristic(String op, BluetoothGattCharacteristic characteristic, int status) {
            if (DeviceRegistry.verbose) {
                String message;

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    message = String.format("Characteristic %s failed for %s: code %d", op, describeCharacteristic(characteristic), status);
                } else {
                    message = String.format("Characteristic %s succeeded for %s", op, describeCharacteristic(characteristic));
                }

                Log.log(BleDevice.this, message);
            }
        }

        private void logDescriptor(String op, BluetoothGattDescriptor descriptor, int status) {
            if (DeviceRegistry.verbose) {
                String message;

                if (status != BluetoothGatt.GATT_SUCCESS) {
                    message = String.format("Descriptor %s failed for %s: code %d", op, describeDescriptor(descriptor), status);
                } else {
                    message = String.format("Descriptor %s succeeded for %s", op, describeDescriptor(descriptor));
                }

                Log.log(BleDevice.this, message);
            }
        }

        /**
         * Handles a status read response on a supported device.
         *
         * @param gatt        the Gatt interface
         * @param readProfile the profile detected
         */
        private void handleProtocolRead(BluetoothGatt gatt, int readProfile) {
            // Only a change of code reinstalls the profile. On a fresh link the stored type is 0,
            // so a code of 0 queues nothing further. An unrecognised code keeps the old profile
            // but still refreshes reads and queues finishInitialisation.
            int oldProfile = getProfileType();

            if (readProfile != oldProfile) {
                setProfileType(readProfile);
                updateGatt(gatt);

                Collection<BluetoothGattCharacteristic> characteristics
                        = ((ProfileBase) protocolProfile).getProtocolCharacteristics();

                Log.log(BleDevice.this, "Read protocol characteristics");

                refreshCharacteristics(characteristics);

                // Enqueued after the protocol reads, so finishInitialisation sits behind them in
                // the queue.
                taskQueue.enqueue(new CommandQueue.Command() {
                    @Override
                    public boolean execute() {
                        finishInitialisation();

                        return true;
                    }

                    @Override
                    public void onResult(CommandQueue.CommandResult result) {
                        // Do nothing
                    }
                });
            }
        }
    }


    /**
     * A sensor of this device; its values come from the protocol profile.
     */
    private class SensorItem extends SensorBase {
        private SensorItem(int sensorIndex) {
            super(sensorIndex);
        }

        @Override
        public ThermalDevice getDevice() {
            return BleDevice.this;
        }

        @Override
        public float getValue() {
            // Returns -9999 when the protocol profile has no value for this sensor index.
            float value = -9999;

            if (isAvailable()) {
                value = protocolProfile.readValue(getIndex());
            }

            return value;
        }

        public boolean isAvailable() {
            return protocolProfile.hasValue(getIndex());
        }

        /**
         * Called for each sensor matched by a changed characteristic; it does nothing.
         */
        private void onLastUpdate(long timestamp) {

        }
    }
}
