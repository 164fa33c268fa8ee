/*
 * Checks the server for a newer app version and asks the user whether to update. If they agree, it
 * downloads the APK to the public Downloads directory on a worker thread. It opens the system
 * installer only if the file's package name and signing certificates match the installed app.
 * Control goes from checkUpdate through Api.checkUpdate with checkHandler to handleUpdateInfo,
 * showUpdateDialog and downloadApk. The worker posts messages to handler, which updates or removes
 * a single ongoing notification. The silent flag set by checkUpdate decides in the callbacks
 * whether dialogs and toasts show.
 */
package com.fentaria.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fentaria.android.R;
import com.fentaria.android.api.Api;
import com.fentaria.android.api.ApiModels;
import com.fentaria.android.api.JsonResponseHandler;
import com.fentaria.android.data.DataPreference;
import com.fentaria.android.util.AppUtil;
import com.fentaria.android.util.LogUtils;
import com.fentaria.android.util.StreamUtils;
import com.fentaria.android.util.ToastUtils;
import com.fentaria.android.view.LoadingDialog;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateManager {
    /**
     * One id is used for posting, updating and cancelling, so at most one download notification is
     * shown at a time.
     */
    private final int notifyId = 1;
    private Context context;
    private Notification notification;
    private NotificationManager notificationManager;
    private ProgressDialog progressDialog;
    /**
     * Written by the download thread and read by handler when it redraws. It holds a whole
     * percentage from 0 to 100.
     */
    private int progress;
    //是否下载更新中
    boolean downloading = false;
    public UpdateReceiver updateReceiver = null;
    private ProgressBar progressBar = null;
    private LoadingDialog loadingDialog;
    private DataPreference preference;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs UpdateManager, so
     * the manager must be built on a thread with a looper for these updates to run there. Message
     * 0 redraws the bar from the progress field, not from msg.obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //进度刷新
                case 0:
                    notification.contentView.setProgressBar(
                            R.id.download_progress_bar, 100, progress, false);
                    notificationManager.notify(notifyId, notification);
                    break;
                //更新完成，取消进度条显示
                case 1:
                    cancelNotification();
                    break;
                default:
                    break;
            }
        }
    };

    private JsonResponseHandler<ApiModels.VersionResponse> checkHandler = new JsonResponseHandler<ApiModels.VersionResponse>() {
        @Override
        protected ApiModels.VersionResponse parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
            LogUtils.logInfo("parseResponse", rawJsonData);
            return new ObjectMapper().readValues(new JsonFactory().createParser(rawJsonData),
                    ApiModels.VersionResponse.class).next();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString, ApiModels.VersionResponse versionResponse) {
            // The progress dialog exists only when checkUpdate ran with silent false, which is why
            // each dismiss is guarded by the same flag. A server message is toasted only when it
            // is non-empty and the check is not silent.
            if (!silent)
                progressDialog.dismiss();
            if (versionResponse != null && versionResponse.isSuccess) {
                handleUpdateInfo(silent, versionResponse.data);
            } else {
                if (versionResponse != null && versionResponse.msg != null && !versionResponse.msg.equals("") && !silent) {
                    ToastUtils.showToast(versionResponse.msg);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, String responseString, ApiModels.VersionResponse versionResponse) {
            if (!silent) {
                progressDialog.dismiss();
                ToastUtils.showToast("发送消息更新失败");
            }
        }
    };

    /**
     * Set by checkUpdate before the request and read when the response arrives. A second
     * checkUpdate started before the first one answers therefore also changes how the first answer
     * is shown.
     */
    private boolean silent = false;

    public UpdateManager(Context context, DataPreference preference) {
        this.context = context;
        this.preference = preference;
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        init();
    }

    /**
     * 取消通知
     */
    private void cancelNotification() {
        downloading = false;
        progress = 0;
        notificationManager.cancel(notifyId);
    }

    public void init() {
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("num");
    }

    private void showNotification() {
        // Guards against a second notification during a download; cancelNotification clears downloading
        // and resets progress to 0.
        if (downloading == false) {
            final Intent intent = new Intent(context,
                    this.getClass());
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 0, intent, 0);
            // FLAG_NO_CLEAR stops the user from clearing the notification, so it goes away only
            // through cancelNotification.
            notification = new Notification();
            notification.icon = R.drawable.icon_tu;
            notification.when = System.currentTimeMillis();
            notification.contentView = new RemoteViews(context.getPackageName(),
                    R.layout.download_progress);
            notification.contentIntent = contentIntent;
            notification.flags = Notification.FLAG_NO_CLEAR;
            notificationManager.notify(notifyId, notification);
            downloading = true;
        }
    }

    public void checkUpdate(boolean silent) throws Exception {
        this.silent = silent;
        if (!silent) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.please_wait);
            String checking = context.getResources().getString(R.string.checking);
            progressDialog.setMessage(checking);
            progressDialog.show();
        }
        Api.checkUpdate(checkHandler);
    }


    /**
     * versionInfo must not be null, since it is read at once. An empty or null url gives
     * get_update_fail, and a local code of -1 or one not below the remote code gives is_newest;
     * anything else opens the dialog. For example, local 12 and remote 13 open the dialog, while
     * local 13 and remote 13 give is_newest. Toasts show only when not silent.
     */
    protected void handleUpdateInfo(boolean silent,ApiModels.VersionInfo versionInfo){
        int versionCode = versionInfo.versionCode;
        int localVersion = AppUtil.getVersionCode(context);
        String versionName = versionInfo.versionName;
        String desc = versionInfo.versionDesc;
        String url = versionInfo.url;
        boolean isForceUpdate = versionInfo.forceUpdate;
        if(url==null||url.equals("")){
            if (!silent) {
                Toast.makeText(context, R.string.get_update_fail, Toast.LENGTH_SHORT).show();
            }
        } else if(localVersion == -1 || localVersion >= versionCode) {
            if (!silent)
                Toast.makeText(context, R.string.is_newest, Toast.LENGTH_SHORT).show();
        } else {
            showUpdateDialog(versionName,desc,url,versionCode,isForceUpdate);
        }
    }


    /**
     * For a forced update the dialog cannot be cancelled, and the decline button kills the
     * process, so the user can only update or leave. The version name and code are saved before
     * the download starts, so they are stored even if the download then fails.
     */
    protected void showUpdateDialog(final String versionName,final String desc,final String url,final int versionCode,final boolean forceUpdate){
        String stringHasUpdate = context.getResources().getString(R.string.has_update);
        String stringIsRightnow = context.getResources().getString(R.string.is_rightnow);
        String stringNotUpdate = context.getResources().getString(R.string.not_update);
        String stringNowUpdate = context.getResources().getString(R.string.now_update);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(stringHasUpdate + " " + versionName + "\n\n" + desc + "\n\n" + stringIsRightnow)
                .setNegativeButton(stringNotUpdate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (forceUpdate) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                })
                .setPositiveButton(stringNowUpdate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        preference.saveVersionName(versionName);
                        preference.saveVersionCode(versionCode);
                        downloadApk(url);
                    }
                });
        if (forceUpdate) {
            loadingDialog = new LoadingDialog(context);
            builder.setCancelable(false);
        }
        builder.show();
    }


    private AlertDialog dialog = null;

    public void downloadApk(final String url) {
        //测试下载目录是否可写
        String[] urlParts = url.split("/");
        // The file name is the last '/'-separated part of url: "a/b/app.apk" gives "app.apk".
        // Because split drops trailing empty strings, "a/b/" gives "b". A query string stays in
        // the name.
        final String fileName = urlParts[urlParts.length-1];
        final File fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Writing and closing an empty probe file checks that Downloads is writable. On failure
        // the method toasts create_file_fail and returns before any notification is shown.
        File file = new File(fileDir, "DADFLIJNG13402.LOG");

        try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.flush();
                if(fos != null)
                    fos.close();
                file.deleteOnExit();
        } catch (Exception e) {
            ToastUtils.showToastRes(R.string.create_file_fail);
            return;
        }

        // Posted on the calling thread before the worker starts, so the notification field is set
        // when the first progress message arrives.
        showNotification();

        new Thread() {

            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                //获取url对应的net
                HttpEntity entity;
                FileOutputStream fos = null;
                int count = 0;
                File file = new File(fileDir, fileName);
                try {
                    // Content-Length comes back negative when the server sends none; percent then
                    // stays 0 and the bar does not move.
                    entity = client.execute(get).getEntity();
                    //从net中获得apk包的长度
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();
                    if(is != null){
                        //每次更新循环读取2k
                        try {
                            fos = new FileOutputStream(file);
                        } catch (Exception e) {
                            // Each failure path sends message 1, which removes the notification
                            // and resets downloading so a later download can post a new one.
                            handler.sendEmptyMessage(1);
                            StreamUtils.closeQuietly(is);
                            return;
                        }

                        byte[] buffer = new byte[2048];
                        int readLength = 0;
                        try {
                            while((readLength = is.read(buffer)) != -1){
                                fos.write(buffer,0,readLength);
                                count += readLength;
                                //每更新1%更新一次
                                double percent = length > 0 ? (count*100L/length) : 0;
                                if(percent != progress){
                                    Message msg = new Message();
                                    msg.what = 0;
                                    progress = (int) percent;
                                    msg.obj = progress;
                                    handler.sendMessage(msg);
                                }
                            }
                            is.close();
                            }catch (Exception e){
                                e.printStackTrace();
                                handler.sendEmptyMessage(1);
                                StreamUtils.closeQuietly(fos, is);
                                return;
                            }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                    return;
                }

                // Message 1 is sent once the body is written, so the notification goes away before
                // verification. A file that fails the signature check is deleted and never
                // installed.
                try {
                    fos.flush();
                    handler.sendEmptyMessage(1);
                    if(fos != null)
                        fos.close();
                    if (!isSignedLikeInstalledApp(file)) {
                        file.delete();
                        return;
                    }
                    installApk(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                } }

        }.start();
    }




    /**
     * Returns true only when the archive parses, names this app's package, and has a non-empty
     * signature set equal to the installed one. The sets ignore order and duplicates: {B, A}
     * against installed {A, B} passes, while {A, B} against {A} fails.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 安装apk包
     *
     * @param file 安装文件
     */
    private void installApk(File file) {
        //通过Intent安装apk包
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context. This
        // runs on the download thread with whatever context the manager was given.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
