package app.ble.gatt;

/**
 * A sensor of a device.
 */
public interface ThermalSensor {

    /**
     * What a sensor measures, with the unit it reports in when the device does not say.
     */
    enum SensorKind {
        TEMPERATURE(ThermalDevice.TemperatureUnit.CELSIUS),
        HUMIDITY(ThermalDevice.TemperatureUnit.RELATIVEHUMIDITY),
        ACIDITY(ThermalDevice.TemperatureUnit.PH);

        final ThermalDevice.TemperatureUnit unit;

        SensorKind(ThermalDevice.TemperatureUnit unit) {
            this.unit = unit;
        }
    }

    /**
     * A setting of a sensor that a device reports with its readings.
     */
    enum SensorParam {
        HIGH_ALARM,
        LOW_ALARM
    }

    int getIndex();

    ThermalDevice getDevice();

    /**
     * The reading as the device gives it, before ThermalDevice.scaleReading.
     */
    float getRawValue();
}
