package app.ble.gatt;

import java.util.List;

/**
 * The cloud service that lists a user's thermometers and keeps their state and readings.
 */
interface CloudApi {

    /**
     * A thermometer that the cloud service knows.
     */
    class CloudDeviceInfo {
        private final String id;
        private final String label;

        CloudDeviceInfo(String id, String label) {
            this.id = id;
            this.label = label;
        }

        String getId() {
            return id;
        }

        String getLabel() {
            return label;
        }
    }

    /**
     * True once the service's address is set.
     */
    boolean isReady();

    List<CloudDeviceInfo> fetchDevices() throws CloudException;

    DeviceState fetchState(CloudDevice device) throws CloudException;

    /**
     * Adds the times of the packets that the service received since the last call.
     */
    void fetchPacketTimes(CloudAdapter adapter, List<Long> packetTimes) throws CloudException;
}
