package app.ble.gatt;

/**
 * Marker interface
 */
interface DeviceMarker extends ThermalMarker {
}
