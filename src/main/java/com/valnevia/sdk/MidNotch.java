/*
 * Finds the screen cutout of the device an Activity runs on and returns it as a Rect in pixels.
 * getNotchRect first reads the window size, then getRom names the system build by querying system
 * properties, then getNotch picks a path. Below API 28 with a recognized build it runs a
 * build-specific check which, when it finds a notch, sets only the right and bottom of the shared
 * rect. Otherwise it reads the platform DisplayCutout from the decor view's insets. The activity,
 * window size, rom and rect are instance state shared by these steps, so getNotchRect must run
 * before getStatusBarHeight or any helper that reads activity.
 */
package com.valnevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MidNotch {
    /**
     * The one shared instance handed out by getInstance; every caller shares its activity, rect
     * and rom state.
     */
    private static MidNotch instance;
    /**
     * Set by getNotchRect and read by getStatusBarHeight and the build-specific checks, so they
     * need an earlier getNotchRect call.
     */
    private Activity activity;
    private static String TAG = "MN";

    /**
     * The last cutout read from the window insets. It is never cleared, so a later call that gets
     * null insets reuses the earlier cutout.
     */
    private DisplayCutout cutoutDisp = null;
    /**
     * The Rect that getNotchRect returns. It starts empty and is replaced or edited only when a
     * notch is found, so a call that finds none returns whatever the previous call left.
     */
    private Rect rect = new Rect(0, 0, 0, 0);
    /**
     * The window size in pixels, stored by getNotchRect. The build-specific paths use the height
     * as the rect's bottom, and the API 28 path mirrors right-edge cutouts against both values.
     */
    private int windowWidth;
    private int windowHeight;

    private static final int VIVO_NOTCH = 0x00000020;
    private static final int VIVO_FILLET = 0x00000008;

    private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";
    private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
    private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";
    private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";
    private static final String KEY_VERSION_SMARTISAN = "ro.smartisan.version";

    private static final String ROM_MIUI = "MIUI";
    private static final String ROM_EMUI = "EMUI";
    private static final String ROM_OPPO = "OPPO";
    private static final String ROM_VIVO = "VIVO";
    private static final String ROM_SMARTISAN = "SMARTISAN";
    private static final String ROM_FLYME = "FLYME";

    /**
     * The last property value getRom read. It is static, so all instances share it, and it becomes
     * Build.UNKNOWN when no known build matches.
     */
    private static String sVersion;
    /**
     * The build label chosen by getRom: one of the ROM_ constants, or the upper-cased manufacturer
     * when none match.
     */
    private String rom;

    /**
     * Creates the instance on the first call and returns the same object after that.
     */
    public static MidNotch getInstance() {
        if (instance == null) {
            instance = new MidNotch();
        }
        return instance;
    }

    public Rect getNotchRect(Activity mActivity) {
        this.activity = mActivity;
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        windowWidth = display.getWidth();
        windowHeight = display.getHeight();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        //以像素为单位的屏幕的宽度
        final int widthPixels = displayMetrics.widthPixels;
        //以像素为单位的屏幕的高度
        final int heightPixels = displayMetrics.heightPixels;

        // widthPixels and heightPixels are only logged here; the cutout logic uses windowWidth and
        // windowHeight.
        Log.d(TAG, "on DisplayMetrics w-h : " + widthPixels + " - " + heightPixels);
        // getRom must run before getNotch, because getNotch switches on rom.
        getRom();
        getNotch();


        return rect;
    }

    private void getNotch() {
        // Below API 28, ROM_SMARTISAN, ROM_FLYME and plain manufacturer names reach the default
        // case and leave rect unchanged. From API 28 on, every build takes the platform path.
        if (rom != null && Build.VERSION.SDK_INT < 28) {
            switch (rom) {
                case ROM_EMUI:
                    getHwaWeiNotch();
                    break;
                case ROM_MIUI:
                    getXiaoMiNotch();
                    break;
                case ROM_OPPO:
                    getOppoNotch();
                    break;
                case ROM_VIVO:
                    getVivoNotch();
                    break;
                default:
                    Log.d(TAG, "不再适配设备内");
                    break;
            }
        } else {
            getAndroidPNotch();
        }
    }

    private void getAndroidPNotch() {
        // This check repeats because getNotch also comes here when rom is null below API 28, and
        // in that case nothing is done.
        if (Build.VERSION.SDK_INT >= 28) {
            //  Build.VERSION.SDK_INT 判断9.0以上版本
            try {
                View decorView = activity.getWindow().getDecorView();
                // getRootWindowInsets is null while the decor view is not attached to a window;
                // cutoutDisp then keeps any earlier value.
                WindowInsets windowInsets = decorView.getRootWindowInsets();
                if (windowInsets != null) {
                    cutoutDisp = windowInsets.getDisplayCutout();
                } else {
                    Log.e(TAG, "windowInsets is null");
                }
            } catch (Exception e) {
                Log.e(TAG, "error:" + e.toString());
            }
            if (cutoutDisp != null) {
                // 安全区域的左右内边距
                final int left = cutoutDisp.getSafeInsetLeft();
                final int right = cutoutDisp.getSafeInsetRight();

                Log.d(TAG, "left------>" + left + " <-------");
                Log.d(TAG, "right------>" + right + " <-------");
                //可以获取一个矩形区域列表
                List<Rect> rects = cutoutDisp.getBoundingRects();

                Log.d(TAG, "on window w-h : " + windowWidth + " - " + windowHeight);

                if (rects != null && rects.size() > 0) {
                    Log.d(TAG, "on rects : " + rects.size());
                    // A non-zero left safe inset puts the cutout on the left side, so its bounding
                    // rect is returned unchanged.
                    if (left != 0) {
                        Log.d(TAG, "on left : " + left);
                        rect = rects.get(0);
                        Log.d(TAG, "on left : " + rect);
                    } else if (right != 0) {
                        Log.d(TAG, "on right : " + right);
                        Rect cacheRect = rects.get(0);
                        Log.d(TAG, "on right cacheRect: " + cacheRect);
                        // This mirrors the cutout against the window size. Example: window
                        // 2340x1080 and cutout (2260,400,2340,680) give l=0, t=400, r=80, b=680.
                        int l = Math.abs(windowWidth - cacheRect.right);
                        int t = Math.abs(windowHeight - cacheRect.bottom);
                        int r = Math.abs(windowWidth - cacheRect.left);
                        int b = Math.abs(windowHeight - cacheRect.top);

                        rect = new Rect(l, t, r, b);
                        Log.d(TAG, "on right return Rect: " + rect);
                    } else {
                        Log.d(TAG, "on left right : " + left + " - " + right);
                        rect = rects.get(0);
                        Log.d(TAG, "on else : " + rect);
                    }
                }
            }
        }
    }

    // 获取状态栏高度
    public int getStatusBarHeight() {
        int result = 0;
        // Reads the framework dimen status_bar_height and gives 0 when no identifier is found. The
        // activity field must already be set.
        Context context = activity.getApplicationContext();
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    // 判断是否是华为特定的刘海屏手机
    private void getHwaWeiNotch() {
        if (hasNotchInScreenForEMUI(activity)) {
            // Only right and bottom are set; left and top keep their current values. On a fresh
            // instance this gives a strip from x=0 to the status bar height, running the full
            // window height.
            rect.right = getStatusBarHeight();
            rect.bottom = windowHeight;
        }
    }

    // 判断是否是华为刘海的API
    public static boolean hasNotchInScreenForEMUI(Context context) {
        boolean has_notch = false;
        try {
            // The class is loaded by reflection so the code still runs on devices that lack it;
            // any failure leaves has_notch false.
            Class HwNotchSizeUtil = context.getClassLoader().loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method method = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // hasNotchInScreen is invoked as a static method, so the Class object passed as the
            // receiver is ignored.
            has_notch = (boolean) method.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("test", "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("test", "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e("test", "hasNotchInScreen Exception");
        } finally {
            // Because the return sits in finally, the result is false whenever the lookup or the
            // call throws.
            return has_notch;
        }
    }

    //判断是否是小米的刘海屏
    private void getXiaoMiNotch() {
        // Same pattern as getHwaWeiNotch, but the width comes from the framework dimen
        // notch_width, which is 0 when that resource is missing.
        if (hasNotchInScreenForMIUI()) {
            int notchWidth = getNotchWidthForMIUI(activity);
            rect.right = notchWidth;
            rect.bottom = windowHeight;
        }
    }

    /**
     * 判断这台设备是否是小米的刘海屏
     *
     * @return true is notch
     */
    public static boolean hasNotchInScreenForMIUI() {
        boolean ret = false;
        try {
            // android.os.SystemProperties is not public API, so getInt is reached by reflection;
            // the property reads as 0 when unset.
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);
            int result = (int) get.invoke(SystemProperties, "ro.miui.notch", 0);
            // Only the value 1 counts as a notch.
            if (result == 1) {
                ret = true;
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "hasNotchInScreen IllegalAccessException");
        } catch (InvocationTargetException e) {
            Log.e(TAG, "hasNotchInScreen InvocationTargetException");
        } catch (Exception e) {

        } finally {
            return ret;
        }
    }

    private static int getNotchWidthForMIUI(Context context) {
        int result = 0;
        // getIdentifier returns 0 for an unknown name, so result stays 0.
        int resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // 判断设备是否是OPPO的刘海屏
    private void getOppoNotch() {
        if (hasNotchInScreenForOPPO(activity)) {
            // This path uses a fixed right edge instead of asking the device for the notch size.
            rect.right = 80;
            rect.bottom = windowHeight;
        }
    }

    // 判断是否OPPO刘海的API
    private static boolean hasNotchInScreenForOPPO(Context context) {
        // True only when the package manager reports this system feature; no reflection is needed.
        return context.getPackageManager()
                .hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    private void getVivoNotch() {
        if (hasNotchForVOIO(activity)) {
            // 27 dp converted by dip2px, for example 81 px at density 3.0.
            rect.right = dip2px(activity, 27);
            rect.bottom = windowHeight;

        }
    }

    private static boolean hasNotchForVOIO(Context context) {
        boolean ret = false;
        try {
            Class<?> FtFeature = context.getClassLoader().loadClass("android.util.FtFeature");
            Method method = FtFeature.getMethod("isFeatureSupport", int.class);
            // VIVO_NOTCH is passed as the feature flag. A missing class or method leaves ret
            // false.
            ret = (boolean) method.invoke(FtFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchAtVoio ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchAtVoio NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchAtVoio Exception");
        } finally {
            return ret;
        }
    }

    private void getRom() {
        // The properties are checked in a fixed order, and the first non-empty one decides rom.
        // Each check starts a getprop process, so one call can start up to five.
        sVersion = getProp(KEY_VERSION_MIUI);
        if (!TextUtils.isEmpty(sVersion)) {
            rom = ROM_MIUI;
            return;
        }

        sVersion = getProp(KEY_VERSION_EMUI);
        if (!TextUtils.isEmpty(sVersion)) {
            rom = ROM_EMUI;
            return;
        }

        sVersion = getProp(KEY_VERSION_OPPO);
        if (!TextUtils.isEmpty(sVersion)) {
            rom = ROM_OPPO;
            return;
        }

        sVersion = getProp(KEY_VERSION_VIVO);
        if (!TextUtils.isEmpty(sVersion)) {
            rom = ROM_VIVO;
            return;
        }

        sVersion = getProp(KEY_VERSION_SMARTISAN);
        if (!TextUtils.isEmpty(sVersion)) {
            rom = ROM_SMARTISAN;
            return;
        }

        // When no property matches, the display build string is searched, ignoring case, for
        // FLYME.
        sVersion = Build.DISPLAY;
        if (sVersion.toUpperCase().contains(ROM_FLYME)) {
            rom = ROM_FLYME;
            return;
        }
        // Fallback: rom becomes the upper-cased manufacturer, which the switch in getNotch sends
        // to its default case.
        sVersion = Build.UNKNOWN;
        rom = Build.MANUFACTURER.toUpperCase();
    }

    private static String getProp(String name) {
        String line = null;
        BufferedReader input = null;
        try {
            // Runs the getprop shell command and keeps only the first line of its output. An unset
            // property gives an empty or null line, which getRom treats as absent.
            Process p = Runtime.getRuntime().exec("getprop " + name);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
            p.destroy();
        } catch (IOException ex) {
            Log.e(TAG, "Unable to read prop " + name, ex);
            // An IOException returns null, and the finally block still closes the reader.
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;
    }

    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 27 dp at density
        // 2.75 is 74.25, plus 0.5 is 74.75, which becomes 74.
        return (int) (dpValue * scale + 0.5f);
    }
}
