package app.ble.gatt;

import timber.log.Timber;

/**
 * The library's diagnostic log; device messages are tagged with the device's address.
 */
final class Log {
    private Log() {
    }

    static void log(BaseDevice device, String message) {
        if (DeviceRegistry.verbose) {
            Timber.d("%s: %s", device.getAddress(), message);
        }
    }

    static void log(String message) {
        if (DeviceRegistry.verbose) {
            Timber.d("%s", message);
        }
    }

    /**
     * A short form of any object for diagnostics, "null" for none.
     */
    static String text(Object object) {
        return object == null ? "null" : object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
    }
}
