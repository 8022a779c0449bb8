/*
 * Declares the public contract for a Therma device, with the temperature unit and connection state
 * enums it reports. CloudDevice implements it through BaseDevice, moving between UNREGISTERED,
 * DISCONNECTED, CONNECTING and CONNECTED, and its connect refuses a device that is UNAVAILABLE.
 */
package app.ble.gatt;

/**
 * Interface representing a Therma device
 */
public interface ThermalDevice {

    /**
     * Temperature units for sensors
     */
    enum TemperatureUnit {
        FAHRENHEIT("Fahrenheit", "°F"),
        CELSIUS("Celsius", "°C"),
        RELATIVEHUMIDITY("Relative Humidity", "%rh"),
        UNKNOWN("Unknown", "(Unknown unit)"),
        PH("Acidity", "pH");

        TemperatureUnit(String name, String symbol) {

        }
    }

    /**
     * Connection states.
     */
    enum ConnectionState {
        UNKNOWN("Unknown"),
        UNAVAILABLE("Unavailable"),
        AVAILABLE("Available"),
        DISCONNECTED("Disconnected"),
        DISCONNECTING("Disconnecting"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        UNSUPPORTED("Unsupported"),
        UNREGISTERED("Unregistered");

        private String label;

        ConnectionState(String label) {
            this.label = label;
        }

        /**
         * Logs and messages that format a state show its label, such as Connected, instead of the
         * constant name.
         */
        @Override
        public String toString() {
            return label;
        }
    }



    void connect() throws IllegalStateException, DeviceException;

    void disconnect() throws IllegalStateException;

    boolean isConnected();

    int getDeviceType();

    ConnectionState getState();

    TemperatureUnit getUnit(ThermalSensor.SensorKind sensorKind);

    @Deprecated
    float scaleReading(float value);

    String getName();

    ThermalSensor getSensor(int sensorId);

    String getLabel();

    String getModel();

    /**
     * The label when the device has one, else its address.
     */
    String getDisplayName();

}
