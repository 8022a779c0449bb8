package app.ble.gatt;

import java.util.Locale;

/**
 * Forms of a cloud device's id.
 */
final class DeviceIds {
    private static final int SHORT_LENGTH = 6;

    private DeviceIds() {
    }

    /**
     * Upper case without separators or surrounding blanks, e.g. " ab-12:cd " gives "AB12CD".
     */
    static String normalizeId(String id) {
        return id == null ? "" : id.trim().replaceAll("[-:\\s]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * The last six characters, or the whole id when it is shorter.
     */
    static String shortId(String id) {
        return id.length() <= SHORT_LENGTH ? id : id.substring(id.length() - SHORT_LENGTH);
    }
}
