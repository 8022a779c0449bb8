/*
 * Reads four network settings from the default shared preferences and falls back to string
 * resources when a key is unset. Every getter reads the preferences again, so a value saved under
 * one of these keys shows on the next call. Nothing here writes them.
 */
package com.norvolin.android.core.helpers.network.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvolin.android.core.R;

/**
 * Server address, API credentials and the update check's download address, read from the default
 * shared preferences with the defaults in resources.
 */
public class NetworkSettingsHelper {
    public static final String KEY_BASE_URL = "com.norvolin.android.core.settings.BASE_URL";
    public static final String KEY_USERNAME = "com.norvolin.android.core.settings.USERNAME";
    public static final String KEY_PASSWORD = "com.norvolin.android.core.settings.PASSWORD";
    public static final String KEY_UPDATE_URL = "com.norvolin.android.core.settings.UPDATE_URL";

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Package-private, so only code in this package can create instances.
     */
    NetworkSettingsHelper(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getBaseUrl() {
        // The resource default is looked up on every call, even when a stored value exists,
        // because Java evaluates the argument first.
        return preferences.getString(KEY_BASE_URL, context.getString(R.string.settings_default_base_url));
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, context.getString(R.string.settings_default_username));
    }

    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, context.getString(R.string.settings_default_password));
    }

    public String getUpdateUrl() {
        return preferences.getString(KEY_UPDATE_URL, context.getString(R.string.settings_default_update_url));
    }
}
