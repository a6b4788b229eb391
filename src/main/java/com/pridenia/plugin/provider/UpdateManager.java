/*
 * Runs an in-app update for an Android activity. It fetches a JSON version descriptor over HTTP,
 * compares its dotted version with the installed version name, and shows a notice dialog. It then
 * downloads the APK on a worker thread, reporting progress through mHandler, and launches the
 * package installer. getUpdateInfoFromServer must run before a download, because it stores the APK
 * name that mdownApkRunnable appends to the download base URL. checkUpdateInfo does its network
 * work synchronously and posts its dialog and toast back with runOnUiThread, so it is meant to be
 * called from a worker thread.
 */
package com.pridenia.plugin.provider;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.cordova.camera.FileProvider;
import org.json.JSONObject;

/**
* 应用内更新<br/>
*/
public class UpdateManager {

    /**
     * Activity used for dialogs, toasts, reflective resource lookups, the package name and
     * starting the installer.
     */
    private Activity mActivity;

    /* 是否取消下载线程 */
    private volatile boolean interceptFlag = false;

    // 返回的安装包文件名
    private String downLoadApkName;

    private Dialog noticeDialog;

    /**
     * Created in showDownloadDialog; dismissed on DOWN_FAIL, and dismissed and nulled when
     * installation starts.
     */
    private AlertDialog downloadDialog;

    /* 下载包保存路径 */
    public static String savePath;

    /**
     * Full APK path built by setSavePath from savePath and the package name; static, so every
     * instance shares it and the last constructed instance decides it.
     */
    public static String saveFileName;

    /* 进度条与通知ui刷新的handler和msg常量 */
    private ProgressBar mProgress;
    /**
     * Only assigned when the update_info layout exists, so it stays null for the built-in
     * progress-bar layout and the handler checks it.
     */
    private TextView tProgress = null;

    /**
     * Message codes the download thread sends to mHandler; the next two mark a finished or failed
     * download.
     */
    public static final int DOWN_UPDATE = 5;

    public static final int DOWN_OVER = 6;

    public static final int DOWN_FAIL = 7;

    /**
     * Percentage written by the download thread and read on the handler's thread when DOWN_UPDATE
     * arrives.
     */
    private int progress;

    private Thread downLoadThread; // 下载线程

    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, so the
     * manager must be built on the main thread for these UI calls to be legal.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
              case DOWN_UPDATE:

                  mProgress.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.setProgress(progress);
                        if(tProgress != null)
                            tProgress.setText(progress + "%");
                    }
                  });
                  break;
              case DOWN_OVER:
                  // A finished download hands off to installApkFile, which also dismisses the
                  // download dialog.
                  installApkFile();
                  break;
              case DOWN_FAIL:
                  if (downloadDialog != null)
                      downloadDialog.dismiss();
                  Toast.makeText(mActivity, "下载失败...", Toast.LENGTH_SHORT).show();
                  break;
              default:
                  break;
            }
        }
    };

    /**
     * Save paths are fixed at construction, before any download is attempted.
     */
    public UpdateManager(Activity activity) {
        this.mActivity = activity;
        setSavePath();
    }

    /**
     * 检查是否有新版本，有返回"1"，否则返回"0"
     */
    public String hasNewVersion() {
        // With no version URL configured, the check is skipped and "0" is reported.
        if (UpdateConfig.versionFileUrl != null
                && UpdateConfig.versionFileUrl.trim().length() > 0) {
            try {
                // getUpdateInfoFromServer swallows its own failures and returns version "-1",
                // which compare treats as older than any non-negative local number, so a failed
                // fetch normally yields "0" rather than reaching the catch below.
                UpdateInfo uInfo = getUpdateInfoFromServer(UpdateConfig.versionFileUrl);
                String serverVersion = uInfo.getVersion();
                String version = UpdateConfig.getVersionName(mActivity); // 本地版本名

                if (compare(version, serverVersion)) {
                    return "1";
                } else {
                    return "0";
                }
            } catch (Exception ex) {
                // Toast.makeText needs a Looper on the calling thread; this prepares one when the
                // method runs on a plain worker thread.
                looperPrepare();
                Toast.makeText(mActivity, "未取到新版本信息...", Toast.LENGTH_SHORT).show();
                looperLoop();
                return "0";
            }
        } else {
            return "0";
        }
    }

    public void checkUpdateInfo() {
        if (UpdateConfig.versionFileUrl != null
                && UpdateConfig.versionFileUrl.trim().length() > 0) {
            try {
                UpdateInfo uInfo = getUpdateInfoFromServer(UpdateConfig.versionFileUrl);
                String serverVersion = uInfo.getVersion();
                String version = UpdateConfig.getVersionName(mActivity); // 本地版本名

                // compare is true only when the server version is strictly greater, so equal or
                // older versions show nothing.
                if (compare(version, serverVersion)) {
                    StringBuffer sb = new StringBuffer();
                    boolean forceUpdate = uInfo.getForce();
                    // When verName is blank the "最新版本" line is left empty rather than showing the
                    // bare version.
                    String newVersion = (uInfo.getVerName() != null && uInfo.getVerName()
                                    .trim().length() > 0) ?
                                    uInfo.getVersion() + "(" + uInfo.getVerName() + ")" : "";
                    sb.append("最新版本：" + newVersion + "\r\n")
                            .append("当前版本：" + version + "\r\n")
                            .append("增强特性：" + uInfo.getFeatures());
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showNoticeDialog(sb.toString(), forceUpdate);
                        }
                    });
                }
            } catch (Exception ex) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mActivity, "未取到新版本信息...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    private void looperPrepare() {
        Looper looper = Looper.myLooper();
        if (looper == null)
            Looper.prepare();
    }

    private void looperLoop() {
        Looper looper = Looper.myLooper();
        if (looper == null)
            Looper.loop();
    }

    // 比较版本号的大小
    private boolean compare(String oldVer, String newVer) {
        // The -1 limit keeps empty segments, so "1.2." yields ["1","2",""]. Missing trailing
        // segments count as 0: "1.2" against "1.2.0" is equal and gives false, while "1.2" against
        // "1.10" compares 2 with 10 and gives true. A non-numeric segment reached before any
        // difference throws, the exception is swallowed, and the result stays false.
        String[] str1 = oldVer.split("\\.", -1);
        String[] str2 = newVer.split("\\.", -1);
        boolean isNewer = false;

        int num1, num2;
        try {
            for (int k = 0; k < Math.max(str1.length, str2.length); k++) {
                num1 = k < str1.length ? Integer.parseInt(str1[k]) : 0;
                num2 = k < str2.length ? Integer.parseInt(str2[k]) : 0;
                if (num1 == num2) {
                    continue;
                } else {
                    if (num2 > num1) {
                        isNewer = true;
                    } else {
                        isNewer = false;
                    }
                    break;
                }
            }
        } catch (Exception ex) {
        }
        return isNewer;
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog(String message, boolean force) {
        // Each id is looked up by reflection and is -1 when the app defines no such resource;
        // these values decide which download layout is used.
        int attr_style = getResourceId("style","AlertDialog");
        int attr_radius = getResourceId("drawable","radius");
        int attr_layout = getResourceId("layout", "update_info");

        // 构建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,
                attr_style);

        builder.setTitle("系统版本更新");
        // 更新内容
        builder.setMessage(message);
        // 更新
        builder.setPositiveButton("开始更新", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 显示下载对话框
                showDownloadDialog(attr_style, attr_layout, attr_radius, force);
            }
        });
        // A forced update has no dismiss button and cannot be cancelled, so the only way out is to
        // start the update.
        if (!force) {
            // 稍后更新
            builder.setNegativeButton("以后再说", new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setCancelable(false);
        }
        noticeDialog = builder.create();

        // 获得Window对象
        Window dialogWindow = noticeDialog.getWindow();
        // 设置对话框背景

        dialogWindow.setBackgroundDrawableResource(attr_radius);
        noticeDialog.show();
    }

    /**
     * Reads the static int field name from the nested class "<package>.R$<type>". Any failure, or
     * a null argument, gives -1. It only works when the R class lives in a package equal to the
     * application's package name.
     */
    private int getResourceId(String type, String name) {
        int resourceId = -1;
        if (type != null && name != null) {
            try {
                String className = mActivity.getPackageName() + ".R";
                Class<?> cls = Class.forName(className + "$" + type);
                Field field = cls.getField(name);
                resourceId = field.getInt(null);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return resourceId;
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog(int attr_style, int attr_layout, int attr_radius, boolean force) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,
                attr_style);

        // No update_info layout was found, so a plain horizontal ProgressBar is built in code and
        // tProgress stays unset.
        if (attr_layout < 0) {
            builder.setTitle("温馨提示！" + "软件版本更新");

            final LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            LinearLayout ll = new LinearLayout(mActivity);
            ll.setLayoutParams(params);
            ll.setOrientation(LinearLayout.VERTICAL);
            mProgress = new ProgressBar(mActivity, null,
                    android.R.attr.progressBarStyleHorizontal);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            mProgress.setLayoutParams(layoutParams);
            ll.addView(mProgress);

            builder.setView(ll);
        }
        if (!force) {
            // The download loop tests interceptFlag after each written chunk, so the running
            // transfer stops there and never sends DOWN_OVER, meaning no install follows.
            builder.setNegativeButton("取消", new OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mdownApkRunnable = null;
                    dialog.dismiss();
                    interceptFlag = true;
                }
            });
        } else {
            builder.setCancelable(false);
        }

        downloadDialog = builder.create();
        // The custom layout must contain views with the ids progress and value; they replace the
        // programmatic bar.
        if(attr_layout > 0) {
            int id_progress = getResourceId("id", "progress");
            int id_value = getResourceId("id", "value");
            View view = View.inflate(mActivity, attr_layout, null);
            mProgress = view.findViewById(id_progress);
            tProgress = view.findViewById(id_value);

            downloadDialog.setView(view);
            downloadDialog.getWindow().setBackgroundDrawableResource(attr_radius);
        }
        downloadDialog.show();
        // The download starts only after mProgress has been assigned, so DOWN_UPDATE messages
        // always find a progress view.
        downloadApk();
    }

    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The file name comes from the apkName key of the last fetched descriptor.
                String apkUrl = UpdateConfig.downLoadApkUrl + downLoadApkName;

                URL url = new URL(apkUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Asking for identity encoding stops transparent compression, so getContentLength
                // reports the real byte count used for the percentage.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.connect();
                int length = conn.getContentLength();
                // A second GET request supplies the body; the first connection is used only for
                // its length.
                InputStream is = getInputStream(apkUrl);

                File file = new File(savePath);
                // mkdir creates only the last directory level of savePath.
                if (!file.exists()) {
                    file.mkdir();
                }
                FileOutputStream fos = new FileOutputStream(saveFileName);
                int count = 0;
                byte buf[] = new byte[1024 * 10];
                do {
                    int numread = is.read(buf);
                    // The final read returns -1 and still adds it before the check. For example,
                    // with length 20480 and two 10240-byte reads, progress goes 50, 100, then 99
                    // on the end-of-stream pass, because 20479/20480*100 truncates to 99.
                    count += numread;
                    progress = (int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // End of stream is the only path that sends DOWN_OVER.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!interceptFlag);// 点击取消就停止下载
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWN_FAIL);
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWN_FAIL);
            }
        }
    };

    private void setSavePath() {
        // Models whose name contains A105 store the download on /sdcard2; all others use /sdcard.
        if (UpdateConfig.getPhoneModel().toUpperCase().indexOf("A105") >= 0) {
            savePath = "/sdcard2/APK_Update/";
        } else {
            savePath = "/sdcard/APK_Update/";
        }
        String appName = mActivity.getPackageName();
        if (appName == null)
            appName = "APK_UPDATE";
        saveFileName = savePath + appName + ".apk ";
    }

    /**
     * 下载APK
     */
    private void downloadApk() {
        // Each call starts a new thread on the current mdownApkRunnable.
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 安装APK
     */
    private void installApk() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(i);
    }

    public void installApkFile() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        if (apkfile.exists()) {
            try {
                // Sets mode 644 on the downloaded file so the installer process can read it; a
                // failure is only logged.
                Runtime.getRuntime().exec(
                        new String[]{"chmod", "644",
                                apkfile.getAbsolutePath()});
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context context = mActivity.getApplicationContext();
            Uri data;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                data = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkfile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                data = Uri.parse("file://" + apkfile.toString());
            }
            intent.setDataAndType(data, "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
    }

    /**
     * 获取服务端更新信息
     */
    public UpdateInfo getUpdateInfoFromServer(String path) {
        // Reads from UpdateConfig.versionFileUrl. All five JSON keys are required; a network
        // error, bad JSON or any missing key gives version "-1" and an empty verName.
        UpdateInfo info = new UpdateInfo();
        try {
            String result = getContent(UpdateConfig.versionFileUrl);
            JSONObject jsonObject = new JSONObject(result);
            info.setVersion(jsonObject.getString("version"));
            info.setVerName(jsonObject.getString("verName"));
            info.setFeatures(jsonObject.getString("features"));
            info.setApkName(jsonObject.getString("apkName"));
            info.setForce(jsonObject.getBoolean("force"));

        } catch (Exception e) {
            info.setVersion("-1");
            info.setVerName("");
            Log.e("UpdateError", String.valueOf(e.getMessage()));
        }
        // Stored even after a failed fetch, so the next download uses whatever apkName the info
        // object holds.
        downLoadApkName = info.getApkName();
        return info;
    }

    private String getContent(String path) throws Exception {

        StringBuilder sb = new StringBuilder();
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // A connect timeout of 3 seconds and a read timeout of 5 seconds; failures propagate to
        // getUpdateInfoFromServer.
        conn.setConnectTimeout(3000);
        conn.setReadTimeout(5000);

        conn.setRequestMethod("GET");
        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
        BufferedReader br = new BufferedReader(isr);
        String line;
        while ((line = br.readLine()) != null) {
            // Each line is re-encoded with the platform default charset, decoded as UTF-8, and
            // given a trailing newline.
            sb.append(new String(line.getBytes(), "UTF-8") + "\n");
        }
        br.close();
        isr.close();
        conn.disconnect();
        Log.d("sb", sb.toString());
        return sb.toString();
    }

    /*
     * 以GET方式打开地址并返回输入流
     */
    private InputStream getInputStream(String path) throws IOException {
        // Unlike getContent, no timeouts are set here, so a stalled server blocks the download
        // thread.
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        return conn.getInputStream();
    }

}
