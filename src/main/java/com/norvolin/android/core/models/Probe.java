/*
 * An immutable value describing a probe, made only through the shared Factory instance from either
 * an Android BluetoothDevice or a ThermalDevice. equals and hashCode both use all four fields, so
 * two probes are equal only when identifier, name, serial number and type all match.
 */
package com.norvolin.android.core.models;

import android.bluetooth.BluetoothDevice;

import app.ble.gatt.ThermalDevice;

import java.util.Objects;
import java.util.UUID;

public final class Probe {
    public static final class Factory {
        private Factory() {
        }

        /**
         * identifier is the device address and serialNumber a fresh random UUID, so two calls for
         * the same device give probes that are not equal.
         */
        public final Probe fromBluetoothDevice(BluetoothDevice device) {
            return new Probe(device.getAddress(), device.getName(), UUID.randomUUID().toString(), device.getType());
        }

        public final Probe fromThermalibDevice(ThermalDevice device) {
            String model = device.getModel();
            String displayName = device.getDisplayName();
            String name = device.getName();

            // Fields map as model to identifier, display name to name and device name to
            // serialNumber.
            return new Probe(model, displayName, name, 2);
        }
    }

    public static final Factory Factory = new Factory();

    private final String identifier;
    private final String name;
    private final String serialNumber;
    private final int type;

    private Probe(String identifier, String name, String serialNumber, int type) {
        this.identifier = identifier;
        this.name = name;
        this.serialNumber = serialNumber;
        this.type = type;
    }

    public final String getIdentifier() {
        return identifier;
    }

    public final String getName() {
        return name;
    }

    public final String getSerialNumber() {
        return serialNumber;
    }

    public final int getType() {
        return type;
    }

    /**
     * Example: name "T1" and identifier "AA:BB" give "T1 (AA:BB)".
     */
    public final String getFullName() {
        return name + " (" + identifier + ")";
    }

    @Override
    public int hashCode() {
        // A null field (a device that reports no name) hashes as 0, as equals accepts nulls.
        return (((((Objects.hashCode(this.identifier) * 31) + Objects.hashCode(this.name)) * 31) + Objects.hashCode(this.serialNumber)) * 31) + this.type;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Probe)) {
            return false;
        }
        Probe probe = (Probe)object;
        if (!Objects.equals(identifier, probe.identifier) || !Objects.equals(name, probe.name) || !Objects.equals(serialNumber, probe.serialNumber) || this.type != probe.type) {
            return false;
        }
        return true;
    }
}
