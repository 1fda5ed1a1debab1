/*
 * Checks a remote version file and, when it names a newer version code than the installed app,
 * takes the user through install permission, storage permission, download and the system
 * installer. checkUpdate fetches the JSON on a background thread and passes it to showUpdateDialog
 * on the main thread. The confirm button calls setPermissionsState, which either goes on to
 * setPermissionsStorage or asks for permission; EasyPermissions runs the annotated method again
 * once the permission is granted. showProgressDialog starts downloadApk, whose worker thread sends
 * progress, completion and errors through messageHandler, and completion opens the installer for
 * apkPath. The context is cast to Activity for permissions and toasts, so it must be one.
 */
package app.update;

import android.Manifest;
import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.annotation.NonNull;

import com.netease.nim.uikit.common.ToastHelper;
import com.caltato.cozyou.R;

import com.google.gson.Gson;
import app.common.HttpRequests;
import app.common.ToastUtil;
import app.net.AppSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;

public class AppUpdater implements EasyPermissions.PermissionCallbacks {

    /**
     * The host activity has to forward its permission results here; EasyPermissions then calls the
     * granted and denied callbacks and the annotated methods.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        switch (requestCode) {
            case REQUEST_INSTALL_CODE:
                // 由带 @AfterPermissionGranted 注解的 setPermissionsState 继续(EasyPermissions 会重新调用它)
                break;
            case REQUEST_STORAGE_CODE:
                // 下载由带 @AfterPermissionGranted 注解的 setPermissionsStorage 开始(EasyPermissions 会重新调用它)
                break;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // If the user chose never to be asked again, the app settings screen is offered; otherwise
        // the chain restarts from setPermissionsState, which prompts again.
        if (EasyPermissions.somePermissionPermanentlyDenied((Activity) context, perms)) {
            new AppSettingsDialog.Builder((Activity) context).build().show();
        } else {
            setPermissionsState();
        }
    }

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static final int REQUEST_INSTALL_CODE = 0;
    private static final int REQUEST_STORAGE_CODE = 1;
    /**
     * Replaced by the URL from the version JSON in showUpdateDialog before any download starts.
     */
    private String downloadUrl = "http://.apk";
    private String apkPath;
    private String apkDir;
    private Handler mainHandler = new Handler();
    private int new_version_code;
    private int current_version_code;
    private String version_name;
    private String version_description = "更新描述";
    /**
     * Holds the JSON forceUpdate flag. The cancel and "later" buttons are added only when it is
     * false.
     */
    private boolean not_force = true;
    private AlertDialog ad;
    private AlertDialog ad2;
    private ProgressDialog pd;
    /**
     * Written by the download thread and read on the handler's thread when MSG_PROGRESS arrives.
     */
    private int progress;
    private Context context;
    private ProgressBar progressBar;
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_FINISHED = 2;
    private static final int MSG_ERROR = 3;
    /**
     * Set by the cancel button and checked after each chunk is written.
     */
    private boolean cancelUpdate = false;

    private String versionUrl = "https://203.0.113.10/version.json";

    /**
     * The APK goes to <cache dir>/app/app-debug.apk, and downloadApk creates the app folder if
     * needed.
     */
    public AppUpdater(Context context) {
        this.context = context;
        apkDir = getCacheDirPath(this.context)+ "/app/";
        apkPath = apkDir + "app-debug.apk";
    }

    /**
     * A Handler built without a Looper is bound to the creating thread, so the updater must be
     * constructed on the main thread for these UI updates.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    progressBar.setProgress(progress);
                    break;

                // The progress dialog is closed before the installer is launched.
                case MSG_FINISHED:
                    if (ad != null) {
                        ad.dismiss();
                    }
                    openInstallIntent();
                    break;
                case MSG_ERROR:
                    Toast.makeText(context,"网络断开，请稍候再试", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Any fetch failure gives null, and then no dialog is shown.
     */
    public void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String version_json = fetchText(HttpRequests.url(versionUrl));
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (version_json != null) {
                            showUpdateDialog(version_json);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Streams the APK into apkPath in 1 KB chunks on a new thread and reports through
     * messageHandler.
     */
    public void downloadApk() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    // Progress is count * 100 / length: 512000 of 1024000 bytes gives 50.
                    int length = conn.getContentLength();
                    InputStream ins = conn.getInputStream();
                    File file = new File(apkDir);
                    // mkdir creates only the last folder level, so the cache dir must already
                    // exist.
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    String apkFile = apkPath;
                    File ApkFile = new File(apkFile);
                    FileOutputStream fos = new FileOutputStream(ApkFile);
                    int count = 0;
                    byte[] buffer = new byte[1024];
                    while (true) {
                        int numread = ins.read(buffer);
                        count += numread;
                        progress = (int) (((float) count / length) * 100);
                        messageHandler.sendEmptyMessage(MSG_PROGRESS);
                        // read returns -1 at the end of the stream; that ends the loop and posts
                        // MSG_FINISHED.
                        if (numread > 0) {
                            fos.write(buffer, 0, numread);
                        } else {
                            messageHandler.sendEmptyMessage(MSG_FINISHED);
                            break;
                        }
                        // A cancel stops the loop without MSG_FINISHED, so the installer is not
                        // opened.
                        if (cancelUpdate) {
                            break;
                        }
                    }
                    fos.close();
                    ins.close();
                } catch (Exception e) {
                    // Any exception, including a connect or file error, shows the network toast
                    // through the handler.
                    messageHandler.sendEmptyMessage(MSG_ERROR);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * If write permission is held, the progress dialog opens and the download starts. Otherwise
     * both storage permissions are requested, and EasyPermissions calls this method again after
     * they are granted.
     */
    @AfterPermissionGranted(REQUEST_STORAGE_CODE)
    public void setPermissionsStorage() {
        if (EasyPermissions.hasPermissions((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showProgressDialog();
        } else {
            EasyPermissions.requestPermissions((Activity) context, "小C需要您的授权", REQUEST_STORAGE_CODE, STORAGE_PERMISSIONS);
        }
    }

    @AfterPermissionGranted(REQUEST_INSTALL_CODE)
    private void setPermissionsState() {

        // On API 26 and later, install permission is a per-app setting. Without it, this method
        // opens that settings screen and does not continue the chain itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0以上有新的规则，需要新的权限获取
            if (context.getPackageManager().canRequestPackageInstalls()) {
                //有权限
                ToastUtil.show((Activity) context, "已有安装应用权限26");
                setPermissionsStorage();
            } else {
                //无权限 去开启
                ToastHelper.showToast((Activity) context, "必须授权才能安装更新哦~26");
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            // Below API 26 the permission is requested through EasyPermissions, which runs this
            // annotated method again after it is granted.
            if (EasyPermissions.hasPermissions(context, Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
                ToastUtil.show((Activity) context, "已有安装应用权限");
                setPermissionsStorage();
            } else {
                ToastHelper.showToast((Activity) context,"必须授权才能安装更新哦~");
                EasyPermissions.requestPermissions((Activity) context, "小C需要您的授权", REQUEST_INSTALL_CODE, Manifest.permission.REQUEST_INSTALL_PACKAGES);
            }
        }

    }


    /**
     * Prefers the canonical path of the external cache dir. If that dir is null or the path lookup
     * fails, it falls back to the external storage root plus the package name.
     */
    public static String getCacheDirPath(Context context) {
        String cacheDir=null;
		try {
			if(context.getExternalCacheDir()!=null){
				cacheDir=context.getExternalCacheDir().getCanonicalPath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
        if (TextUtils.isEmpty(cacheDir)){
            cacheDir = Environment.getExternalStorageDirectory()+"/"+ AppSession.getContext().getPackageName();
        }
        return cacheDir;
    }

    /**
     * Reads the whole stream, closes it and decodes the bytes with the platform default charset.
     */
    private static String readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] bt = new byte[1024];
        int len;
        while ((len = is.read(bt)) != -1) {
            bo.write(bt, 0, len);
        }
        is.close();
        String lines = bo.toString();
        bo.close();
        return lines;
    }


    private void openInstallIntent() {


        File apkfile = new File(apkPath);
        // Returns silently when no downloaded file exists.
        if (!apkfile.exists()) {
            return;
        }
        // 通过Intent安装APK文件
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            String authority = "com.caltato.cozyou.fileProvider";
            Uri contentUri = FileProvider.getUriForFile(context, authority, apkfile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // 给目标应用一个临时授权
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        // setFlags replaces the flags added above, so read access relies on the grantUriPermission
        // calls made for each resolving activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sends a GET with a 10 s connect timeout and a 5 s read timeout and returns the body only on
     * 200. Any other status or any exception returns null, and the connection is closed in every
     * case.
     */
    public String fetchText(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            // 设置连接超时时间和读取超时时间
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(10000);
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();

                return readStream(is);
            } else {
                throw new NetworkErrorException("response status is "
                        + status);
            }
        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Returns 0 if the package lookup fails, and then any positive remote code counts as newer.
     */
    public int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        return versionCode;
    }

    /**
     * The dialog cannot be dismissed by back or outside touch. progressBar is assigned before
     * downloadApk starts, so MSG_PROGRESS always has a bar to update.
     */
    public void showProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("正在更新，请稍候");
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        progressBar = (ProgressBar) v.findViewById(R.id.update_progress);
        builder.setView(v);
        if (!not_force) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    cancelUpdate = true;
                }
            });
        }
        ad = builder.create();
        ad.setCancelable(false);
        ad.show();
        downloadApk();
    }

    /**
     * Gson fills UpdateInfo by matching field names to JSON keys. A parse failure returns without
     * any dialog. A remote code of 12 against an installed 11 shows the dialog; 11 against 11
     * returns.
     */
    public void showUpdateDialog(String version_json) {
        Gson jsonParser = new Gson();
        try {
            UpdateInfo info = jsonParser.fromJson(version_json, UpdateInfo.class);
            version_description = info.description;
            version_name = info.versionName;
            new_version_code = info.versionCode;
            downloadUrl = info.downloadUrl;
            not_force = info.forceUpdate;
            current_version_code = getVersionCode(context);
        } catch (Exception e){
            return;
        }
        if (new_version_code <= current_version_code) {// 服务器版本不比当前版本新
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("发现新版本 ：" + version_name);
        builder.setMessage(version_description);
        builder.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only starts the permission chain; the download begins later from
                // setPermissionsStorage.
                setPermissionsState();//这个里面申请完就不会走后面了，在回调中继续写代码
                dialog.dismiss();
            }
        });
        if (!not_force) {
            builder.setNegativeButton("下次更新", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        ad2 = builder.create();
        ad2.setCancelable(false);
        ad2.show();
    }

    /**
     * Gson fills these private fields by reflection, so their names must match the keys in the
     * version JSON.
     */
    public class UpdateInfo {
        private int number;
        private String description;
        private int versionCode;
        private String downloadUrl;
        private String versionName;
        private boolean forceUpdate;
    }
}
