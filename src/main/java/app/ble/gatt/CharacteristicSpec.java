package app.ble.gatt;

import java.util.UUID;

/**
 * A characteristic that a profile looks for: its service, its UUID, a label and how it is used.
 */
class CharacteristicSpec {
    static final int READ = 1;
    static final int WRITE = 2;
    static final int NOTIFY = 4;
    static final int INDICATE = 8;

    private final String label;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final int flags;

    CharacteristicSpec(String label, UUID serviceUuid, UUID characteristicUuid, int flags) {
        this.label = label;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.flags = flags;
    }

    String getLabel() {
        return label;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }

    UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    int getFlags() {
        return flags;
    }
}
