package app.ble.gatt.config;

/**
 * Options for connecting a device; a device is connected with the defaults.
 */
public class ConnectConfig {
}
