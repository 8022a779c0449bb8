/*
 * Robolectric tests of ApplicationUpdateHelper, the update service and CountdownService. The first
 * test follows a boot broadcast to a started IntentService, run by Services.runStarted, then to a
 * DownloadManager request whose id is kept in preferences. It then checks that an APK signed
 * unlike the running app is refused. The second test reads back the daily alarm set by
 * scheduleDailyVersionCheck. The third advances the main looper's clock instead of waiting in real
 * time.
 */
package com.norvolin.android.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelper;
import com.norvolin.android.core.utils.ApplicationUpdateHelper;
import com.norvolin.delivery.Services;
import com.norvolin.delivery.TestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class UpdateCheckAndCountdownTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBootCheckDownloadsANewerPublishedApkAndAForeignOneIsRefused() throws Exception {
        // Storage permission is granted before the download is requested.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NetworkSettingsHelper.KEY_UPDATE_URL, TestApplication.backend.getBaseUrl() + "apk/").commit();
        // The broadcast reaches receivers only when the looper idles, and the service it starts
        // runs only through runStarted, so the three steps must come in this order.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Services.runStarted(app);

        // -1 is read back when no download id was stored.
        long downloadId = PreferenceManager.getDefaultSharedPreferences(app).getLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, -1);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The expected address adds the "delivery/" folder and the file name of version 1.2.0 to
        // the configured update address.
        assertEquals(TestApplication.backend.getBaseUrl() + "apk/delivery/delivery-1_2_0.apk",
                shadowOf(shadowOf(downloads).getRequest(downloadId)).getUri().toString());

        ApplicationUpdateHelper helper = new ApplicationUpdateHelper(app);
        ApplicationUpdateHelper.DownloadStatus status = helper.getDownloadStatus("1.0.0");
        // With "1.0.0" passed in, the downloaded 1.2.0 is reported as STATUS_READY.
        assertEquals(ApplicationUpdateHelper.DownloadStatus.STATUS_READY, status.getUpdateStatus());

        // An APK that is not signed like the running app is not installed, and the update is dropped.
        PackageInfo running = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // The running package gets a signature of its own, and the reinstall makes the package
        // manager report it.
        running.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(running);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "delivery-1_2_0.apk");
        apk.getParentFile().mkdirs();
        // Three bytes make a file at the expected download path that carries none of that
        // signature.
        Files.write(apk.toPath(), new byte[]{0, 1, 2});
        helper.installUpdate(status.getUpdateId());
        // No installer activity is started for the refused file.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Refusing the file also resets the status to STATUS_NOT_STARTED.
        assertEquals(ApplicationUpdateHelper.DownloadStatus.STATUS_NOT_STARTED, helper.getDownloadStatus("1.0.0").getUpdateStatus());
    }

    @Test
    public void theDailyAlarmStartsTheVersionCheckAtTheSetAddress() {
        String updateUrl = TestApplication.backend.getBaseUrl() + "apk/";
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(NetworkSettingsHelper.KEY_UPDATE_URL, updateUrl).commit();
        new ApplicationUpdateHelper(app).scheduleDailyVersionCheck();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean daily = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. Because of |=, one matching alarm
            // among all those scheduled is enough.
            daily |= alarm.getIntervalMs() == 24 * 60 * 60 * 1000
                    && shadowOf(alarm.operation).getSavedIntent().getAction().equals(ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD)
                    && shadowOf(alarm.operation).getSavedIntent().getStringExtra(ApplicationUpdateService.EXTRA_DL_BASE_URL).equals(updateUrl + "delivery/")
                    && alarm.getTriggerAtMs() > System.currentTimeMillis();
        }
        assertTrue(daily);
    }

    @Test
    public void countdownTicksEveryTenMinutesAndEndsAfterTenHours() {
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter(CountdownService.ACTION_COUNTDOWN_TICK);
        filter.addAction(CountdownService.ACTION_COUNTDOWN_FINISHED);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        // The arguments are flags 0 and start id 1.
        Robolectric.buildService(CountdownService.class).create().startCommand(0, 1);
        // idleFor moves the paused main looper clock forward and runs every message that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(CountdownService.ACTION_COUNTDOWN_TICK, broadcasts.get(0).getAction());
        long left = broadcasts.get(broadcasts.size() - 1).getLongExtra(CountdownService.COUNTDOWN_TIME_LEFT, 0);
        // The time left must lie in (32,400,000, 36,000,000] ms, that is, more than 9 hours and at
        // most 10.
        assertTrue(left <= Duration.ofHours(10).toMillis() && left > Duration.ofHours(9).toMillis());

        // Ten more hours bring the total past ten hours, so the last broadcast must be the finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(10));
        assertEquals(CountdownService.ACTION_COUNTDOWN_FINISHED, broadcasts.get(broadcasts.size() - 1).getAction());
    }
}
