/*
 * Splash screen that decides where the app goes at start. onCreate sets up a full-bleed
 * transparent window, reads a first-launch flag from SharedPreferences, and prepares NoHttp and
 * the default TLS socket factory. From Android Q on it goes straight to postLog or checkUpdate.
 * Below Q it first asks the permissions dispatcher, which calls checkPermission once the
 * permissions are held. On first launch postLog sends one usage record and opens MainActivity;
 * later launches use checkUpdate, which either shows alertUpdate or posts a delayed message to
 * handler that opens MainActivity.
 */
package com.weldanor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.weldanor.app.update.AppUpdate;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.rest.RequestQueue;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.rest.SimpleResponseListener;
import com.yanzhenjie.nohttp.rest.StringRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * 启动页面
 */
@RuntimePermissions
public class LauncherActivity extends Activity {

    /**
     * The only message code the handler acts on; other messages are ignored.
     */
    private static final int HANDLER_SPLASH = 1001; //定义跳转标记
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    private AlertDialog dialog;
    public static LauncherActivity self;
    /**
     * Read from the FirstDownload preference in onCreate; it is true when the key was never
     * written.
     */
    public Boolean isFirst = true;
    private SharedPreferences setting;
    /**
     * Raw body of the version response, written on the checkUpdate worker thread.
     */
    private String jsonStr;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private String[] PERMISSON = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 如果不是新启动的task,则直接结束
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // Must come before setContentView, because the window rejects feature requests once
        // content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);//去掉标题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            //清除可能存在的透明状态栏flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            //布局延伸到状态栏和导航栏
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_launch);
        this.connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        this.activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        //保存首次登陆的日志，只发一次
        setting = getSharedPreferences("FirstDownload", Context.MODE_PRIVATE);
        isFirst = setting.getBoolean("FirstDownload", true);
        // Must run before postLog builds its request and queue.
        NoHttp.initialize(this);
        setHttp();
        // Android Q及以上不申请权限，首次启动直接提交日志，否则检查更新
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On first launch MainActivity opens once postLog has its answer. checkUpdate is not
            // run on that launch.
            if (isFirst) {
                postLog();
                // commit writes synchronously, so the flag is stored before the request answers
                // and the next launch takes the update path.
                setting.edit().putBoolean("FirstDownload", false).commit();
            } else {
                checkUpdate();
            }
        } else {
            // The dispatcher calls checkPermission at once if all three permissions are held, and
            // otherwise only after the user grants them; if any is denied, nothing further happens
            // here.
            LauncherActivityPermissionsDispatcher.checkPermissionWithPermissionCheck(this);
        }

    }

    // 首次启动延时500毫秒提交日志，否则检查更新
    @NeedsPermission({Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void checkPermission() {
        // Only reached through the dispatcher from the pre-29 branch of onCreate. The flag is
        // cleared immediately, and again by the timer task after postLog is queued. That task runs
        // on the Timer's own thread, which it then ends.
        if (isFirst) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Delays postLog by 500 ms on a one-shot timer.
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        postLog();
                        setting.edit().putBoolean("FirstDownload", false).commit();
                        timer.cancel();
                    }
                };
                timer.schedule(timerTask, 500);
            }
            setting.edit().putBoolean("FirstDownload", false).commit();
        } else {
            checkUpdate();
        }
    }

    /**
     * Returns the channel cached through SystemUtil. When that is empty it reads the manifest
     * meta-data, which getAppMetaData cuts to two characters, and caches the result; for example,
     * meta-data abcdef is sent and cached as ab.
     */
    private String getChannel() {
        String channel = SystemUtil.getValue(this, "mchannel");
        if (channel.length() == 0) {
            channel = getAppMetaData(this, "mchannel");
            SystemUtil.saveValue(this, "mchannel", channel);
        }
        return channel;
    }
    /**
     * Returns null for a null context, an empty key or a package with no meta-data bundle;
     * otherwise the first two characters of the string stored under key.
     */
    public String getAppMetaData(Context ctx, String key) {
        if (ctx == null || TextUtils.isEmpty(key)) {
            return null;
        }
        String resultData = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = null;
                applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        resultData = applicationInfo.metaData.getString(key);
                        resultData = resultData.substring(0, 2);
                    }
                }

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return resultData;
    }


    /**
     * Makes this TLS context the process-wide default for HttpsURLConnection, which the
     * checkUpdate request uses. Any failure is only printed, and the previous default stays in
     * place.
     */
    public void setHttp() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sslContext.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Expects a JSON body with a data field whose versionCode is compared with the installed
     * version code. A larger value shows alertUpdate; otherwise MainActivity opens through the
     * handler.
     */
    private void checkUpdate() {

        // Network I/O runs on its own thread because Android rejects it on the main thread.
        // Non-200 responses and exceptions are logged, and MainActivity opens after 500 ms as well.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL versionUrl = new URL("https://manager.appserver.example/api/app/latestVersion");
                    HttpURLConnection conn = (HttpURLConnection) versionUrl.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);  //超时
                    conn.setReadTimeout(10000);
                    // The first getResponseCode call sends the request; the second returns the
                    // status already received.
                    System.out.println(conn.getResponseCode() + "代码");
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();  //获取字节流
                        InputStreamReader isr = new InputStreamReader(is);
                        BufferedReader br = new BufferedReader(isr);
                        StringBuffer sb = new StringBuffer();
                        String line = new String();
                        // readLine drops line breaks, so a multi-line body is joined into one
                        // line, which JSONObject still parses.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        System.out.println("json获取：" + sb.toString());

                        br.close();
                        jsonStr = sb.toString();


                        try {
                            JSONObject jsonObject = new JSONObject(jsonStr);
                            // data is parsed again from its string form, so it works whether it
                            // arrives as a nested object or as a string holding JSON.
                            Object data = jsonObject.get("data");
                            JSONObject versionInfo = new JSONObject(data.toString());
                            //最新版本的版本号
                            int newVersionCode = versionInfo.getInt("versionCode");
                            //当前版本的版本号
                            long currentVersionCode = SystemUtil.getAppVersionCode(LauncherActivity.this);
                            Log.d("version", "newVersionCode:" + newVersionCode + "currentVersionCode:" + currentVersionCode);
                            //比较
                            if (newVersionCode > currentVersionCode) {
                                //提示更新
                                String url = versionInfo.getString("url");
                                String upContent = versionInfo.getString("upContent");

                                // The dialog is built and shown on the UI thread, so the call is
                                // posted there from the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertUpdate(LauncherActivity.this, "示例应用", url, upContent);
                                    }
                                });

                            } else {
                                //直接登录前台页面
                                handler.sendEmptyMessageDelayed(HANDLER_SPLASH, 500); //发送延时
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Missing fields or malformed JSON fall back to the same delayed
                            // start.
                            handler.sendEmptyMessageDelayed(HANDLER_SPLASH, 500);
                        }
                    } else {
                        handler.sendEmptyMessageDelayed(HANDLER_SPLASH, 500);
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessageDelayed(HANDLER_SPLASH, 500);
                }
            }
        }).start();
    }



    /**
     * Created while the activity is built on the main thread, so its messages run on the main
     * looper even when checkUpdate sends them from its worker thread.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == HANDLER_SPLASH) {
                startActivity(new Intent(LauncherActivity.this, MainActivity.class));
                finish();
            }
            return false;
        }
    });


    //更新弹框
    public void alertUpdate(Context context, String title, final String url, String content) {
        // The dialog can't be cancelled, so the user must pick a button. Both buttons open
        // MainActivity and finish this activity; only the positive one also starts AppUpdate with
        // the url and content.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title + "又更新咯！");
        builder.setMessage(content);
        builder.setNegativeButton("稍后更新", (dialog, which) -> {
            startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            LauncherActivity.this.finish();
        });
        builder.setCancelable(false);
        builder.setPositiveButton("立即更新", (dialog, which) -> {
            startActivity(new Intent(LauncherActivity.this, MainActivity.class));
            AppUpdate.getInstance().startUpdate(context, title, url, content);
            LauncherActivity.this.finish();
        });
        dialog = builder.create();
        dialog.show();
    }
    /**
     * The "mac" field is not a hardware address. It is "<millis>_AndroidQ_<uuid>" or
     * "<millis>_AndroidP_<uuid>", so every call sends a new value. Both outcomes move on to
     * MainActivity.
     */
    public void postLog() {
        StringRequest request = new StringRequest("https://manager.appserver.example/api/app/use/log", RequestMethod.POST);
        // shopType carries the channel from getChannel, and deviceName joins brand and model with
        // a space.
        request.add("shopType", getChannel());
        request.add("deviceName", SystemUtil.getDeviceBrand() + " " + SystemUtil.getSystemModel());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) request.add("mac", new Date().getTime() + "_" + "AndroidQ" + "_" + UUID.randomUUID().toString());
        else request.add("mac", new Date().getTime() + "_" + "AndroidP" + "_" + UUID.randomUUID().toString());
        // A new queue is created and started on every call, and stopped once it has answered.
        RequestQueue queue = NoHttp.newRequestQueue();
        queue.start();
        // The request uses what value 0. Both listener methods stop the queue and open
        // MainActivity, so a failed log is not retried.
        queue.add(0, request, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(int what, Response<String> response) {
                Log.e("xxx", "日志提交成功");
                queue.stop();
                startActivity(new Intent(LauncherActivity.this, MainActivity.class));
                finish();
            }
            @Override
            public void onFailed(int what, Response<String> response) {
                queue.stop();
                startActivity(new Intent(LauncherActivity.this, MainActivity.class));
                finish();
            }
        });

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        //        NOTE: delegate the permission handling to generated method
        LauncherActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
