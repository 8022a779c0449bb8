/*
 * Collects a snapshot of the device and serializes it to JSON with Gson: Bluetooth name, Android
 * ID, first IMEI, model, SDK level, kernel version and the versions of six known packages.
 * gatherData fills the fields once a Context is available. Along the way, gatherAppInfo feeds each
 * found package into addApplicationInfo, which keeps installedApps as one string of
 * "package-version" entries joined by ";". getInstalledAppVersion parses that same string back, so
 * both depend on the two delimiter constants below. currentApplication and userId are set only
 * through their setters.
 */
package com.norvolin.android.core.models;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import timber.log.Timber;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.Locale;

public class AndroidDevice implements Serializable
{
    /**
     * Fields start as "", so JSON from an object that never ran gatherData still has these keys,
     * with empty values; Gson by default leaves out null fields such as currentApplication and
     * userId until they are set.
     */
    private String name = "";
	private String id = "";
    private String modelNumber = "";
    /**
     * Example: "com.norvolin.haccp-2.4.0;com.norvolin.inventory-1.0.0"; addApplicationInfo adds no
     * leading or trailing ";".
     */
    private String installedApps = "";
    private String androidVersion = "";
    private String kernelVersion = "";
    private String imei = "";

    private String currentApplication;
    private Integer userId;

    public static final String REQUEST_ID = "DEVICE_RQ";

    public static final String APP_INFO_DELIMITER = "-";
    public static final String APP_LIST_DELIMITER = ";";

    /**
     * Flags 0 ask for only the basic package fields, which include versionName. A package that is
     * not installed throws NameNotFoundException; it is logged and skipped, and installedApps
     * stays as it was.
     */
    private void gatherAppInfo(String app, PackageManager pm) {
        try {
            PackageInfo pi = pm.getPackageInfo(app, 0);
            addApplicationInfo(pi.packageName, pi.versionName);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Timber.d("Application " + app + " not installed.");
        }
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private String getFirstImei(Context context) {
        if (noPhoneStatePermission(context)) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // From Android 10 only privileged apps may read the IMEI, whatever the phone state
        // permission; others get "".
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        (telephonyManager.getPhoneCount() > 1 ? telephonyManager.getImei(0) : telephonyManager.getImei())
                        : (telephonyManager.getPhoneCount() > 1 ? telephonyManager.getDeviceId(0) : telephonyManager.getDeviceId());
            } else {
                return telephonyManager.getDeviceId();
            }
        } catch (SecurityException e) {
            return "";
        }
    }

    private boolean noPhoneStatePermission(Context context) {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                permission.READ_PHONE_STATE);
        return permissionCheck != PackageManager.PERMISSION_GRANTED;
    }

    public static final String APP_NAME_HACCP = "com.norvolin.haccp";
    public static final String APP_NAME_INVENTORY = "com.norvolin.inventory";
    public static final String APP_NAME_CONTAMINATION = "com.norvolin.contamination";
    public static final String APP_NAME_TRANSPORTATION = "com.norvolin.transportation";
    public static final String APP_NAME_DELIVERY = "com.norvolin.delivery";
    public static final String APP_NAME_HACCP2 = "com.norvolin.haccp2";

    public void addApplicationInfo(String applicationName, String applicationVersion) {
        // String.matches needs the whole name to match one of the six alternatives, so other
        // packages and partial names are ignored; a null name is ignored too.
        if (applicationName != null && applicationName.matches(APP_NAME_HACCP+"|"+APP_NAME_INVENTORY+"|"+APP_NAME_CONTAMINATION+"|"+APP_NAME_TRANSPORTATION+"|"+APP_NAME_DELIVERY+"|"+APP_NAME_HACCP2)) {
            // Two-part versions are padded to three parts, e.g. "2.4" becomes "2.4.0".
            if (applicationVersion.split("\\.").length == 2) applicationVersion += ".0";
            String installedApp = applicationName + APP_INFO_DELIMITER + applicationVersion;

            // The delimiter keeps one package from matching another that it prefixes (haccp and
            // haccp2), and the whole old version, up to the next entry, is replaced.
            if (installedApps.contains(applicationName + APP_INFO_DELIMITER)) {
                // Example: with "com.norvolin.haccp-2.4.0;com.norvolin.inventory-1.0.0", adding
                // inventory "1.1" pads it to "1.1.0". The pattern "com.norvolin.inventory-[^;]*"
                // then matches "com.norvolin.inventory-1.0.0", and replaceFirst puts
                // "com.norvolin.inventory-1.1.0" in its place, keeping the entry's position.
                String oldAppInfoPattern = applicationName + APP_INFO_DELIMITER + "[^" + APP_LIST_DELIMITER + "]*";
                installedApps = installedApps.replaceFirst(oldAppInfoPattern, installedApp);
            } else {
                // The separator goes in only when an entry already precedes it, so the first entry
                // gets no leading ";".
                installedApps += !installedApps.isEmpty() ? APP_LIST_DELIMITER : "";
                installedApps += installedApp;
            }
        }
    }

    /**
     * Overwrites the device fields on each call, but updates installedApps in place: entries for
     * packages found again are replaced, and entries already present stay even when the package is
     * no longer found.
     */
    @SuppressLint("HardwareIds")
    public void gatherData(Context context){
        BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
        id = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
        imei = getFirstImei(context);

        // getName may return null, so name falls back to "", as it does when there is no Bluetooth
        // adapter.
        this.name = (bluetoothAdapter != null && bluetoothAdapter.getName() != null) ? bluetoothAdapter.getName() : "";

        this.modelNumber = Build.MODEL;
        // The SDK level as a decimal string, e.g. "29" on Android 10.
        this.androidVersion = String.format(Locale.getDefault(), "%d", Build.VERSION.SDK_INT);
        // System.getProperty returns null when the property is unset, so kernelVersion can be null
        // after this call.
        this.kernelVersion = System.getProperty("os.version");

        // Haccp App
        gatherAppInfo(APP_NAME_HACCP, context.getPackageManager());
        // Inventory App
        gatherAppInfo(APP_NAME_INVENTORY, context.getPackageManager());
        // Contamination App
        gatherAppInfo(APP_NAME_CONTAMINATION, context.getPackageManager());
        // Transportation App
        gatherAppInfo(APP_NAME_TRANSPORTATION, context.getPackageManager());
        // Delivery App
        gatherAppInfo(APP_NAME_DELIVERY, context.getPackageManager());
        // Haccp2 App
        gatherAppInfo(APP_NAME_HACCP2, context.getPackageManager());
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public String getCurrentApplication() {
        return currentApplication;
    }

    public String getId() {
        return id;
    }

    public String getImei() {
        return imei;
    }

    /**
     * Example: in "com.norvolin.haccp-2.4.0;com.norvolin.inventory-1.0.0", inventory's entry
     * starts at "com.norvolin.inventory-". No ";" follows it, so the end is the string length,
     * giving "com.norvolin.inventory-1.0.0". Returns "" for a null or absent name.
     */
    public String getInstalledAppVersion(String appName) {
        if (appName != null && installedApps.contains(appName + APP_INFO_DELIMITER)) {
            String appInfo;
            if (installedApps.contains(APP_LIST_DELIMITER)) {
                int appStartIndex = installedApps.indexOf(appName + APP_INFO_DELIMITER);
                int appEndIndex = installedApps.indexOf(APP_LIST_DELIMITER, appStartIndex);
                if (appEndIndex == -1) appEndIndex = installedApps.length();
                appInfo = installedApps.substring(appStartIndex, appEndIndex);
            } else {
                appInfo = installedApps;
            }

            // The text after the first "-" is the version because none of the six accepted package
            // names contains a hyphen.
            int versionStartIndex = appInfo.indexOf(APP_INFO_DELIMITER);
            return appInfo.substring(versionStartIndex + 1);
        }
        return "";
    }

    public String getInstalledApps() {
        return installedApps;
    }

    public String getKernelVersion() {
        return kernelVersion;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getName() {
        return name;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setCurrentApplication(String currentApplication) {
        this.currentApplication = currentApplication;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setInstalledApps(String installedApps) {
        this.installedApps = installedApps;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Gson skips static fields, so the constants are not written; each instance field becomes a
     * key named after it.
     */
    public String toJsonString(){
        return new Gson().toJson(this);
    }
}
