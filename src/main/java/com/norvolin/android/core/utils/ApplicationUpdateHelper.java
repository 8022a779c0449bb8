/*
 * Supports the update flow around ApplicationUpdateService. Static helpers parse the published
 * version from a web listing and compare versions, while an instance bound to a Context reads the
 * pending download recorded in default SharedPreferences. getDownloadStatus classifies that record
 * as not started, in progress, ready or discarded. installUpdate checks that the downloaded APK
 * carries the running app's signing fingerprint before launching the installer.
 * removePendingUpdate clears the record and the DownloadManager entry, which re-enables new
 * checks, and scheduleDailyVersionCheck sets a repeating alarm that delivers the same check intent
 * the service expects.
 */
package com.norvolin.android.core.utils;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import timber.log.Timber;

import com.norvolin.android.core.helpers.network.settings.NetworkSettingsHelperFactory;
import com.norvolin.android.core.services.ApplicationUpdateService;

import org.joda.time.DateTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApplicationUpdateHelper {

    public static final String APK_APP_NAME_DELIM = "-";
    public static final String APK_EXTENSION = ".apk";

    /**
     * Matches a suffix such as "-1_2_3.apk", with exactly three underscore-separated numeric
     * groups. This is the form getApkName produces and the one isUpdateNewer requires once
     * underscores become dots.
     */
    private static final String APK_SUFFIX_PATTERN = APK_APP_NAME_DELIM + "[0-9]+_[0-9]+_[0-9]+" + APK_EXTENSION;

    public static final String KEY_DOWNLOAD_ID = "com.norvolin.android.core.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_ID";
    public static final String KEY_DOWNLOAD_APK_NAME = "com.norvolin.android.core.utils.ApplicationUpdateHelper.KEY_DOWNLOAD_APK_NAME";

    /**
     * 24 * 60 * 60 * 1000 ms is one day, the repeat period of the version-check alarm.
     */
    private static final int VERSION_UPDATE_REPEAT_INTERVAL = 24 * 60 * 60 * 1000;

    /**
     * Result of getDownloadStatus. updateId stays -1 unless the status is STATUS_READY, and the
     * setters are private so only the outer class fills it in.
     */
    public class DownloadStatus {
        public static final int STATUS_NOT_STARTED = 0;
        public static final int STATUS_IN_PROGRESS = 1;
        public static final int STATUS_READY = 2;
        public static final int STATUS_DISCARDED = 3;

        private long updateId = -1;
        private int updateStatus = STATUS_NOT_STARTED;

        DownloadStatus() {}

        private void setUpdateId(long updateId) {
            this.updateId = updateId;
        }

        private void setUpdateStatus(int updateStatus) {
            this.updateStatus = updateStatus;
        }

        public long getUpdateId() {
            return updateId;
        }

        public int getUpdateStatus() {
            return updateStatus;
        }
    }

    private SharedPreferences mSharedPrefs;
    private Context mContext;

    public ApplicationUpdateHelper(Context context) {
        mContext = context;
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Fetches the page at apkRepoUrl and scans it line by line for the first entry matching the
     * app's APK pattern. It returns "" when the body is missing or nothing matches, and network
     * errors propagate to the caller.
     */
    public static synchronized String fetchPublishedVersionInfo(String apkRepoUrl, String appShortName) throws Exception {
        BufferedReader reader;
        OkHttpClient client = new OkHttpClient();
        String publishedVersion = "";
        String apkFileName;
        Pattern pattern;
        Request request = new Request.Builder()
                .url(apkRepoUrl)
                .build();

        Response response = client.newCall(request).execute();

        if (response.body() != null) {
            InputStream stream = response.body().byteStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            String line = reader.readLine();
            pattern = Pattern.compile(appShortName + ApplicationUpdateHelper.APK_SUFFIX_PATTERN);
            while (line != null) {
                if (pattern.matcher(line).find()) {
                    // Cuts from the app name to the end of ".apk", then keeps the text between the
                    // first "-" and the first ".". For example, a line containing "foo-1_4_0.apk"
                    // yields "1_4_0", which becomes "1.4.0".
                    apkFileName = line.substring(line.indexOf(appShortName + APK_APP_NAME_DELIM), line.indexOf(APK_EXTENSION) + 4);
                    apkFileName = apkFileName.substring(apkFileName.indexOf(APK_APP_NAME_DELIM) + 1, apkFileName.indexOf("."));
                    publishedVersion = apkFileName.replaceAll("_", ".");
                    break;
                }
                line = reader.readLine();
            }
        }
        response.close();
        return publishedVersion;
    }

    private String getAppShortName() {
        PackageInfo packageInfo = getPackageInfo();
        if (packageInfo == null) return "unknown";
        return packageInfo.packageName.substring(packageInfo.packageName.lastIndexOf(".") + 1);
    }

    private String getAuthority() {
        // FileProvider.getUriForFile needs this to equal a declared provider authority; for
        // example, short name "foo" gives "com.norvolin.foo.fileprovider".
        return "com.norvolin." + getAppShortName() + ".fileprovider";
    }

    private long getDailyVersionCheckTime() {

        final int MAX_BUFFER = 180, randomMinutes;
        Random rand = new Random();

        // nextInt(180) returns 0..179, so the first check lands 5 to 184 minutes after the next
        // local midnight, with a different offset on each call.
        randomMinutes = rand.nextInt(MAX_BUFFER) + 5;

        return new DateTime().plusDays(1).withTimeAtStartOfDay().plusMinutes(randomMinutes).getMillis();
    }

    private Uri getFileURI(String filePath) {
        Uri fileUri;
        if (Build.VERSION.SDK_INT < 24) {
            fileUri = Uri.parse("file://" + filePath);
        } else {
            fileUri = FileProvider.getUriForFile(mContext, getAuthority(), new File(filePath));
        }
        return fileUri;
    }

    private String getFingerprint(Signature signature) {
        StringBuilder hexString = new StringBuilder();
        byte[] byteArray = signature.toByteArray();
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA1");
            md.update(byteArray);
            byte[] digest = md.digest();

            for (byte d : digest) {
                // Each digest byte is masked to 0..255 and written as two lowercase hex digits,
                // for example byte -1 gives "ff" and byte 10 gives "0a". If SHA1 is unavailable,
                // the result is an empty string.
                String hex = Integer.toString(d & 0xFF, 16);

                if (hex.length() == 1) {
                    hex = "0" + hex;
                }

                hexString.append(hex);
            }
        } catch (NoSuchAlgorithmException e1) {
            Timber.e(e1.toString());
        }

        return hexString.toString();
    }

    private PackageInfo getPackageInfo() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e.toString());
        }
        return packageInfo;
    }

    private String getVersionFromApkName(String apkName) {
        // Reads the version back from a stored name such as "foo-1_4_0.apk" by taking the text
        // between the first "-" and the first "." and turning underscores into dots, which gives
        // "1.4.0".
        return apkName.substring(apkName.indexOf(APK_APP_NAME_DELIM) + 1, apkName.indexOf(".")).replaceAll("_", ".");
    }

    private boolean isSignatureValid(String apkFilePath) {
        boolean haveSameSignature;

        PackageInfo downloadedApkPackageInfo, currentPackageInfo;
        String downloadedFingerprint, currentFingerprint;
        try {
            currentPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signer of each package is compared.
            currentFingerprint = getFingerprint(currentPackageInfo.signatures[0]);
            downloadedApkPackageInfo = mContext.getPackageManager().getPackageArchiveInfo(apkFilePath, PackageManager.GET_SIGNATURES);
            // An unreadable or corrupt archive yields no package info
            if (downloadedApkPackageInfo == null) return false;
            downloadedFingerprint = getFingerprint(downloadedApkPackageInfo.signatures[0]);

            // An empty current fingerprint counts as a mismatch, so two empty digests never pass
            // as equal.
            haveSameSignature = (currentFingerprint.length() > 0) && currentFingerprint.equals(downloadedFingerprint);

        } catch (PackageManager.NameNotFoundException e1) {
            haveSameSignature = false;
            Timber.e(e1.toString());
        }

        return haveSameSignature;
    }

    /**
     * Compares dotted versions part by part from the left and stops at the first difference. For
     * example, current "1.2.10" and published "1.3.0" differ at the second part, and 3 > 2, so it
     * returns true; equal versions return false.
     */
    public static synchronized boolean isUpdateNewer(String currentVersion, String publishedVersion) {

        boolean foundNewer = false;

        if ((currentVersion == null) || (publishedVersion == null)) return false;

        String[] p, c;
        p = publishedVersion.split("\\.");
        c = currentVersion.split("\\.");

        // Both versions must have exactly three parts, so "" or "1.2" returns false.
        if ((p.length != 3) || (c.length != 3)) return false;

        try {
            for (int i = 0; i < p.length; i++) {
                if (Integer.parseInt(p[i]) > Integer.parseInt(c[i])) {
                    foundNewer = true;
                    break;
                } else if (Integer.parseInt(p[i]) < Integer.parseInt(c[i])) {
                    break;
                }
            }
        } catch (NumberFormatException e) {
            // foundNewer is still false whenever parsing is reached, so a non-numeric part makes
            // the method return false.
            Timber.e(e.toString());
        }

        return foundNewer;
    }

    public DownloadStatus getDownloadStatus(String currentVersion) {
        final DownloadStatus status = new DownloadStatus();
        long downloadId;
        String apkName, apkVersion;

        downloadId = mSharedPrefs.getLong(KEY_DOWNLOAD_ID, -1);
        apkName = mSharedPrefs.getString(KEY_DOWNLOAD_APK_NAME, "");

        // Having no stored id or no stored name means there is no pending download.
        if ((downloadId != -1) && (apkName.length() > 0)) {
            apkVersion = getVersionFromApkName(apkName);
            DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // A stored APK that is not newer than the running version is dropped together with its
            // DownloadManager entry, as it is when no DownloadManager is available.
            if (!isUpdateNewer(currentVersion, apkVersion) || (manager == null)) {
                //Clean up obsolete apk download data and skip running update
                removePendingUpdate(downloadId, manager);
                status.setUpdateStatus(DownloadStatus.STATUS_DISCARDED);
            } else {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                // Counting rows filtered by this id and STATUS_SUCCESSFUL tells whether the
                // download has finished; any other state is reported as in progress.
                query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                Cursor cursor = manager.query(query);
                long size = (long) cursor.getCount();
                cursor.close();

                if (size > 0) {
                    status.setUpdateId(downloadId);
                    status.setUpdateStatus(DownloadStatus.STATUS_READY);
                } else {
                    status.setUpdateStatus(DownloadStatus.STATUS_IN_PROGRESS);
                }
            }
        } else {
            status.setUpdateStatus(DownloadStatus.STATUS_NOT_STARTED);
        }

        return status;
    }

    public void installUpdate(long updateId) {
        File file;
        Uri fileUri;
        Intent intent;
        String filePathName, fileName;
        DownloadManager manager;

        manager = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE));
        // Rebuilds the path from the public Downloads folder and the stored name, matching where
        // ApplicationUpdateService saves the file.
        filePathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        fileName = mSharedPrefs.getString(KEY_DOWNLOAD_APK_NAME, "");
        filePathName = filePathName + fileName;

        if (!fileName.isEmpty()) {
            file = new File(filePathName);
            if (file.exists() && (manager != null)) {
                // Installation proceeds only when the archive is signed with the same certificate
                // as the running app. Every failure branch clears the pending record so that a new
                // check can run.
                if (isSignatureValid(filePathName)) {
                    //Start the installation process
                    intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK lets mContext start the installer even when it is not an Activity,
                    // and the read grant lets the installer open a FileProvider URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    fileUri = getFileURI(filePathName);
                    if (fileUri != null) {
                        // The MIME type comes from DownloadManager for updateId, so the id must
                        // refer to this APK's download.
                        intent.setDataAndType(fileUri, manager.getMimeTypeForDownloadedFile(updateId));
                        mContext.startActivity(intent);
                    } else {
                        removePendingUpdate(updateId, manager);
                    }
                } else {
                    Timber.e("Signature of downloaded APK doesn't match. APK won't be installed!");
                    removePendingUpdate(updateId, manager);
                }
            } else {
                Timber.e("Downloaded update lost. Installation not possible!");
                removePendingUpdate(updateId, manager);
            }
        } else {
            Timber.e("Downloaded update lost. Installation not possible!");
            removePendingUpdate(updateId, manager);
        }
    }

    synchronized public void removePendingUpdate(long updateId, DownloadManager manager) {
        //Clean up obsolete apk download data and skip running update

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.remove(KEY_DOWNLOAD_ID);
        editor.remove(KEY_DOWNLOAD_APK_NAME);
        editor.apply();
        // Clearing both keys lifts the pending-update gate in ApplicationUpdateService.
        // DownloadManager.remove also deletes the downloaded file, if there is one.
        if (manager != null) manager.remove(updateId);
    }

    public void scheduleDailyVersionCheck() {

        AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr == null) {
            Timber.e("Context.ALARM_SERVICE service not available");
            return;
        }

        Intent intent = new Intent(mContext, ApplicationUpdateService.class);

        try {

            String appSimpleName, baseUrl;
            final PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            appSimpleName = packageInfo.packageName.substring(packageInfo.packageName.lastIndexOf(".") + 1);
            // Builds the same folder URL and extras as startActionCheckAndDownload, so
            // onHandleIntent handles alarm-triggered checks the same way as direct ones.
            baseUrl = NetworkSettingsHelperFactory.getNetworkSettingsHelper().getUpdateUrl() + appSimpleName + "/";
            intent.setAction(ApplicationUpdateService.ACTION_CHECK_AND_DOWNLOAD);
            intent.putExtra(ApplicationUpdateService.EXTRA_DL_BASE_URL, baseUrl);
            intent.putExtra(ApplicationUpdateService.EXTRA_APP_SIMPLE_NAME, appSimpleName);
            intent.putExtra(ApplicationUpdateService.EXTRA_APP_VERSION, packageInfo.versionName);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this
            // again replaces the earlier alarm instead of adding a second one.
            PendingIntent service = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                    getDailyVersionCheckTime(),
                    VERSION_UPDATE_REPEAT_INTERVAL,
                    service);
        } catch (PackageManager.NameNotFoundException | IndexOutOfBoundsException e) {
            Timber.e(e.toString());
        }
    }
}
