/*
 * Covers the path from the download button to the installer: the storage permission request and
 * its grant or refusal; a full download from ApkServer, with progress on screen and in a
 * notification; the install prompt; the jump to the skin link once the package is added; and the
 * offline, failure, cancel and plain-HTTP cases. serve starts the server over random bytes. run
 * builds and binds the service and calls onHandleIntent directly, so the whole download runs on
 * the test thread before run returns.
 */
package com.norvezo.cartoon.download;

import static com.norvezo.cartoon.SkinDetailActivityTest.tapCell;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvezo.cartoon.R;
import com.norvezo.cartoon.SkinDetailActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubs.ApkServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadApkServiceTest {
    /**
     * The one permission the button asks for; granting it before a click skips the request.
     */
    private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) frees the port at once, so a later serve in the same test or the next test
            // can bind port 443 or 80 again.
            server.stop(0);
        }
    }

    /** Serves an apk of the size as the download server would, over HTTPS or plain HTTP; size 0: the apk is missing. */
    private byte[] serve(int size, boolean https) throws Exception {
        File apk = File.createTempFile("input", ".apk");
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeatable, so two calls with 64 * 1024
        // give the same content.
        new Random(size).nextBytes(bytes);
        Files.write(apk.toPath(), bytes);
        // With size 0 the file is gone before the server starts, so its isFile check fails and the
        // apk path answers 404.
        if (size == 0) {
            apk.delete();
        }
        // Each scheme gets its default port, 443 for HTTPS and 80 for HTTP.
        server = ApkServer.start(https ? 443 : 80, apk, https);
        return bytes;
    }

    /** Runs the download that the detail screen asked for, as the service's worker would. */
    private void run(Intent intent, boolean cancel) {
        DownloadApkService service = Robolectric.buildService(DownloadApkService.class, intent).create().get();
        // Binding first yields the binder, so a cancel can be set before onHandleIntent and the
        // run sees it from the start.
        DownloadApkService.ServiceBinder binder = (DownloadApkService.ServiceBinder) service.onBind(intent);
        if (cancel) {
            binder.cancelDownloadService();
        }
        service.onHandleIntent(intent);
    }

    private static Button button(SkinDetailActivity detail) {
        return detail.findViewById(R.id.btn_skin_detail_download);
    }

    @Test
    public void theButtonAsksForStorageAndAGrantStartsTheDownload() throws Exception {
        SkinDetailActivity detail = tapCell(0).get();
        button(detail).performClick();
        // The click only asks for storage; while the permission is ungranted, no service may
        // start.
        assertEquals(SkinDetailActivity.EXTERNAL_STORAGE_REQ_CODE, shadowOf(detail).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        // The grant is recorded on the app before the callback, as the system would do, and the
        // callback alone then starts the service with the url and the skin id.
        shadowOf(app).grantPermissions(STORAGE);
        detail.onRequestPermissionsResult(SkinDetailActivity.EXTERNAL_STORAGE_REQ_CODE, STORAGE,
                new int[] { PackageManager.PERMISSION_GRANTED });
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadApkService.DOWNLOAD_APK_URL, download.getStringExtra("url"));
        // The skin id travels as a string: 1001 for cell 0.
        assertEquals("1001", download.getStringExtra("skinId"));
    }

    @Test
    public void aRefusedPermissionToastsAndOpensTheAppsSettings() throws Exception {
        SkinDetailActivity detail = tapCell(0).get();
        detail.onRequestPermissionsResult(SkinDetailActivity.EXTERNAL_STORAGE_REQ_CODE, STORAGE,
                new int[] { PackageManager.PERMISSION_DENIED });
        // A refusal shows this toast, opens the details settings page for this package and starts
        // no service.
        assertEquals("初始化导入失败,需要打开读写手机存储权限", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.norvezo.cartoon", settings.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadReportsProgressPromptsTheInstallAndTheInstallJumpsToTheSkin() throws Exception {
        byte[] apk = serve(300 * 1024, true);
        shadowOf(app).grantPermissions(STORAGE);
        ActivityController<SkinDetailActivity> controller = tapCell(1);
        SkinDetailActivity detail = controller.get();
        button(detail).performClick();
        // With the permission already granted, the click starts the service at once and leaves the
        // button disabled while the download runs.
        assertFalse(button(detail).isEnabled());

        // The screen is paused and stopped during the download, so results reach a stopped screen,
        // and it is only started and resumed again afterwards.
        controller.pause().stop();
        Intent download = shadowOf(app).getNextStartedService();
        // The service reports through the ResultReceiver extra that the screen put in the intent.
        // The test swaps in a relay that forwards each result to it, then records the status text,
        // progress and notification layout seen at that moment.
        final ResultReceiver screen = download.getParcelableExtra("receiver");
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final TextView state = detail.findViewById(R.id.tv_skin_detail_download);
        final ProgressBar progress = detail.findViewById(R.id.pb_skin_detail);
        final List<String> seen = new ArrayList<>();
        download.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                screen.send(resultCode, resultData);
                // One entry is recorded per notification shown, so a result that arrives while no
                // notification is up records nothing.
                for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                    seen.add(state.getText() + " " + progress.getProgress() + " " + shown.contentView.getLayoutId());
                }
            }
        });
        run(download, false);
        // With 300 KiB served, some result must show the in-progress text at 50 percent while the
        // notification uses download_notification_layout.
        assertTrue(seen.contains("下载中... 50 " + R.layout.download_notification_layout));
        assertEquals("立即启用", button(detail).getText().toString());
        assertTrue(button(detail).isEnabled());
        // On completion the button has its new label and is enabled, the notification is gone, and
        // an install prompt is started for a saved file whose bytes must equal the served ones.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        File saved = new File(install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));

        controller.start().resume();
        // After the screen returns, a tap does not download again: it reopens the installer for
        // the same file, and no service starts.
        button(detail).performClick();
        assertEquals(install.getData(), shadowOf(app).getNextStartedActivity().getData());
        assertNull(shadowOf(app).getNextStartedService());

        // Sending ACTION_PACKAGE_ADDED for the input method's package and idling the main looper
        // to deliver it should make the screen open the link for id 1002 and delete the saved apk.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.tencent.qqpinyin")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.tencent.qqpinyin.skin://skin?id=1002&from=weixin",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(saved.exists());
    }

    @Test
    public void errorsToastAndGiveTheButtonBack() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        SkinDetailActivity detail = tapCell(2).get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the click shows the network toast and starts no service; the
        // saved network info is put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        button(detail).performClick();
        assertEquals("网络连接异常，请稍后重试!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A missing apk makes the server answer the redirected path with 404, which must end in
        // the failure toast with the button visible and enabled again.
        serve(0, true);
        button(detail).performClick();
        run(shadowOf(app).getNextStartedService(), false);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, button(detail).getVisibility());
        assertTrue(button(detail).isEnabled());
        server.stop(0);

        serve(64 * 1024, true);
        button(detail).performClick();
        // Cancelling before the run must give the cancel toast and no install prompt.
        run(shadowOf(app).getNextStartedService(), true);
        assertEquals("取消下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        server.stop(0);

        // A plain-HTTP server, with the service's URL rewritten from https: to http:, must end in
        // the failure toast and no install prompt.
        serve(64 * 1024, false);
        button(detail).performClick();
        Intent plain = shadowOf(app).getNextStartedService();
        run(plain.putExtra("url", DownloadApkService.DOWNLOAD_APK_URL.replace("https:", "http:")), false);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
