package app.ble.gatt;

/**
 * Gives the readings of a device's sensors.
 */
interface Readable {
    SensorBase.SensorValue getSensorReading(int sensorId);
}
