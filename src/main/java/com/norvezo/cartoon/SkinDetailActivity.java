/*
 * Shows one skin's image, name, author and size, read from the Intent extras that startAction
 * packs. Its button either opens the skin through a deep link, when PackageUtils reports the input
 * method as installed, or gets the input-method APK. The download runs in DownloadApkService,
 * which reports progress and results back through a DownloadApkReceiver built on a main-looper
 * Handler. That callback updates the button, progress bar and label, and shows an ongoing
 * notification while the activity is stopped. The static mApkPath outlives instances, so later
 * visits install the finished file instead of downloading again. On Android M and later, storage
 * permission is checked first, and onRequestPermissionsResult resumes the download.
 */
package com.norvezo.cartoon;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.norvezo.cartoon.bean.SkinDetail;
import com.norvezo.cartoon.download.DownloadApkReceiver;
import com.norvezo.cartoon.download.DownloadApkService;
import com.norvezo.cartoon.utils.NetWorkUtils;
import com.norvezo.cartoon.utils.PackageUtils;

import java.io.File;
import java.util.Locale;

public class SkinDetailActivity extends Activity implements View.OnClickListener {

    /**
     * This broadcast action is the notification's click target while progress is below 100.
     */
    public static final String ACTION_DIALOG = "com.tencent.qqpinyin.intent.action.SHOW_DOWNLOAD_DIALOG";
    /**
     * This and the next three constants are used only by showInstalledAppDetails. The class and
     * package name address the settings screen directly on levels below Gingerbread.
     */
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    /**
     * This request code is sent by requestPermission and matched again in
     * onRequestPermissionsResult.
     */
    public static final int EXTERNAL_STORAGE_REQ_CODE = 10;
    /**
     * The launcher icon's resource id is reused as the notification id. showNotification and
     * cancelNotification must use the same value so that cancel removes the posted notification.
     */
    private static final int NOTIFY_ID = R.drawable.ic_launcher;
    private static final String SCHEME = "package";

    /**
     * 应用程序已下载的apk路径
     */
    private static String mApkPath;

    /** 方案数据 */
    private SkinDetail mSkinDetail;
    /** 下载的按钮 */
    private Button mBtnDownload;
    /** 下载的进度 */
    private ProgressBar mPbDownload;
    /** 下载的文字提示 */
    private TextView mTvDownload;
    /** 上下文 */
    private Context mContext;
    /** Handler处理 */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        // Nothing is handled here. The Handler exists to be passed to DownloadApkReceiver, and
        // because it is built on the main looper, results it dispatches run on the thread that
        // owns the views.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    /**
     * 是否后台下载
     */
    private boolean isBackgroundDownload;
    /** 通知的管理器 */
    private NotificationManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawableResource(R.drawable.bg_skin_detail_share);

        setContentView(R.layout.activity_skin_detail);

        mSkinDetail = readSkinDetailFromIntent(getIntent());
        mContext = this;

        // 初始化视图
        initViews(mSkinDetail);
    }

    /**
     * 从Intent中读取方案数据
     */
    private SkinDetail readSkinDetailFromIntent(Intent intent) {
        // Missing long extras default to 0 and missing strings to null. An Intent not built by
        // startAction therefore yields a SkinDetail with id 0 and null texts.
        long skinId = intent.getLongExtra("skinId", 0);
        String skinName = intent.getStringExtra("skinName");
        String authorName = intent.getStringExtra("authorName");
        long size = intent.getLongExtra("size", 0);
        String zipUrl = intent.getStringExtra("zipUrl");
        String imageUrl = intent.getStringExtra("imageUrl");

        return new SkinDetail(skinId, skinName, authorName, size, zipUrl, imageUrl);
    }

    /**
     * 初始化控件视图
     */
    private void initViews(SkinDetail skinDetail) {
        ImageView ivSkinImg = findViewById(R.id.iv_skin_detail);
        TextView tvSkinName = findViewById(R.id.tv_skin_name);
        TextView tvAuthor = findViewById(R.id.tv_skin_author);
        mBtnDownload = findViewById(R.id.btn_skin_detail_download);
        mPbDownload = findViewById(R.id.pb_skin_detail);
        mTvDownload = findViewById(R.id.tv_skin_detail_download);

        // readSkinDetailFromIntent always returns a new object, so this branch runs on every
        // onCreate.
        if (skinDetail != null) {

            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888, halving bitmap
            // memory. fit() scales the image to the view's measured size. The same drawable serves
            // as both placeholder and error image.
            Picasso.with(this).load(skinDetail.imageUrl)
                    .config(Bitmap.Config.RGB_565)
                    .fit()
                    .error(R.drawable.picture_loading_square)
                    .placeholder(R.drawable.picture_loading_square)
                    .into(ivSkinImg);
            tvSkinName.setText(skinDetail.skinName);
            tvAuthor.setText(buildAuthor(skinDetail));

            // 初始化按钮
            mPbDownload.setVisibility(View.GONE);
            mTvDownload.setVisibility(View.GONE);
            
            mBtnDownload.setOnClickListener(this);
        }

        View rootView = findViewById(R.id.fl_root);
        // Tapping the backdrop and tapping the close icon both finish with the same fade pair.
        // overridePendingTransition takes effect because it is called right after finish().
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        View closeView = findViewById(R.id.iv_skin_detail_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // A download finished by an earlier instance is recognised through the static path. The
        // label changes only while that file still exists on disk.
        if (!TextUtils.isEmpty(mApkPath)) {
            File file = new File(mApkPath);
            if (file != null && file.exists()) {
                mBtnDownload.setText("立即启用");
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 拼接皮肤作者和大小
     */
    private String buildAuthor(SkinDetail result) {
        StringBuilder author = new StringBuilder();
        // Formatter.formatFileSize turns the byte count into a short unit string, such as kB or
        // MB, for the device locale.
        author.append("作者:").append(result.authorName).append(" ").append("大小:").append(Formatter.formatFileSize(getApplicationContext(), result.size));
        return author.toString();
    }

    public static void startAction(Activity activity, SkinDetail skinDetail) {
        // Each SkinDetail field goes into an extra under the key that readSkinDetailFromIntent
        // reads back. A key renamed on only one side arrives as 0 or null.
        Intent intent = new Intent(activity, SkinDetailActivity.class);
        intent.putExtra("skinId", skinDetail.skinId);
        intent.putExtra("skinName", skinDetail.skinName);
        intent.putExtra("authorName", skinDetail.authorName);
        intent.putExtra("size", skinDetail.size);
        intent.putExtra("zipUrl", skinDetail.zipUrl);
        intent.putExtra("imageUrl", skinDetail.imageUrl);
        activity.startActivity(intent);

        // This fade pair matches the one used when the detail screen closes.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

    }

    @Override
    public void onClick(View v) {
        if (mSkinDetail != null) {
            // If the input method is installed, the skin opens at once. Otherwise the code takes
            // the permission-then-download path.
            boolean isInstall = PackageUtils.isInstallInput(this);
            if (isInstall) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    String format = "com.tencent.qqpinyin.skin://skin?id=%s&from=weixin";
                    // For skin id 42, the URI query begins id=42. If startActivity throws, for
                    // example when no activity handles the scheme, the exception is caught and
                    // only logged.
                    String uriString = String.format(Locale.US, format, mSkinDetail.skinId + "");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setData(Uri.parse(uriString));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestPermission(this)) {
                downloadInputApk();
            }
        }
    }

    /**
     * 下载qq输入法Apk
     */
    private void downloadInputApk() {
        // A file kept from an earlier download is handed straight to the installer, and no network
        // request is made.
        if (!TextUtils.isEmpty(mApkPath)) {
            File file = new File(mApkPath);
            if (file != null && file.exists()) {
                PackageUtils.installApk(mContext, mApkPath);
                return;
            }
        }

        // 下载qq输入法
        String downloadUrl = DownloadApkService.DOWNLOAD_APK_URL;
        // A new receiver is made for each download. Its callback captures this activity instance,
        // so results update this screen's views.
        DownloadApkReceiver resultReceiver = new DownloadApkReceiver(mHandler);
        resultReceiver.setReceiver(new DownloadApkReceiver.Receiver() {

            @Override
            public void onReceiveResult(final int resultCode, final Bundle resultData) {
                // 下载完成后的文件路径
                String path = resultData.getString("path");
                int status;

                if (resultCode == Activity.RESULT_OK) {
                    /** 后台开启start服务，下载进度及完成的回调 */
                    mBtnDownload.setEnabled(true);

                    if (!TextUtils.isEmpty(path)) {
                        // The path is stored before the isFinishing check, so a later instance
                        // still finds the finished file even if this screen is closing.
                        mApkPath = path;
                        
                        if (!isFinishing()) {
                            // 下载完成之后的状态
                            mPbDownload.setVisibility(View.GONE);
                            mTvDownload.setVisibility(View.GONE);
                            mBtnDownload.setVisibility(View.VISIBLE);
                            mBtnDownload.setEnabled(true);
                            mBtnDownload.setText("立即启用");

                            // cancelNotification also resets isBackgroundDownload to false.
                            cancelNotification();
                            mPbDownload.setVisibility(View.GONE);
                        }
                        
                    } else {
                        if (!isFinishing()) {
                            // 正在下载中
                            int progress = resultData.getInt("progress");
                            mBtnDownload.setVisibility(View.GONE);
                            mTvDownload.setVisibility(View.VISIBLE);
                            mTvDownload.setText("下载中...");
                            mPbDownload.setVisibility(View.VISIBLE);
                            mPbDownload.setProgress(progress);

                            // isBackgroundDownload is true only between onStop and the next
                            // onStart. The notification is therefore refreshed while the screen is
                            // hidden and removed at the first callback after it returns.
                            if (isBackgroundDownload) {
                                showNotification(mContext, resultData);
                            } else {
                                cancelNotification();
                            }
                        }
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    /** 后台开启start服务，下载的异常情况 */
                    // 异常中断下载
                    mBtnDownload.setEnabled(true);
                    status = resultData.getInt(DownloadApkService.KEY_STATUS);
                    // Any status not listed, including a missing key (getInt gives 0), shows the
                    // network error text.
                    switch (status) {
                    case DownloadApkService.DownloadStatus.STATUS_CANCEL:
                        showToast("取消下载");
                        break;
                    case DownloadApkService.DownloadStatus.STATUS_SDCARD_NOT_ENOUGH:
                        showToast("sd卡剩余空间不足");
                        break;
                    case DownloadApkService.DownloadStatus.STATUS_DOWNLOAD_FAIL:
                        showToast("下载失败");
                        break;
                    default:
                        showToast("网络连接异常，请稍后重试!");
                        break;
                    }
                    cancelNotification();
                    if (!isFinishing()) {
                        // 恢复按钮状态
                        mPbDownload.setVisibility(View.GONE);
                        mTvDownload.setVisibility(View.GONE);
                        mBtnDownload.setVisibility(View.VISIBLE);
                        mBtnDownload.setEnabled(true);
                        // After a failure the button is restored with the skin_immediately_use
                        // string, so the user can tap again to retry.
                        mBtnDownload.setText(R.string.skin_immediately_use);
                    }
                }
            }
        });

        // 判断是否能连接网络
        if (!NetWorkUtils.isNetAvailable(getApplicationContext())) {
            showToast("网络连接异常，请稍后重试!");
        } else {
            // 启动下载
            DownloadApkService.startAction(this, downloadUrl, mSkinDetail.skinId + "", resultReceiver);
            // The button is disabled to block duplicate starts until a callback re-enables it.
            mBtnDownload.setEnabled(false);
        }
    }

    /**
     * 弹出下载中的notification
     */
    private void showNotification(Context context, Bundle resultData) {
        String path = resultData.getString("path");
        int currentSize = resultData.getInt("currentSize");
        int totalSize = resultData.getInt("totalSize");
        int progress = resultData.getInt("progress");

        String tickerMessage = "QQ输入法正在下载...";
        String titleMessage = "QQ输入法正在下载";

        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 定义Notification指定的通知内容，如通知图标、标题和文字简介等
        Notification notification = new Notification(R.drawable.ic_launcher, tickerMessage, System.currentTimeMillis());

        Intent intent = new Intent();
        // One request code is used for every update. FLAG_UPDATE_CURRENT makes repeated calls
        // update the existing PendingIntent rather than add new ones.
        int requestCode = R.drawable.ic_launcher;

        intent.setAction(ACTION_DIALOG);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.contentIntent = contentIntent;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.download_notification_layout);
        contentView.setTextViewText(R.id.textView1, titleMessage);

        // The sizes are bytes shown in MiB with one decimal. For example, 5242880 of 10485760
        // gives "5.0M/10.0M".
        String size = String.format(Locale.CHINA, "%.1fM/%.1fM", currentSize / 1024f / 1024f, totalSize / 1024f / 1024f);
        contentView.setTextViewText(R.id.textViewSize, size);
        contentView.setTextViewText(R.id.textViewPercent, progress + "%");
        contentView.setProgressBar(R.id.progressBarDownload, 100, progress, false);

        // At 100 percent the click target switches from the ACTION_DIALOG broadcast to the install
        // intent for the downloaded path.
        if (progress == 100) {
            contentView.setTextViewText(R.id.textView1, "QQ输入法下载完成");
            intent = PackageUtils.getInstallApkIntent(path);
            contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentIntent = contentIntent;
        }

        notification.contentView = contentView;
        // An ongoing notification cannot be swiped away by the user, so here it leaves through
        // cancelNotification.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        // Because the id is fixed, each progress call replaces the one notification instead of
        // stacking new ones.
        manager.notify(NOTIFY_ID, notification);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning to the foreground switches progress reporting back to the on-screen bar.
        isBackgroundDownload = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the screen is hidden, later progress callbacks post the notification instead.
        isBackgroundDownload = true;
    }

    public void cancelNotification() {
        if (manager != null) {
            manager.cancel(NOTIFY_ID);
        }
        isBackgroundDownload = false;
    }

    /** 弹出Toast提示 */
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 申请读取和写手机的权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean requestPermission(Activity activity) {
        Context context = activity.getApplicationContext();
        // Below Android M, storage permission is granted at install time, so the download may go
        // ahead at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // 第一拒绝后第二次弹出提示获取权限
        boolean isPermission = true;
        // 读取手机权限
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            isPermission = false;
            // After an earlier denial only a toast is shown and no new request is made. The method
            // then returns false and nothing is downloaded.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "请打开读写手机存储权限", Toast.LENGTH_SHORT).show();
            } else {
                activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, EXTERNAL_STORAGE_REQ_CODE);
            }
        }
        // The result is true only when the permission is already granted.
        return isPermission;
    }

    /**
     * 权限确认后的恢复
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case EXTERNAL_STORAGE_REQ_CODE:
            // 读写手机权限赋值
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                downloadInputApk();
            } else { // 弹出提示框，去设置界面
                showToast("初始化导入失败,需要打开读写手机存储权限");
                // 去系统设置界面
                showInstalledAppDetails(this, getPackageName());
            }
            break;
            default:
                break;
        }
    }

    /**
     * 调用系统InstalledAppDetails界面显示已安装应用程序的详细信息。 对于Android 2.3（Api Level
     * 9）以上，使用SDK提供的接口； 2.3以下，使用非公开的接口（查看InstalledAppDetails源码）。
     * 
     * @param context 请求的上下文
     * @param packageName 应用程序的包名
     * 
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void showInstalledAppDetails(Context context, String packageName) {
        Intent intent = new Intent();
        final int apiLevel = Build.VERSION.SDK_INT;
        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) { // 2.3（ApiLevel 9）以上，使用SDK提供的接口
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else { // 2.3以下，使用非公开的接口实现应用程序详细信息
            // FROYO reads the package under "pkg", while older levels use the ApplicationPkgName
            // key.
            final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22 : APP_PKG_NAME_21);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(appPkgName, packageName);
        }
        // 启动Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

}
