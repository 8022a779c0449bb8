/*
 * Checks a remote listing for a newer build of the running app and, when one is found, hands the
 * APK download to the system DownloadManager on the IntentService worker thread.
 * startActionCheckAndDownload builds the intent from the package name and version. onHandleIntent
 * gates it on storage permission and on there being no pending download.
 * handleActionCheckAndDownload compares versions through ApplicationUpdateHelper, and
 * startAPKDownLoad either enqueues the file or registers it. The download id and APK name go into
 * default SharedPreferences, where ApplicationUpdateHelper later reads them to report status,
 * install or clear the update; while an id is stored, further checks are rejected.
 */
package com.norvolin.android.core.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import timber.log.Timber;

import com.norvolin.android.core.utils.ApplicationUpdateHelper;

import java.io.File;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ApplicationUpdateService extends IntentService {
    public static final String ACTION_CHECK_AND_DOWNLOAD = "com.norvolin.android.core.services.ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD";

    /**
     * Holds the per-app folder URL (base URL, short name and a trailing slash). It is used both as
     * the listing page to scan and as the prefix of the APK URL.
     */
    public static final String EXTRA_DL_BASE_URL ="com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_DL_BASE_URL";
    public static final String EXTRA_APP_SIMPLE_NAME="com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_APP_SIMPLE_NAME";
    public static final String EXTRA_APP_VERSION ="com.norvolin.android.core.services.ApplicationUpdateService.EXTRA_APP_VERSION";

    public ApplicationUpdateService() {
        super("ApplicationUpdateService");
    }

    /**
     * Builds the file name the listing is expected to publish, for example short name "foo" and
     * version "1.2.3" give "foo-1_2_3.apk". ApplicationUpdateHelper parses versions back out of
     * names of this same shape.
     */
    private String getApkName(String simpleName, String versionName){
        return simpleName + ApplicationUpdateHelper.APK_APP_NAME_DELIM + versionName.replaceAll("\\.","_") + ApplicationUpdateHelper.APK_EXTENSION;
    }

    private void handleActionCheckAndDownload(String downloadUrl, String appName,
                                              String runningVersion) {

        try {
            // Yields an empty string when no matching APK entry is found, and isUpdateNewer treats
            // that as not newer.
            String publishedVersion = ApplicationUpdateHelper.fetchPublishedVersionInfo(downloadUrl, appName);
            if(ApplicationUpdateHelper.isUpdateNewer(runningVersion,publishedVersion)){
                    startAPKDownLoad(downloadUrl, getApkName(appName,publishedVersion));
            } else {
                Timber.d("Current version (%s) up to date with published version (%s).",runningVersion, publishedVersion);
            }
        } catch (Exception e) {
            // Network, parsing and DownloadManager failures are only logged. A failed check
            // therefore stores no pending download, and a later request can try again.
            Timber.e(e.toString());
        }
    }

    private void saveDownloadToPreference(long downloadId, String apkFileName){
        // The id and name stored here mark a pending update. onHandleIntent refuses new checks
        // while the id is set, and ApplicationUpdateHelper uses both values to query status and to
        // locate the file to install.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(ApplicationUpdateHelper.KEY_DOWNLOAD_ID, downloadId);
        editor.putString(ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME, apkFileName);
        editor.apply();
    }

    private void startAPKDownLoad(String downloadUrl, String apkFileName) throws SecurityException {
        long downloadId;
        // set destination
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // The APK URL is the folder URL with the file name appended, so downloadUrl must end with
        // a slash, as startActionCheckAndDownload ensures.
        String _URL = downloadUrl + apkFileName;
        String _PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        String destination = _PATH + apkFileName;

        File file = new File(destination);
        // A file already present under the same name is registered with DownloadManager as a
        // completed download rather than fetched again, so there is still a download id to store
        // and query later.
        if (file.exists()) {
            Timber.d("Update already downloaded");
            downloadId = downloadManager.addCompletedDownload(apkFileName,apkFileName,false,
                    "application/vnd.android.package-archive",destination,file.length(),false);
        } else {
            // set download folder as public downloads folder
            Timber.d("Starting apk download");
            // Saving straight into the public Downloads folder keeps the path that installUpdate
            // rebuilds from the stored name.
            Uri uri = Uri.parse("file://" + destination);
            // get a request to download a file
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(_URL));
            request.setDestinationUri(uri);
            downloadId = downloadManager.enqueue(request);
        }
        // Runs for both branches, so the stored id always belongs to the download just created or
        // registered.
        saveDownloadToPreference(downloadId,apkFileName);
    }

    /**
     * Starts this service to check for and download an application update from the given
     * base URL. If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionCheckAndDownload(Context context, String baseDLUrl) {
        Intent intent = new Intent(context, ApplicationUpdateService.class);
        try {
            String appShortName, downloadUrl;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The short name is the last dot-separated segment of the package name, for example
            // "com.norvolin.foo" gives "foo". It selects the per-app folder under baseDLUrl.
            appShortName = packageInfo.packageName.substring(packageInfo.packageName.lastIndexOf(".")+1);
            downloadUrl = baseDLUrl + appShortName + "/";
            intent.setAction(ACTION_CHECK_AND_DOWNLOAD);
            intent.putExtra(EXTRA_DL_BASE_URL, downloadUrl);
            intent.putExtra(EXTRA_APP_SIMPLE_NAME,appShortName);
            intent.putExtra(EXTRA_APP_VERSION,packageInfo.versionName);
            // The request is queued behind any earlier ones; the actual checks happen later in
            // onHandleIntent on the worker thread.
            context.startService(intent);
            Timber.d("Starting application update check form %s",downloadUrl);
        } catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException e) {
            // If the package lookup fails, no service start is requested.
            Timber.e(e.toString());
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onHandleIntent(Intent intent) {
        /*
          Start the version check process if there is no
          pending application update/download and at least
          WRITE_EXTERNAL_STORAGE permission is granted.
        * */
        Context context = getApplicationContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean writePermissionGranted, nonePendingUpdate;
        // -1 is the default when no download id has been saved. Any stored id, whether finished or
        // not, blocks a new check until removePendingUpdate clears it.
        nonePendingUpdate = sharedPref.getLong( ApplicationUpdateHelper.KEY_DOWNLOAD_ID, -1) == -1;
        // checkSelfPermission only exists from API 23, so older releases use
        // checkCallingOrSelfPermission.
        if(Build.VERSION.SDK_INT<23)
            writePermissionGranted =  context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        else
            writePermissionGranted = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PackageManager.PERMISSION_GRANTED;

        // Write permission is required because the APK is saved to public external storage.
        if(nonePendingUpdate && writePermissionGranted &&(intent != null)){
            final String action = intent.getAction();
            String baseURLtoCheck, appSimpleName, appVersion;
            baseURLtoCheck = intent.getStringExtra(EXTRA_DL_BASE_URL);
            appSimpleName = intent.getStringExtra(EXTRA_APP_SIMPLE_NAME);
            appVersion = intent.getStringExtra(EXTRA_APP_VERSION);
          // Intents carrying any other action pass the gate but do nothing.
          if (ACTION_CHECK_AND_DOWNLOAD.equals(action)) {
                handleActionCheckAndDownload(baseURLtoCheck, appSimpleName, appVersion);
            }
        }else{
            Timber.w("Version update request (check/download) rejected.");
        }

    }
}
