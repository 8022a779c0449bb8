package com.norvolin.android.core;

import android.app.Application;
import android.content.Context;

/**
 * Base of the company's applications. Keeps the application context for the core helpers that are
 * handed out without one.
 */
public abstract class BaseApplication extends Application {
    public static final String DEVICE_PREFERENCES = "com.norvolin.android.core.DEVICE_PREFERENCES";

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public abstract BaseApplication getInstance();
}
