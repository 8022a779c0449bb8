package app.ble.gatt;

/**
 * Empty marker interface for classes
 */
public interface ThermalMarker {
}
