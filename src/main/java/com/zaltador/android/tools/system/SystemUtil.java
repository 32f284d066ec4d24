/*
 * Static helpers that read device, network, package and display facts, start system screens and
 * other apps, manage launcher shortcuts, and convert bitmaps, files, URLs and serialized objects.
 * Most helpers reach platform services through CokeApplication.getApplication(), while a few take
 * a Context from the caller instead. Several build on each other: getUserAgent combines getVersion
 * and getOSVersion, getIMEI falls back to getMacAddress, checkNetworkStatus relies on
 * getNetworkType, isShortcutInstalled finds its provider through getAuthorityFromPermission, and
 * dpToPx and pxToDp read metrics through getDeviceDisplayMetrics. The only mutable shared state is
 * the pair of static screen-size fields, which are refreshed by setScreenSize on every size query.
 * getSeriString and getObjectFromString form a Base64 round trip for serializable objects.
 */
package com.zaltador.android.tools.system;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zaltador.android.CokeApplication;
import com.zaltador.android.Configuration;
import com.zaltador.android.R;
import com.zaltador.android.tools.CommonUtil;
import com.zaltador.android.tools.Loger;
import com.zaltador.android.tools.math.CokeRandom;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressLint("DefaultLocale")
public class SystemUtil {
    private static final String TAG = "SystemUtil";

    /**
     * 无网络连接
     */
    public static final int network_Type_None = 0;

    /**
     * 无线广域网连接
     */
    public static final int network_Type_Wwan = 1;

    /**
     * WIFI连接
     */
    public static final int network_Type_Wifi = 4;

    /**
     * Cached screen size with width always holding the shorter side and height the longer, so
     * values stay the same across rotation; both stay 0 until setScreenSize runs and are rewritten
     * on every call to it, with no locking.
     */
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    
    /** 
     * get the user-agent
     * @return
     */
    public static String getUserAgent()
    {
    	// The version part comes from getVersion, which gives an empty string when the package
    	// lookup fails, so the result then reads "coke/ android/" followed by the OS release.
    	return String.format("coke/%s android/%s", getVersion(), getOSVersion());
    }

    /**
     * 获取运营商名称
     *
     * @return
     */
    public static String getCarrierName() {
        // Returns an empty string when the telephony service is unavailable; otherwise whatever
        // the SIM operator name is, which may itself be empty without a SIM.
        TelephonyManager tm = (TelephonyManager) CokeApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return "";
        else
            return tm.getSimOperatorName();
    }

    /** 
     *  Get unique ID
     * @return unique ID.
     */
     public static String getUniqueID()
     {
        String uniqueStr = "";
        
        // Step 1, query Mac from wifi info.
        WifiManager wifi = (WifiManager)CokeApplication.getApplication().getSystemService(Context.WIFI_SERVICE); 
        // The identifier is tried in order: Wi-Fi MAC, then the telephony device id, then a
        // random-number string; each later step runs only when the earlier one produced null, so
        // an empty MAC string is kept and hashed as is.
        if( null != wifi )
        {
            WifiInfo info = wifi.getConnectionInfo();
            if( null != info )
            {
                uniqueStr = info.getMacAddress();
            }
        }
        
        // step 2 query IMEI from telephony manager.
        if(uniqueStr == null)
        {
        	TelephonyManager tm = (TelephonyManager)CokeApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        	if ( tm == null )
        		uniqueStr = null;
        	else
        		uniqueStr = tm.getDeviceId();
        }
        // step 3, use the random number as unique string. 
        if (uniqueStr == null)
        {
            // Reached only when both the MAC and the device id are null, so the identifier then
            // depends on the number returned by CokeRandom.getRandomNum(10000) and may differ
            // between calls.
            uniqueStr = String.format("android_device_id_%d", CokeRandom.getRandomNum(10000));
        }
        
        // The chosen raw string is never returned directly; it is passed through
        // CommonUtil.md5String, so callers only ever see its output.
        return CommonUtil.md5String(uniqueStr);
     }
    
    /**
     * 获取系统版本号
     *
     * @return
     */
    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取手机设备名称
     *
     * @return
     */
    public static String getDeviceName() {
        return android.os.Build.DEVICE;
    }
    /**
     * 获取IMEI号，获取不到时使用MAC地址
     *
     * @return
     */
    public static String getIMEI() {
        // The device id is preferred; an empty or null id falls back to the MAC address, and if
        // that is also empty or null the result is an empty string rather than null.
        String IMEI = ((TelephonyManager) CokeApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        String macAddress = getMacAddress();

        if (IMEI == null || IMEI.equals("")) {
            if (macAddress == null || macAddress.equals("")) {
                IMEI = "";
            } else {
                IMEI = macAddress;
            }
        }
        return IMEI;
    }

    /**
     * 获取IMSI号
     *
     * @return
     */
    public static String getIMSI() {
        return ((TelephonyManager) CokeApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    /**
     * 获取手机号
     *
     * @return
     */
    public static String getPhoneNumber() {
        return ((TelephonyManager) CokeApplication.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    /**
     * 获取MAC地址
     *
     * @return
     */
    public static String getMacAddress() {
        // Unlike getUniqueID, this does not check the Wi-Fi manager or connection info for null
        // before reading the MAC.
        WifiManager wifi = (WifiManager) CokeApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * 获取手机品牌
     *
     * @return
     */
    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    public static String getAppName() {
        return "Garen";
    }

    /**
     * 获取应用程序的版本号(x.x.x)
     * 例如 1.0.0
     *
     * @return 应用程序的版本号
     */
    public static String getVersionName() {
        // Stays null when the package lookup throws, so callers must handle a null version name;
        // getVersion is the variant that returns an empty string instead.
        String strVersion = null;

        String packageName = CokeApplication.getApplication().getPackageName();
        try {
            PackageInfo pm =
                    CokeApplication.getApplication().getPackageManager().getPackageInfo(packageName,
                            16384);
            strVersion = pm.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Loger.e(SystemUtil.TAG, e.toString());
        }

        return strVersion;
    }

    /**
     * 获取应用程序的版本号(整型)
     *
     * @return 应用程序的版本号
     */
    public static int getVersionCode() {
        // Returns 0 when the package lookup fails, which callers can treat as "unknown version".
        int nVersionCode = 0;
        String packageName = CokeApplication.getApplication().getPackageName();
        try {
            PackageInfo pm = CokeApplication.getApplication().getPackageManager().getPackageInfo(packageName,16384);
            nVersionCode = pm.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Loger.e(SystemUtil.TAG, e.toString());
        }

        return nVersionCode;
    }

    /**
     * 获取网络类型
     *
     * @return 网络类型
     */
    public static int getNetworkType() {
        ConnectivityManager manager;
        NetworkInfo info;
        int networkType;

        manager = (ConnectivityManager) CokeApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        info = manager.getActiveNetworkInfo();
        // Defaults to none; only an available active network of Wi-Fi or mobile type changes it,
        // so any other connection type (for example Ethernet) is reported as none.
        networkType = SystemUtil.network_Type_None;

        if ( info != null && info.isAvailable() )
        {
            if ( info.getType() == ConnectivityManager.TYPE_WIFI )
                networkType = SystemUtil.network_Type_Wifi;
            else if ( info.getType() == ConnectivityManager.TYPE_MOBILE )
                networkType = SystemUtil.network_Type_Wwan;
        }
        return networkType;
    }

    public static String getNetworkTypeDesc() {
        String Desc;
        ConnectivityManager cm;
        NetworkInfo info;

        cm = (ConnectivityManager) CokeApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        info = cm.getActiveNetworkInfo();
        // The result is chosen from the active network: "WIFI" for a Wi-Fi type name, otherwise a
        // label picked by the prefix of the lower-cased extra info, and "UNKNOWN" when there is no
        // network, no extra info or no prefix match.
        Desc = "UNKNOWN";
        if (info == null) {
            Desc = "UNKNOWN";
        } else {
            String typeName = info.getTypeName();
            if (typeName.toUpperCase().equals("WIFI")) {
                Desc = "WIFI";
            } else {
                String oriExtraInfo = info.getExtraInfo();
                if (oriExtraInfo == null)
                    return "UNKNOWN";

                String extraInfo = oriExtraInfo.toLowerCase();

                // Prefixes are tested in order and the first match wins, so an extra info of
                // "ctwap.foo" reaches the "ctwap" branch only because no earlier prefix such as
                // "wap" or "net" matches its start.
                if (extraInfo.startsWith("cmwap")) {
                    Desc = "CMWAP";
                } else if (extraInfo.startsWith("cmnet") || extraInfo.startsWith("epc.tmobile.com")) {
                    Desc = "CMNET";
                } else if (extraInfo.startsWith("uniwap")) {
                    Desc = "UNIWAP";
                } else if (extraInfo.startsWith("uninet")) {
                    Desc = "UNINET";
                } else if (extraInfo.startsWith("wap")) {
                    Desc = "WAP";
                } else if (extraInfo.startsWith("net")) {
                    Desc = "NET";
                } else if (extraInfo.startsWith("ctwap")) {
                    Desc = "CTWAP";
                } else if (extraInfo.startsWith("ctnet")) {
                    Desc = "CTNET";
                } else if (extraInfo.startsWith("3gwap")) {
                    Desc = "3GWAP";
                } else if (extraInfo.startsWith("3gnet")) {
                    Desc = "3GNET";
                } else if (extraInfo.startsWith("#777")) {
                    // For the "#777" prefix the label depends on whether a default proxy host is
                    // configured: a non-empty host gives "CTWAP", otherwise "CTNET".
                    String proxy = Proxy.getDefaultHost();
                    if (proxy != null && proxy.length() > 0) {
                        Desc = "CTWAP";
                    } else {
                        Desc = "CTNET";
                    }
                } else {
                    Desc = "UNKNOWN";
                }
            }
        }

        return Desc;
    }

    public static void gotoWIFISetting() {
        // Started from the application context, which has no activity task of its own.
        CokeApplication.getApplication().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void gotoWWANSetting() {
        CokeApplication.getApplication().startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    // 获取本地ip地址
    public String getLocalIpAddress() {
        try {
            // Walks every interface and every address on it and returns the first non-loopback
            // address found, which may be IPv4 or IPv6 depending on enumeration order; null when
            // none exists or the interface list cannot be read. Unlike the other helpers this is
            // an instance method, so it needs a SystemUtil instance.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            Loger.e(ex.toString());
        }
        return null;
    }

    /**
     * 获得程序版本名称
     *
     * @return
     */
    public static String getVersion() {
        // Any failure, and a null or empty version name, leaves the result as an empty string, so
        // this never returns null.
        String versionName = "";
        try {
            // 获得包管理器
            PackageManager pm = CokeApplication.getApplication().getPackageManager();
            // 获得包的信息
            PackageInfo pi = pm.getPackageInfo(CokeApplication.getApplication().getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                versionName = "";
            }
        } catch (Exception e) {
            Loger.e("VersionInfo", e);
        }
        return versionName;
    }

     /**
     * 根据反射，通过拼接后的资源名称获取R.drawable中的资源id
     */
    public static int getResIdByReflex(int resId, String addIconExt) {
        // Builds a drawable name from the entry name of resId plus the suffix and looks it up as a
        // public static field of R.drawable; for example an entry name "icon" with suffix
        // "_pressed" resolves the field icon_pressed. A null or blank suffix, or any lookup
        // failure, returns the original resId.
        if (addIconExt != null && !addIconExt.trim().equals("")) {
            Class<R.drawable> clazz = R.drawable.class;
            try {
                String resString = CokeApplication.getApplication().getResources().getResourceEntryName(resId) + addIconExt;
                Field field = clazz.getField(resString);
                int mResId = field.getInt(R.drawable.class);
                resId = mResId;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resId;
    }

    /**
     * 判断网络是否可用，不可用则Toast提示
     *
     * @param emptyHintWords
     * @return
     */
    public static boolean checkNetworkStatus(String emptyHintWords ) {
        // Returns true when there is no network (after showing the hint as an error tip) and false
        // when a network exists, so true means the caller should treat loading as failed.
        if ( getNetworkType() == SystemUtil.network_Type_None)
        {
            TipsToast.getInstance().showTipsError(emptyHintWords);
            return true;//加载失败
        }
        else
        {
            return false;
        }
    }

    /**
     * Makes a real HTTP request to a fixed external URL and blocks the calling thread until it
     * answers or fails; synchronized, so concurrent callers wait for each other. Only a 200
     * response counts as available; any exception leaves the code at 0 and gives false.
     */
    public synchronized static boolean checkNetworkAvailable() {
        URL url = null;
        HttpURLConnection conn = null;
        boolean result = false;
        int code = 0;
        try {
            url = new URL("http://www.baidu.com");
            conn = (HttpURLConnection) url.openConnection();
            code = conn.getResponseCode();
        } catch (MalformedURLException e2) {
            e2.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if ((code == 200)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 将图片改为圆角图片
     *
     * @param bitmap
     * @return
     */
    public static Bitmap toRoundCorner(Bitmap bitmap) {
        // Draws a black rounded rectangle on a transparent ARGB_8888 canvas, then draws the source
        // with SRC_IN so only pixels inside that shape keep the source image; the source bitmap is
        // not changed.
        Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        final float roundPx;
        // The corner radius is the full length of the shorter side, chosen by comparing halves;
        // for a 100x60 bitmap 50 < 30 is false, so the radius is 60.
        if (bitmap.getWidth() / 2 < bitmap.getHeight() / 2) {
            roundPx = (float) bitmap.getWidth();
        } else {
            roundPx = (float) bitmap.getHeight();
        }

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        paint.setARGB(255, 0, 0, 0);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return outBitmap;
    }

    public static void shortVibrate() {
        Vibrator vibrator = (Vibrator) CokeApplication.getApplication().getSystemService(Context.VIBRATOR_SERVICE);       
        // The pattern alternates off and on durations in milliseconds starting with an off delay:
        // wait 20, vibrate 800, pause 300, vibrate 300; a repeat index of -1 plays it once.
        vibrator.vibrate(new long[] {20, 800, 300, 300}, -1);

    }
    
    /**
     * just play the default bell for application.
     * @return notification id.
     */
    public static int playDefaultBell()
    {
    	NotificationManager mgr = (NotificationManager)CokeApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    	// The notification carries only the default sound, so posting it plays the bell; the
    	// returned random id is needed to cancel or replace that notification later.
    	Notification nt = new Notification();
    	nt.defaults = Notification.DEFAULT_SOUND;
    	// The id comes from a Random seeded with the current time and lies in the range 0 to
    	// Integer.MAX_VALUE minus one.
    	int soundId = new Random(System.currentTimeMillis()).nextInt(Integer.MAX_VALUE);
    	mgr.notify(soundId, nt);
    	return soundId;
    }

    /**
     * 解压zip压缩文件到指定目录
     *
     * @param unZipfileName 需要解压的zip文件名
     * @param mDestPath     解压的目标目录
     */
    public static boolean unZip(String unZipfileName, String mDestPath) {
        // The trailing slash is needed because entry names are appended directly to the
        // destination path.
        if (!mDestPath.endsWith("/")) {
            mDestPath = mDestPath + "/";
        }
        FileOutputStream fileOut = null;
        ZipInputStream zipIn = null;
        ZipEntry zipEntry = null;
        File file = null;
        int readedBytes = 0;
        byte buf[] = new byte[4096];

        try {
            zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(unZipfileName)));
            // Each entry's target is compared by canonical path against the destination's
            // canonical path plus a separator; entries that would land outside the destination,
            // such as names containing "../", are skipped without error.
            String destCanonicalPath = new File(mDestPath).getCanonicalPath() + File.separator;
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                file = new File(mDestPath + zipEntry.getName());
                // 跳过会写到目标目录之外的条目
                if (!file.getCanonicalPath().startsWith(destCanonicalPath)) {
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    file.mkdirs();
                    continue;
                } else {
                    File parent = file.getParentFile();
                    // Parent folders are created for file entries because archives need not list
                    // directory entries before the files inside them.
                    if (!parent.exists()) {
                        parent.mkdirs();//多层目录支持;
                    }
                }
                // Each entry is written fully and its stream closed before the next entry is read;
                // an existing file at the target is overwritten.
                fileOut = new FileOutputStream(file);
                while ((readedBytes = zipIn.read(buf)) > 0) {
                    fileOut.write(buf, 0, readedBytes);
                }
                fileOut.close();

            }
            // Returns true once every entry has been processed, even if some were skipped; any
            // IOException returns false and may leave some files already written.
            return true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipIn != null) {
                try {
                    zipIn.closeEntry();
                    zipIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public static boolean isServiceRunning(String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) CokeApplication.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                .getRunningServices(50);
        if (!(serviceList.size() > 0)) {
            return false;
        }
        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * 始终返回false
     * @param packageName
     * @return
     */
    public static boolean isTaskRunning(String packageName) {
        Loger.i(TAG, "The package name: " + packageName);
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) CokeApplication.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // The task list is fetched only to log and check for emptiness; the result is false in
        // every branch.
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(10);

        if (!(tasksInfo.size() > 0)) {
            return false;
        }
        return isRunning;
    }

    public static boolean isMainActivityRunning(String packageName, Class mainClass) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) CokeApplication.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(10);

        // Only the first task whose base activity belongs to packageName (ignoring case) is
        // examined; the loop stops there, so a later task of the same package is never checked.
        if (tasksInfo.size() > 0) {
            for (int i = 0; i < tasksInfo.size(); i++) {
                if (tasksInfo.get(i).baseActivity.getPackageName()
                        .equalsIgnoreCase(packageName)) {
                    if (tasksInfo.get(i).baseActivity.getClassName().equalsIgnoreCase(
                            mainClass.getName())) {
                        isRunning = true;
                    }
                    break;
                }
            }
        } else {
            isRunning = false;
        }
        return isRunning;
    }

    /**
     * The method is to judge if the specific activity is run in screen front.
     *
     * @param activityName -- activity name.
     * @return true -- run in front. false -- not run in front.
     */
    public static boolean isActivityInScreenFront(String activityName) {
        boolean isFront = false;
        ActivityManager am = (ActivityManager) CokeApplication.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(10);
        // The first query of up to 10 tasks only guards against an empty list; the top task is
        // then read from a second query of one task and compared to activityName by exact class
        // name.
        if (tasksInfo.size() > 0) {
            // 应用程序位于堆栈的顶层
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);

            ActivityManager.RunningTaskInfo cf = (ActivityManager.RunningTaskInfo) taskList.get(
                    0);
            if (cf.topActivity.getClassName()
                    .equals(activityName)) {
                isFront = true;
            }
        }
        return isFront;
    }

    /**
     * 判断Task是否在屏幕前面
     * @param packageName
     * @return
     */
    public static boolean isTaskInScreenFront(String packageName) {
        ActivityManager am = (ActivityManager) CokeApplication.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // 获取正在运行的 activity列表
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        // Reads the first entry without a size check, so it relies on getRunningTasks returning at
        // least one task; the package comparison ignores case.
        ComponentName cn = runningTaskInfos.get(0).topActivity;
        // 判断位于前台的应用是不是指定的应用
        return (cn.getPackageName().equalsIgnoreCase(packageName));
    }

    /**
     * 判断当前程序是否运行在程序前台
     * @return true 在前台活动中 false 在后台
     */
    public static boolean isForgroundRunning() {
        ActivityManager activityManager = (ActivityManager) CokeApplication.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        boolean isRunning = false;
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        // Compares this application's own package with the package of the top activity of the
        // first running task; an empty task list gives false.
        if (tasksInfo.size() > 0) {
            if (CokeApplication.getApplication().getPackageName().equals(
                    tasksInfo.get(0).topActivity.getPackageName())) {
                isRunning = true;
            }
        }
        return isRunning;
    }

    public static int getSystemSdk()
    {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static boolean isAppInstalled(Context context, String packageName,
                                                String versionName) {
        // Returns on the first package whose name matches; a null or empty versionName accepts any
        // installed version, otherwise the installed version name must equal it ignoring case. The
        // local named versionCode holds the version name, not the numeric code.
        List<PackageInfo> mPackageInfo = context.getPackageManager().getInstalledPackages(0);
        if (null == mPackageInfo) return (false);
        for (int i = 0; i < mPackageInfo.size(); i++) {
            String tempName = mPackageInfo.get(i).packageName;
            String versionCode = mPackageInfo.get(i).versionName;
            if (tempName != null && tempName.equals(packageName)) {
                Loger.i("Package["+packageName+"]:is installed.");
                if (versionName != null && !versionName.equals("")
                        && !versionName.equalsIgnoreCase(versionCode)) {
                    Loger.i("Package versionName [" + versionCode + "]");
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * read the assets file.
     *
     * @param fileName
     * @return the array of byte.
     */
    public static byte[] readAssetsFile(String fileName) {

        ByteArrayOutputStream byteStream = null;
        InputStream stream = null;
        byte[] byteArray = null;

        try {
            // 读取字节
            byteStream = new ByteArrayOutputStream();

            int readLen = 0;
            // Reads in 1024-byte chunks until end of stream and collects them; on an IOException
            // the result stays null, so callers must expect null rather than an empty array.
            byte[] data = new byte[1024];
            stream = CokeApplication.getApplication().getAssets().open(fileName);
            readLen = stream.read(data);
            while (readLen != -1) {
                byteStream.write(data, 0, readLen);
                data = new byte[1024];
                readLen = stream.read(data);
            }

            byteArray = byteStream.toByteArray();

        } catch (IOException ioE) {
            ioE.printStackTrace();
        } finally {
            try {
                if (byteStream != null) byteStream.close();
                if (stream != null) stream.close();

            } catch (IOException e) {
                // failed to close file reader
            }
        }

        return byteArray;
    }

	public static void installApp(Context context, String appPath) {
		Intent intent = new Intent();
		// Starts an activity for the file URI with the package-archive MIME type so a package
		// installer can handle it.
		intent.setDataAndType(Uri.fromFile(new File(appPath)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	public static void startApkActivity(Context ctx, String packageName) {
	    // Defaults to the flag set without clearing the top of an existing task.
	    startApkActivity(ctx, packageName, false);
	}
	
	/**
	 * 启动某个应用的默认Activity
	 * 
	 * @param ctx
	 *            Activity
	 * @param packageName
	 *            应用包名
	 */
	public static void startApkActivity(Context ctx, String packageName, boolean isNewTask) {
		PackageManager pm = ctx.getPackageManager();
		try {
			// Throws NameNotFoundException for a package that is not installed, which is caught
			// below, so nothing starts and the error is only logged.
			PackageInfo pi = pm.getPackageInfo(packageName,
					0);
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// With isNewTask the flags are NEW_TASK plus CLEAR_TOP; otherwise NEW_TASK plus
			// RESET_TASK_IF_NEEDED, which brings an existing task forward in its launched state.
			// NEW_TASK is needed either way when ctx is not an activity.
			if (isNewTask)
			{
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			else
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			
			intent.setPackage(pi.packageName);
			List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
			// Only the first launcher activity resolved for the package is started; if none
			// resolves, the method returns without starting anything.
			ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
			if (ri != null) {
				String className = ri.activityInfo.name;
				intent.setComponent(new ComponentName(packageName, className));
				ctx.startActivity(intent);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Loger.e(e.toString());
		}

	}

	public static boolean isAirplaneModeOn(Context context) {
        boolean result = false;
        try {
            // A nonzero setting value means airplane mode is on; a missing setting defaults to 0,
            // and any exception is swallowed so the result stays false.
            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                result = true;
            }
            else 
            {
                result = false;
            }
        } catch (Exception e) {
        } 
        return result;
    }

	
    public static boolean isShortcutInstalled(ComponentName comp) {
        boolean isInstallShortcut = false;
        final ContentResolver cr = CokeApplication.getApplication().getContentResolver();
        // The launcher's favourites provider is located by the provider that declares the launcher
        // read-settings permission, then queried for a row whose title equals this app's name; any
        // such row counts as installed. The comp argument is not used in the query.
        final String authority = getAuthorityFromPermission(
                CokeApplication.getApplication(),
                "com.android.launcher.permission.READ_SETTINGS");
        
        final String url = "content://" + authority + "/favorites?notify=true";
        final Uri CONTENT_URI = Uri.parse(url);
        final Cursor c = cr.query(CONTENT_URI, null, "title=?", 
                new String[] { CokeApplication.getApplication().getString(R.string.app_name) },
                null);
        if (c != null) {
            isInstallShortcut = c.moveToFirst();
            c.close();
        }
        return isInstallShortcut;
    }
    
    private static String getAuthorityFromPermission(Context context,
            String permission) {
        String auth = null;
        // Scans every installed package's providers in list order and returns the authority of the
        // first provider whose read or write permission equals the given one; null when none
        // matches or permission is null.
        if (permission == null)
            return auth;
        List<PackageInfo> packs = context.getPackageManager()
                .getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (packs != null) {
            for (PackageInfo pack : packs) {
                ProviderInfo[] providers = pack.providers;
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        if (permission.equals(provider.readPermission))
                            return provider.authority;
                        if (permission.equals(provider.writePermission))
                            return provider.authority;
                    }
                }
            }
        }
        return auth;
    }
    
    public static void createShortcut() {
        // 创建快捷方式

        // 安装该快捷方式时不允许重复添加
        final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
        final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";

        // The shortcut is requested by broadcast, with the title taken from the app_name string
        // and duplicates disallowed; the launcher decides whether to act on it.
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, CokeApplication
                .getApplication().getString(R.string.app_name)); // 快捷方式的标题
        shortcut.putExtra(EXTRA_SHORTCUT_DUPLICATE, false); // 不允许重复

        final String packageName = "com.anqu.anqugamebox";
        final String className = "com.anqu.gamebox.kupao.ui.MainActivity";

        // 快捷方式的动作
        Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
        shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        ComponentName comp = new ComponentName(packageName, className);
        shortcutIntent.setComponent(comp);

        // The launch intent stored in the shortcut must match the one used later by
        // deleteShortcut, because the launcher identifies the shortcut by name and intent.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);// 快捷方式的动作

        // 快捷方式的图标
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
                CokeApplication.getApplication(), R.drawable.ic_launcher);// 快捷方式的图标
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);

        // 发出广播
        CokeApplication.getApplication().sendBroadcast(shortcut);
        
        // The flag is written right after sending the broadcast, so it records that a request was
        // made, not that the launcher created the shortcut; commit writes synchronously.
        Configuration.sharedPreferences.edit().putBoolean("is_created_shortcut", true).commit();
    }
    
    public static void deleteShortcut()
    {
        final String packageName = "com.anqu.anqugamebox";
        final String className = "com.anqu.gamebox.kupao.ui.MainActivity";
        
        // 快捷方式信息
        Intent shortcut = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");

        // 指定快捷方式启动的对象
        // 注意: ComponentName的第二个参数必须是完整的类名（包名+类名），否则无法删除快捷方式
        ComponentName comp = new ComponentName(packageName, className);

        // Name and launch intent mirror those used in createShortcut so the launcher can match the
        // shortcut to remove; the stored preference flag is not cleared here.
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, CokeApplication
                .getApplication().getString(R.string.app_name));// 快捷方式名称
        Intent contentIntent = new Intent(Intent.ACTION_MAIN);
        contentIntent.setComponent(comp);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, contentIntent); // 设置意图

        CokeApplication.getApplication().sendBroadcast(shortcut);
    }
    
    /**
     * 获取屏幕像素宽度，short
     */
    public static int getScreenWidthIntPx() {
        // Refreshes the cached size first, so the result reflects the current display but is
        // always the shorter side; for a 1920x1080 landscape display it returns 1080.
        setScreenSize();
        return screenWidth;
    }

    /**
     * 获取屏幕像素高度，short
     */
    public static int getScreenHeightIntPx() {
        setScreenSize();
        return screenHeight;
    }

    public static void setScreenSize() {
        WindowManager windowsManager = (WindowManager) CokeApplication.getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowsManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        int mWidth = dm.widthPixels;
        int mHeight = dm.heightPixels;
        // The shorter dimension always goes to width and the longer to height; square displays
        // take the else branch, giving equal values.
        if (mHeight > mWidth) {
            screenWidth = mWidth;
            screenHeight = mHeight;
        } else {
            screenWidth = mHeight;
            screenHeight = mWidth;
        }
    }
    
    /**
     * 获取设备的DisplayMetrics
     * @param context
     * @return
     */
    public static DisplayMetrics getDeviceDisplayMetrics(Context context) {
        WindowManager windowsManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowsManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics;
    }
    
    /**
     * dp转换为px
     */
    public static int dpToPx(int dp) {
    	DisplayMetrics dm = getDeviceDisplayMetrics(CokeApplication.getApplication());
    	// Adds 0.5 before truncating to round to nearest; at density 2.0, 10 dp gives 20 + 0.5 =
    	// 20.5, truncated to 20.
    	return (int) (dp * dm.density + 0.5f);
    }
    
    /**
     * px转换为dp
     */
    public static int pxToDp(int px) {
    	DisplayMetrics dm = getDeviceDisplayMetrics(CokeApplication.getApplication());
    	// Same rounding as dpToPx; at density 1.5, 45 px gives 30 + 0.5 = 30.5, truncated to 30.
    	return (int) (px / dm.density + 0.5f);
    }
    
    /**
     * url encode 编码
     *
     * @param str
     * @return
     * @throws UnsupportedEncodingException
     */
    public static String urlEncode(String str) throws UnsupportedEncodingException {
        // A null input encodes as an empty string; after UTF-8 form encoding, plus signs become
        // %20, encoded tildes are restored and asterisks are encoded, so "a b*~" becomes
        // "a%20b%2A~".
        return URLEncoder.encode(str == null ? "" : str, "utf-8").
                replaceAll("\\+", "%20").replaceAll("%7E", "~").replaceAll("\\*", "%2A").replaceAll("\\|", "%7C");
    }
    
    /**
     * 存储bitmap到文件
     * 
     * @param bitmap
     *            bitmap对象
     * @param path
     *            保存的文件路径
     * @param quality
     *            保存质量(0~100)
     * @return true 保存成功 false 保存失败
     */
    public static boolean saveBitmap(Bitmap bitmap, String path, int quality) {
        // Null bitmaps and null or empty paths fail at once without touching the file system.
        if (bitmap == null) {
            return false;
        }
        if (path == null || path.equals("")) {
            return false;
        }

        BufferedOutputStream outputStream = null;
        try {
            File file = new File(path);
            if (!file.exists()) {
                file.createNewFile();
            }

            outputStream = new BufferedOutputStream(new FileOutputStream(
                    file));
            // Always writes JPEG whatever the file extension, so any transparency is lost; quality
            // is passed straight to compress, whose accepted range is 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        } catch (FileNotFoundException e) {
            Loger.e(e.toString());
            return false;
        } catch (Exception e) {
            Loger.e(e.toString());
            return false;
        } finally {
            // Flush and close run after compression in every path; a failure here returns false
            // even when compression succeeded.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    Loger.e(e.toString());
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * 获取序列化之后的字符串
     * 
     * @param object
     *            java对象
     * @return 成功返回序列化之后的字符串，失败时返回一个空字符串
     */
    public static String getSeriString(Object object) {
        String result = null;
        ObjectOutputStream oos = null;
        // Serialization works on the whole object graph, so every reachable object must be
        // serializable or an IOException is logged and an empty string returned.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // DEFAULT Base64 flags insert line breaks, which getObjectFromString accepts because
            // it decodes with the same flags.
            result = android.util.Base64.encodeToString(
                    baos.toByteArray(), android.util.Base64.DEFAULT);
        } catch (IOException ioE) {
            Loger.e(ioE.toString());
        } catch (OutOfMemoryError ex)
        {
        	Loger.e(ex.toString());
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                    Loger.e(e.toString());
                }
            }
        }
        if (result == null) {
            result = "";
        }
        return result;
    }


    /**
     * 从字符串转换成为一个java对象
     *
     * @param data
     * @return
     * @throws Exception
     */
    public static Object getObjectFromString(String data)
            throws Exception {
        // Expects a string produced by getSeriString; an empty decoded array gives null, while
        // malformed Base64, unknown classes or corrupt streams throw to the caller.
        byte[] datas = android.util.Base64.decode(data.getBytes(),
                android.util.Base64.DEFAULT);
        if (datas == null || datas.length == 0) {
            return null;
        }
        ByteArrayInputStream bi = null;
        ObjectInputStream oi = null;

        try {
            // deserialize
            bi = new ByteArrayInputStream(datas);
            oi = new ObjectInputStream(bi);
            Object ob = oi.readObject();
            return (ob);
        } finally {
            if (oi != null) {
                oi.close();
            }
            if (bi != null) {
                bi.close();
            }
        }
    }
    
    /**
     * 得到屏幕宽度（dp）
     * 
     * @param context
     * @return
     */
    public static int getScreenWidthInDp(Context context) {
        WindowManager windowsManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowsManager.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // Divides the default display's pixel width by the resource density and truncates; a
        // 1080-pixel width at density 3.0 gives 360 dp.
        float density = context.getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        return (int) dpWidth;
    }

    /**
     * 根据图片名称获取对应的Id
     * 
     * @param context
     * @param name
     * @return
     */
    public static int getDrawableIdByName(Context context, String name) {
        int id = 0;
        try {
            // Uses the fully qualified "package:drawable/name" form, so the type and package
            // arguments only repeat it; an unknown name gives 0.
            id = context.getResources().getIdentifier(
                    context.getPackageName() + ":drawable/" + name,
                    "drawable", context.getPackageName());
        } catch (Exception e) {
        }
        return id;
    }

    /*
     * 获取string字段相对应的ID
     */
    public static int getStringIdByName(Context context, String name) {
        int id = 0;
        try {
            // Same lookup as getDrawableIdByName for string resources; 0 means no string with that
            // name exists.
            id = context.getResources().getIdentifier(
                    context.getPackageName() + ":string/" + name, "string",
                    context.getPackageName());
        } catch (Exception e) {
        }
        return id;
    }

    /*
     * 获取像素密度，木有附加条件
     */

    public static String getdensityDpi() {
        DisplayMetrics dm = CokeApplication.getApplication().
                getResources().getDisplayMetrics();
        // Returned as text, for example "480", taken from the application resources' metrics
        // rather than the window's display.
        return dm.densityDpi + "";
    }

}
