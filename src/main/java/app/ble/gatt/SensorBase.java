package app.ble.gatt;

/**
 * Base of the devices' sensors. -9999 stands for no reading.
 */
abstract class SensorBase implements ThermalSensor {
    static final float NO_READING = -9999f;

    private final int index;

    /**
     * One reading: its value and when it was taken.
     */
    static class SensorValue {
        private final float value;
        private final long time;

        SensorValue(float value, long time) {
            this.value = value;
            this.time = time;
        }

        float getValue() {
            return value;
        }

        long getTime() {
            return time;
        }
    }

    SensorBase(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    public float getValue() {
        return getTemperature();
    }

    public float getTemperature() {
        return NO_READING;
    }

    @Override
    public float getRawValue() {
        return getValue();
    }
}
