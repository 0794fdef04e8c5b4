/*
 * Holds process-wide state for the app. onCreate records the instance in the static app field,
 * caches the screen size, hands resources to ImageUtils, opens the bb.db database through
 * SQLTemplate and restores the saved login from the "config" preferences. When xid, key and phone
 * are all stored, the process counts as authorized, and initService gives ImageUtils an
 * HttpRequest and starts a FileService registered in ServiceFactory. setAuthority saves a new
 * login and repeats that start-up. logout wipes the preferences, stops the registered FileService
 * and opens LoginActivity.
 */
package com.selbenia.bb;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.selbenia.bb.activity.LoginActivity;
import com.selbenia.bb.listener.OnRefreshListener;
import com.selbenia.bb.service.FileService;
import com.selbenia.bb.service.ServiceFactory;
import com.selbenia.bb.utils.ArrayUtils;
import com.selbenia.bb.utils.HttpRequest;
import com.selbenia.bb.utils.ImageUtils;
import com.selbenia.bb.utils.SQLTemplate;

/**
 * @Description 全局Application类
 */
public class App extends Application {
    public static String HTTP_HOST = "http://bb-http.app.example:80";
    public static String IMAGE_HOST = "http://bb-file.app.example:80";
    public static String FILE_HOST = "bb-http.app.example";
    public static int FILE_PORT = 2002;
    /**
     * Assigned in onCreate, so getApp returns null until the Application has been created.
     */
    public static App app;
    private SharedPreferences sharedPreferences;
    private String xid;
    private byte[] keys;
    private String phone;
    /**
     * True only when xid, keys and phone were all present at start-up, or after setAuthority;
     * logout resets it to false.
     */
    private boolean authorized;
    private DisplayMetrics displayMetrics;
    private int screenWidth;
    private int screenHeight;
    private int state;
    private OnRefreshListener onRefreshListener;

    public static App getApp() {
        return app;
    }

    @Deprecated
    public static App getApp(Activity activity) {
        return (App) activity.getApplication();
    }

    public String getXid() {
        return xid;
    }

    public byte[] getKeys() {
        return keys;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public OnRefreshListener getOnRefreshListener() {
        return onRefreshListener;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        ImageUtils.resources = getResources();
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        SQLTemplate.open(getApplicationContext(), "bb.db", null, 1);
        // Must come after sharedPreferences and screenWidth are set, because checkAuthority reads
        // the preferences and initService copies screenWidth into ImageUtils.
        checkAuthority();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SQLTemplate.close();
    }

    /**
     * 检查通行证
     */
    private void checkAuthority() {
        xid = sharedPreferences.getString("xid", null);
        String key = sharedPreferences.getString("key", null);
        phone = sharedPreferences.getString("phone", null);
        // Defaults to 1 when no state has been saved.
        state = sharedPreferences.getInt("state", 1);
        // A missing key leaves keys null, which keeps authorized false below.
        if (key != null) {
            keys = ArrayUtils.hexToByte(key);
        }
        if (xid != null && keys != null && phone != null) {
            authorized = true;
        }
        initService();
    }

    /**
     * 设置授权信息
     */
    public void setAuthority(String xid, String key, String phone, int state, int invited) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("xid", xid);
        editor.putString("key", key);
        editor.putString("phone", phone);
        editor.putInt("state", state);
        editor.putInt("invited", invited);
        // apply writes in the background, so the fields below are set directly and the getters see
        // the new login at once.
        editor.apply();
        this.xid = xid;
        this.keys = ArrayUtils.hexToByte(key);
        this.phone = phone;
        this.authorized = true;
        this.state = state;
        // Each call creates, starts and registers a new FileService; logout stops the previous one.
        initService();
    }

    /**
     * 初始化服务
     */
    private void initService() {
        if (authorized) {
            HttpRequest httpRequest = new HttpRequest(this);
            ImageUtils.httpRequest = httpRequest;
            ImageUtils.screenWidth = screenWidth;

            //启动文件服务
            FileService fileService = new FileService(getApplicationContext());
            fileService.start();
            ServiceFactory.put(fileService);
        }
    }

    /**
     * 注销
     */
    public void logout() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // clear removes every entry in "config", including invited, not only the login keys;
        // commit writes synchronously before the login screen opens.
        editor.clear();
        editor.commit();
        xid = null;
        keys = null;
        phone = null;
        authorized = false;
        // 停止文件服务，下次登录时initService再启动新的
        FileService fileService = ServiceFactory.create(FileService.class);
        // The null check covers the case where ServiceFactory has no FileService to give back, for
        // example when logging out without any login in this process.
        if (fileService != null) {
            fileService.interrupt();
        }
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // NEW_TASK is required because the activity is started from the Application context rather
        // than from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * @return 网络连接状态
     */
    public boolean isNetWorkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network; a network that is still connecting counts
        // as available.
        return ((netInfo != null) && (netInfo.isConnectedOrConnecting()));
    }

    /**
     * 取版本号
     *
     * @return 当前应用的版本号
     */
    public String getAppVersion(Context context) {
        // Stays empty if the package lookup throws, so callers get "" rather than null in that
        // case.
        String version = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
