/*
 * Downloads an APK on the IntentService worker thread, reports progress and the final outcome to a
 * caller-supplied ResultReceiver, and passes a finished file to PackageUtils for installation.
 * startAction puts the URL and receiver into an intent. onHandleIntent turns a URL that does not
 * end in .apk into the Location of a 302 reply, then downloadApk picks a directory and either
 * reuses a file that is already complete or streams the body into a temporary file, which it
 * renames on success. A bound client can stop the copy between buffer reads through ServiceBinder.
 * The expected length and final path are kept in a private SharedPreferences file, so a later run
 * can tell that a file is already complete.
 */
package com.norvezo.cartoon.download;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.norvezo.cartoon.utils.FileUtils;
import com.norvezo.cartoon.utils.IOUtils;
import com.norvezo.cartoon.utils.NetWorkUtils;
import com.norvezo.cartoon.utils.PackageUtils;
import com.norvezo.cartoon.utils.SharedPreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadApkService extends IntentService {
    /**
     * This header name and value are sent only on the redirect-resolving request, never on the
     * file download itself.
     */
    private static final String REQUEST_REFERER = "Referer";
    private static final String REQUEST_VALUE_URL = "http://qq.pinyin.cn/";
    public static final String TAG = "DownloadApkService";
    public static final String DOWNLOAD_APK_URL = "https://config.qqpy.sogou.com/QQinput/download/dl?t=android_recommand";
    /**
     * Keys in the "DownloadApkService" preferences file. The path is removed at the start of each
     * attempt, written with the length once the server answers 200, and written again after the
     * rename.
     */
    public static final String SP_KEY_CONTENT_LENGTH = "contentLength";
    public static final String SP_KEY_FILE_PATH = "filePath";
    /**
     * Bundle key for a DownloadStatus code. Final and failure messages carry it; progress messages
     * do not.
     */
    public static final String KEY_STATUS = "status";
    private SharedPreferences sharedPreferences;
    /**
     * There is one binder per service object, so every client that binds shares the same cancel
     * flag.
     */
    private ServiceBinder serviceBinder = new ServiceBinder();
    /**
     * Codes sent under KEY_STATUS. The receiver reads them together with the RESULT_OK or
     * RESULT_CANCELED result code.
     */
    public static class DownloadStatus {
        //下载成功
        public static final int STATUS_SUCCESS = 0;
        //用户主动取消下载
        public static final int STATUS_CANCEL = 1;
        //连接失败
        public static final int STATUS_CONNECT_FAIL = 2;
        //下载失败
        public static final int STATUS_DOWNLOAD_FAIL = 3;
      //sd不够存储
        public static final int STATUS_SDCARD_NOT_ENOUGH = 4;

    }
    public static class ServiceBinder extends Binder {
        /**
         * volatile because a bound client sets the flag on its own thread while the worker thread
         * reads it inside the copy loop.
         */
        private volatile boolean cancel;
        public void cancelDownloadService() {
            this.cancel = true;
        }

        public boolean isCancel() {
            return cancel;
        }
    }

    /**
     * IntentService needs a name for its worker thread, and the system creates the service through
     * this no-argument constructor.
     */
    public DownloadApkService() {
        super("DownloadApkService");
    }

    public DownloadApkService(String name) {
        super("DownloadApkService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here and not in a field initializer, because the Context cannot be used before
        // onCreate. The helper methods still check it for null.
        sharedPreferences = this.getSharedPreferences("DownloadApkService", Context.MODE_PRIVATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding only hands out the shared binder so a client can cancel. A download starts only
        // through startService.
        return serviceBinder;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Comes from startAction. downloadApk calls send on it without a null check, so it must be
        // present.
        ResultReceiver rec = intent.getParcelableExtra("receiver");
        String downloadUrl = intent.getStringExtra("url");
        String realDownloadUrl = "";
        if (TextUtils.isEmpty(downloadUrl)) {
            Toast.makeText(getApplicationContext(), "网络连接异常，请稍后重试!", Toast.LENGTH_SHORT).show();
            return;
        }
        // A URL ending in .apk is downloaded as is. Any other URL is treated as a redirector and
        // replaced by the Location of its 302 reply.
        if (!downloadUrl.endsWith(".apk")) {
            realDownloadUrl = getRealDownloadUrl(downloadUrl);
        } else {
            realDownloadUrl = downloadUrl;
        }
        // An empty result means no network, an I/O error or a reply other than 302. The user sees
        // a toast and the receiver gets nothing.
        if (TextUtils.isEmpty(realDownloadUrl)) {
            Toast.makeText(getApplicationContext(), "网络连接异常，请稍后重试!", Toast.LENGTH_SHORT).show();
            return;
        }
        downloadApk(realDownloadUrl, rec);
    }

    private String getRealDownloadUrl(String downloadUrl) {
        String location = "";
        HttpURLConnection connection = null;
        try {
            // Returns the empty string without connecting when the device is offline.
            if (!NetWorkUtils.isNetAvailable(getApplicationContext())) {
                return location;
            }
            URL url = new URL(downloadUrl);
            // connection
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");
            // The static call turns off automatic redirects for every HttpURLConnection created
            // later in the process. The instance call covers this connection, which must see the
            // 302 itself to read Location.
            HttpURLConnection.setFollowRedirects(false);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty(REQUEST_REFERER, REQUEST_VALUE_URL);
            connection.connect();
            int responseCode = connection.getResponseCode();
            Log.d(TAG, "redirect~~~~~~~responseCode=" + responseCode);
            // Only 302 is accepted; 301, 303 or 307 leave location empty.
            if (HttpURLConnection.HTTP_MOVED_TEMP == responseCode) {
                location = connection.getHeaderField("Location");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is always released before
            // returning.
            IOUtils.close(connection);
        }
        return location;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * The app's private data directory, used as the fallback when external storage cannot be
     * written.
     */
    public static String getRootDir(Context context) {
        String dataDir = context.getApplicationInfo().dataDir;
        return dataDir;
    }

    /**
     * True only in the fully mounted state; a read-only mount counts as absent.
     */
    public static boolean exist() {
        String sdState = Environment.getExternalStorageState();
        return sdState.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Uses external storage when it is mounted and, on API 23 and above, write permission is
     * already granted. Otherwise it uses the private data directory, so the result is never null.
     */
    private File getParentDirectory() {
        File parentDirectory = null;
        if (exist()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!requestPermission(this)) {
                    String rootDir = getRootDir(this);
                    parentDirectory = new File(rootDir);
                    return parentDirectory;
                }
            }

            parentDirectory = Environment.getExternalStorageDirectory();
        } else {
            String rootDir = getRootDir(this);
            parentDirectory = new File(rootDir);
        }
        return parentDirectory;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean requestPermission(Context context) {
        boolean isPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                isPermission = false;
            }
        }
        return isPermission;
    }

    /**
     * Streams path to disk and sends progress to rec. Each route through the method ends with one
     * message that carries KEY_STATUS, after which the file is installed or the leftovers are
     * deleted.
     */
    private void downloadApk(String path, ResultReceiver rec) {
        // These defaults describe failure. Only a finished, uncancelled copy switches them to
        // success and RESULT_OK.
        int status = DownloadStatus.STATUS_DOWNLOAD_FAIL;
        int resultCode = Activity.RESULT_CANCELED;
        String filePath = "";
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        String parentDir = "";
        File desfile = null;
        File file = null;
        boolean isCancel = false;
        // 清除缓存
        if (!TextUtils.isEmpty(path) && path.lastIndexOf("/") != -1) {
            // The stored path is dropped first. It is written again only after the server answers
            // 200.
            clearDownloadApkPath();
            String fileName = path.substring(path.lastIndexOf("/"));
            File parentDirectory = getParentDirectory();
            if (!parentDirectory.exists()) {
                parentDirectory.mkdirs();
            }
            Log.d(TAG, "~~~~~~parentDirectory=" + parentDirectory.getAbsolutePath());
            filePath = parentDirectory.getAbsolutePath() + fileName;
            parentDir = parentDirectory.getAbsolutePath();
            desfile = new File(parentDirectory.getAbsolutePath(), fileName);
            // Falls back to 13 * 1024 * 1024 = 13,631,488 bytes when no length has been stored.
            int contentLength = getContentLength();
            // A file at least as long as the last recorded length counts as finished. The service
            // sends progress 100 and success, then starts the install without any network call.
            if (desfile.exists() && desfile.length() >= contentLength) {//已存在完整文件，直接安装
                Bundle bundle = new Bundle();
                bundle.putInt("progress", 100);
                bundle.putString("path", filePath);
                bundle.putInt(KEY_STATUS, DownloadStatus.STATUS_SUCCESS);
                rec.send(Activity.RESULT_OK, bundle);
                PackageUtils.installApk(getApplicationContext(), filePath);
                return;
            }
        }
        // 通过ResultReceiver回传进度
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(path)) {
            try {
                // When offline, the receiver gets STATUS_CONNECT_FAIL with RESULT_CANCELED, and no
                // connection is opened.
                if (!NetWorkUtils.isNetAvailable(getApplicationContext())) {
                    status = DownloadStatus.STATUS_CONNECT_FAIL;
                    bundle.putInt(KEY_STATUS, DownloadStatus.STATUS_SDCARD_NOT_ENOUGH);
                    bundle.putInt(KEY_STATUS, status);
                    rec.send(Activity.RESULT_CANCELED, bundle);
                    return;
                }
                URL url = new URL(path);
                // Only https is fetched. Any other scheme is thrown as MalformedURLException
                // before connecting, and the run ends with STATUS_DOWNLOAD_FAIL.
                if (!"https".equals(url.getProtocol())) {
                    throw new MalformedURLException("not https: " + path);
                }
                // connection
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(5000);
                connection.setConnectTimeout(5000);
                connection.setRequestMethod("GET");
                connection.connect();
                int responseCode = connection.getResponseCode();
                Log.d(TAG, "~~~~~~~~~~~~responseCode=" + responseCode);
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    int contentLength = connection.getContentLength();
                    // Checks free space for the advertised length before anything is written. If
                    // space is short, the run ends with STATUS_SDCARD_NOT_ENOUGH and an empty
                    // path, before the temporary file exists.
                    boolean hasSpecificEnoughSpace = FileUtils.hasSpecificEnoughSpace(contentLength);
                    if (!hasSpecificEnoughSpace) {
                        bundle.putInt(KEY_STATUS, DownloadStatus.STATUS_SDCARD_NOT_ENOUGH);
                        bundle.putString("path", "");
                        rec.send(Activity.RESULT_CANCELED, bundle);
                        return;
                    }
                    Log.d(TAG, "~~~~~~~~~~~~contentLength=" + contentLength);
                    // Stored before the copy starts, so the completeness check on the next run
                    // compares against this server's length.
                    saveContentLengthAndPath(contentLength, filePath);
                    // Bytes go to a temporary file, named by the current time in milliseconds, in
                    // the same directory. A partly written download therefore never carries the
                    // final .apk name.
                    file = new File(parentDir, System.currentTimeMillis() + "");
                    if (file != null && !file.exists()) {
                        file.createNewFile();
                    }
                    inputStream = connection.getInputStream();
                    fileOutputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[2048];
                    int currentSize = 0;
                    int totalSize = connection.getContentLength();
                    System.out.println("~~~~~~totalSize=" + totalSize);
                    int lastPercent = 0;
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        // Cancel is checked once per buffer read, so the bytes just read are
                        // dropped. The flag is reset here so the next queued download does not
                        // stop at once.
                        if (serviceBinder != null && serviceBinder.isCancel()) {
                            isCancel = true;
                            serviceBinder.cancel = false;
                            if (desfile != null && desfile.exists()) {
                                FileUtils.deleteFile(desfile);
                            }
                            break;
                        }
                        fileOutputStream.write(buffer, 0, len);
                        currentSize += len;
                        // The 100L makes the product a long, so it does not overflow beyond about
                        // 21,474,836 bytes. For example, 6,815,744 of 13,631,488 bytes gives 50.
                        int percent = (int) (currentSize * 100L / totalSize);
                        int progress = 0;
                        // A message is sent only when the percentage rises by at least one point,
                        // which caps progress sends at about one hundred per download.
                        if (percent - lastPercent >= 1) {
                            bundle = new Bundle();
                            bundle.putInt("currentSize", currentSize);
                            bundle.putInt("totalSize", totalSize);
                            // The first 20% of bytes fill the first half of the reported bar.
                            // Percent 10 gives 25 and 20 gives 50; 60 gives 50 + 40*50/80 = 75,
                            // and 100 gives 100.
                            if (percent <= 20) {
                                progress = percent * 50 / 20;
                            } else {
                                progress = 50 + (percent - 20) * 50 / 80;
                            }
                            bundle.putInt("progress", progress);
                            rec.send(Activity.RESULT_OK, bundle);
                            lastPercent = percent;
                        }
                    }
                    // A loop that ends without a cancel counts as success. The final message
                    // reuses the latest bundle, so after any progress send it also carries
                    // currentSize and totalSize.
                    status = isCancel ? DownloadStatus.STATUS_CANCEL : DownloadStatus.STATUS_SUCCESS;
                    filePath = isCancel ? "" : desfile.getAbsolutePath();
                    bundle.putInt("progress", 100);
                    resultCode = isCancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                    if (!isCancel) {
                        // The temporary file takes the final name before the path is stored as the
                        // finished download.
                        file.renameTo(new File(filePath));
                        saveDownloadApkPath(filePath);
                    }
                } else {
                    // Any reply other than 200 counts as a download failure, with no retry.
                    filePath = "";
                    status = DownloadStatus.STATUS_DOWNLOAD_FAIL;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                filePath = "";
                status = DownloadStatus.STATUS_DOWNLOAD_FAIL;
            } catch (IOException e) {
                e.printStackTrace();
                filePath = "";
                status = DownloadStatus.STATUS_DOWNLOAD_FAIL;
            } finally {
                // The streams and the connection are closed on every outcome, exceptions included,
                // before the result is reported.
                IOUtils.closeQuietly(fileOutputStream);
                IOUtils.closeQuietly(inputStream);
                IOUtils.close(connection);
            }
        }
        // An empty path marks failure or cancel, so any file already at the final name is removed.
        if (TextUtils.isEmpty(filePath) && desfile != null && desfile.exists()) {
            FileUtils.deleteFile(desfile);
        }
        bundle.putInt(KEY_STATUS, status);
        bundle.putString("path", filePath);
        rec.send(resultCode, bundle);
        // The install starts only after RESULT_OK has been sent. Otherwise the final file and the
        // temporary file are both deleted.
        if (resultCode == Activity.RESULT_OK) {
            PackageUtils.installApk(getApplicationContext(), filePath);
        }else{
            if(desfile!=null)
                FileUtils.deleteFile(desfile);
            FileUtils.deleteFile(file);
        }
    }

    /**
     * Length and intended path go into one editor, so they are applied together.
     */
    private void saveContentLengthAndPath(int contentLength, String downloadApkPath) {
        if (sharedPreferences != null) {
            Editor editor = sharedPreferences.edit().putInt(SP_KEY_CONTENT_LENGTH, contentLength).putString(SP_KEY_FILE_PATH, downloadApkPath);
            SharedPreferenceUtils.EditorCompat.getInstance().apply(editor);
        }
    }

    /**
     * Records the final path once the rename has been attempted.
     */
    private void saveDownloadApkPath(String downloadApkPath) {
        if (sharedPreferences != null) {
            Editor editor = sharedPreferences.edit().putString(SP_KEY_FILE_PATH, downloadApkPath);
            SharedPreferenceUtils.EditorCompat.getInstance().apply(editor);
        }
    }

    private void clearDownloadApkPath() {
        if (sharedPreferences != null) {
            Editor editor = sharedPreferences.edit().remove(SP_KEY_FILE_PATH);
            SharedPreferenceUtils.EditorCompat.getInstance().apply(editor);
        }
    }

    /**
     * Returns the last recorded Content-Length, or the 13 MiB default when none is stored or the
     * preferences are not yet created.
     */
    private int getContentLength() {
        int defaultLength = 13 * 1024 * 1024;
        if (sharedPreferences != null) {
            return sharedPreferences.getInt(SP_KEY_CONTENT_LENGTH, defaultLength);
        }
        return defaultLength;
    }

    /**
     * Starts the service with the URL, skinId and receiver as extras and returns the intent, which
     * stopAction needs to stop the same service.
     */
    public static Intent startAction(Context context, String downloadUrl, String skinId,
                                     ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, DownloadApkService.class);
        intent.putExtra("url", downloadUrl);
        intent.putExtra("skinId", skinId);
        intent.putExtra("receiver", resultReceiver);
        context.startService(intent);
        return intent;
    }

    /**
     * Only stops the service and does not set the binder's cancel flag.
     */
    public static void stopAction(Context context, Intent intent) {
        context.stopService(intent);
    }

}
