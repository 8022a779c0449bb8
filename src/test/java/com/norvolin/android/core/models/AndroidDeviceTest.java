/*
 * Checks that AndroidDevice keeps apart two packages where one name prefixes the other: with only
 * APP_NAME_HACCP2 added, the version for APP_NAME_HACCP is "".
 */
package com.norvolin.android.core.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AndroidDeviceTest {
    @Test
    public void aPackageIsNotTakenForAnotherThatItPrefixes() {
        AndroidDevice device = new AndroidDevice();
        device.addApplicationInfo(AndroidDevice.APP_NAME_HACCP2, "2.1");
        assertEquals("", device.getInstalledAppVersion(AndroidDevice.APP_NAME_HACCP));

        device.addApplicationInfo(AndroidDevice.APP_NAME_HACCP, "1.4.2");
        // The version "2.1" comes back as "2.1.0", and the entries are joined with ";" in the
        // order they were added.
        assertEquals("com.norvolin.haccp2-2.1.0;com.norvolin.haccp-1.4.2", device.getInstalledApps());
        assertEquals("1.4.2", device.getInstalledAppVersion(AndroidDevice.APP_NAME_HACCP));
        assertEquals("2.1.0", device.getInstalledAppVersion(AndroidDevice.APP_NAME_HACCP2));
    }
}
