package com.norvolin.android.core.models;

import android.bluetooth.BluetoothDevice;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.ble.gatt.ThermalDevice;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable probe description, created only through Factory. equals and hashCode use all four
 * fields.
 */
public final class Probe {
    public static final class Factory {
        private Factory() {
        }

        public /* synthetic */ Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * The identifier is the device address and the name is its reported name, which may be
         * null. The serial number is a new random UUID on every call, so two Probes built from the
         * same device never compare equal.
         */
        public final Probe fromBluetoothDevice(BluetoothDevice device) {
            String address = device.getAddress();
            String string = device.getName();
            String string2 = UUID.randomUUID().toString();
            return new Probe(address, string, string2, device.getType(), null);
        }

        /**
         * Model, display name and name map to identifier, name and serial number, and the type is
         * always 2.
         */
        public final Probe fromThermalibDevice(ThermalDevice device) {
            String model = device.getModel();
            String displayName = device.getDisplayName();
            String name = device.getName();

            return new Probe(model, displayName, name, 2, null);
        }
    }

    public static final Factory Factory = new Factory(null);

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

    public /* synthetic */ Probe(String identifier, String name, String serialNumber, int type, DefaultConstructorMarker defaultConstructorMarker) {
        this(identifier, name, serialNumber, type);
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
     * For example, name "P1" and identifier "AA:BB" give "P1 (AA:BB)".
     */
    public final String getFullName() {
        return name + " (" + identifier + ")";
    }

    @Override // java.lang.Object
    public int hashCode() {
        // A null field (a device that reports no name) hashes as 0, as equals accepts nulls.
        return (((((Objects.hashCode(this.identifier) * 31) + Objects.hashCode(this.name)) * 31) + Objects.hashCode(this.serialNumber)) * 31) + this.type;
    }

    @Override // java.lang.Object
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Probe)) {
            return false;
        }
        String identifier = this.identifier;
        Probe probe = (Probe)object;
        if (!Intrinsics.areEqual((Object) identifier, (Object) probe.identifier) || !Intrinsics.areEqual((Object) name, (Object) probe.name) || !Intrinsics.areEqual((Object) serialNumber, (Object) probe.serialNumber) || this.type != probe.type) {
            return false;
        }
        return true;
    }
}
