package app.ble.gatt;

/**
 * Takes the settings of a device's sensors.
 */
interface Sensor {
    void setSensorParam(int sensorId, ThermalSensor.SensorParam param);
}
