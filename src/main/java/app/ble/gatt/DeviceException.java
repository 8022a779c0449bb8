package app.ble.gatt;

/**
 * A device operation that can't be carried out, such as a connect while the service is down.
 */
public class DeviceException extends Exception {
    DeviceException(String message) {
        super(message);
    }
}
