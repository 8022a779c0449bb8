package app.ble.gatt;

import java.util.UUID;

/**
 * Pair of UUIDs
 */
class UuidPair {
    UUID characteristicUuid = null;
    UUID serviceUuid = null;

    /**
     * Whether UUIDs have been set
     *
     * @return whether both UUIDs set
     */
    boolean hasBothUuids() {
        // False until both UUIDs are assigned; either one alone is not enough.
        return serviceUuid != null && characteristicUuid != null;
    }
}
