/*
 * Chooses engine package names, launch actions, debug-manager and game-fragment subclasses, and
 * help URLs from the device brand. Every check lowercases Build.BRAND through getVendor() and
 * compares it with the DEVICE_* constants. Several brands share one group: DEVICE_ONEPLUS and
 * DEVICE_REALME resolve like DEVICE_OPPO, and DEVICE_HIHONOR resolves like DEVICE_HONOR. A brand
 * outside every group gets the base AppDebugManager and GameFragment and the default URLs.
 */
package com.dalrevex.hybrid.game.debugger.vendor;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalrevex.hybrid.game.debugger.debug.AppDebugManager;
import com.dalrevex.hybrid.game.debugger.fragment.GameFragment;
import com.dalrevex.hybrid.game.debugger.vendor.honor.AppDebugManagerHonor;
import com.dalrevex.hybrid.game.debugger.vendor.honor.GameFragmentHonor;
import com.dalrevex.hybrid.game.debugger.vendor.oppo.AppDebugManagerOppo;
import com.dalrevex.hybrid.game.debugger.vendor.oppo.GameFragmentOppo;
import com.dalrevex.hybrid.game.debugger.vendor.vivo.AppDebugManagerVivo;
import com.dalrevex.hybrid.game.debugger.vendor.vivo.GameFragmentVivo;
import com.dalrevex.hybrid.game.debugger.vendor.xiaomi.AppDebugManagerXiaomi;
import com.dalrevex.hybrid.game.debugger.vendor.xiaomi.GameFragmentXiaomi;

public class VendorConfigs {


    private static final String TAG = "VendorConfigs";

    /**
     * Launch actions for three groups; every other brand derives its action in getLaunchAction().
     */
    private static final String LAUNCH_ACTION_EXTENSION = "com.vivo.hybrid.action.LAUNCH";
    private static final String LAUNCH_ACTION_EXTENSION_OPPO = "com.nearme.instant.union.action.LAUNCH";
    private static final String LAUNCH_ACTION_EXTENSION_HONOR = "com.hihonor.quickgame.action.LAUNCH";
    /**
     * Null until getEnginePkgName() first runs; an unrecognised brand stores an empty string, so
     * the lookup is not repeated.
     */
    private static String sEnginePkgName = null;

    public static final String DEVICE_XIAOMI = "xiaomi";
    public static final String DEVICE_VIVO = "vivo";
    public static final String DEVICE_OPPO = "oppo";
    public static final String DEVICE_ONEPLUS = "oneplus";
    public static final String DEVICE_REALME = "realme";
    public static final String DEVICE_HONOR = "honor";
    public static final String DEVICE_HIHONOR = "hihonor";

    /**
     * Engine packages per group; getEnginePkgName() returns one of these or an empty string.
     */
    public static final String PACKAGE_ENGINE_XIAOMI = "com.miui.hybrid";
    public static final String PACKAGE_ENGINE_VIVO = "com.vivo.hybrid";
    public static final String PACKAGE_ENGINE_OPPO = "com.nearme.instant.platform";
    public static final String PACKAGE_ENGINE_HONOR = "com.hihonor.quickgame";


    public static final String URL_PLATFORM_DOWNLOAD_XIAOMI = "market://details?id=com.miui.hybrid";
    public static final String URL_PLATFORM_DOWNLOAD_OPPO = "https://ie-activity-cn.heytapimage.com/static/minigame/CN/docs/index.html#/download/index";
    public static final String URL_PLATFORM_DOWNLOAD_HONOR = "market://details?id=com.hihonor.quickgame";
    public static final String URL_PLATFORM_DOWNLOAD = "https://minigame.vivo.com.cn/documents/#/download/engine";

    public static final String URL_PLATFORM_MANUAL_XIAOMI = "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=1102";
    public static final String URL_PLATFORM_MANUAL_OPPO = "https://ie-activity-cn.heytapimage.com/static/minigame/CN/docs/index.html#/";
    public static final String URL_PLATFORM_MANUAL_HONOR = "https://developer.honor.com/cn/docs/game_center/guides/miniGame/advertisement";
    public static final String URL_PLATFORM_MANUAL = "https://minigame.vivo.com.cn/documents/#/api/service/tools";

    public static final String URL_PLATFORM_FEEDBACK_XIAOMI = "https://github.com/vivominigame/issues";
    public static final String URL_PLATFORM_FEEDBACK_OPPO = "https://ie-activity-cn.heytapimage.com/static/minigame/CN/docs/index.html#/question/qa/faq-chat";
    public static final String URL_PLATFORM_FEEDBACK = "https://github.com/vivominigame/issues";


    public static String getEnginePkgName() {
        // The brand is resolved once and then cached; later calls return sEnginePkgName without
        // reading Build.BRAND again.
        if (sEnginePkgName == null) {
            String vendor = VendorConfigs.getVendor();
            switch (vendor) {
                case DEVICE_XIAOMI:

                    sEnginePkgName = PACKAGE_ENGINE_XIAOMI;
                    break;
                case DEVICE_VIVO:

                    sEnginePkgName = PACKAGE_ENGINE_VIVO;
                    break;
                case DEVICE_OPPO:
                case DEVICE_ONEPLUS:
                case DEVICE_REALME:

                    sEnginePkgName = PACKAGE_ENGINE_OPPO;
                    break;
                case DEVICE_HONOR:
                case DEVICE_HIHONOR:

                    sEnginePkgName = PACKAGE_ENGINE_HONOR;
                    break;
                default:
                    sEnginePkgName = "";
                    break;
            }
            Log.i(TAG, "sEnginePkgName: " + sEnginePkgName);
        }
        return sEnginePkgName;
    }

    public static String getVendor() {
        // Lowercased so the switch and TextUtils.equals comparisons match the lowercase DEVICE_*
        // constants, whatever case the brand is reported in.
        return Build.BRAND.toLowerCase();
    }

    public static AppDebugManager getAppDebugManager(Context context) {
        // A new instance is built on every call; the brand groups are disjoint, so the order of
        // the checks does not change the result.
        if (isHonorDevice()) {
            return new AppDebugManagerHonor(context);
        } else if (isXiaomiDevice()) {
            return new AppDebugManagerXiaomi(context);
        } else if (isVivoDevice()) {
            return new AppDebugManagerVivo(context);
        } else if (isOppoDevice()) {
            return new AppDebugManagerOppo(context);
        }
        return new AppDebugManager(context);
    }

    /**
     * Same brand dispatch as getAppDebugManager, returning a new fragment each time.
     */
    public static GameFragment getGameFragment() {
        if (isHonorDevice()) {
            return new GameFragmentHonor();
        } else if (isXiaomiDevice()) {
            return new GameFragmentXiaomi();
        } else if (isVivoDevice()) {
            return new GameFragmentVivo();
        } else if (isOppoDevice()) {
            return new GameFragmentOppo();
        }
        return new GameFragment();
    }


    public static String getLaunchAction() {
        // Three groups use fixed action constants; any other brand builds the action from its
        // engine package. DEVICE_XIAOMI gives PACKAGE_ENGINE_XIAOMI + ".action.LAUNCH", while an
        // unrecognised brand, whose package is empty, gives just ".action.LAUNCH".
        if (isHonorDevice()) {
            return LAUNCH_ACTION_EXTENSION_HONOR;
        } else if (isVivoDevice()) {
            return LAUNCH_ACTION_EXTENSION;
        } else if (isOppoDevice()) {
            return LAUNCH_ACTION_EXTENSION_OPPO;
        }
        return getEnginePkgName() + ".action.LAUNCH";
    }

    public static String getPlatformDownloadUrl() {
        // Brands of the DEVICE_VIVO group and unrecognised brands both fall through to
        // URL_PLATFORM_DOWNLOAD.
        if (isXiaomiDevice()) {
            return URL_PLATFORM_DOWNLOAD_XIAOMI;
        } else if (isHonorDevice()) {
            return URL_PLATFORM_DOWNLOAD_HONOR;
        } else if (isOppoDevice()) {
            return URL_PLATFORM_DOWNLOAD_OPPO;
        }
        return URL_PLATFORM_DOWNLOAD;
    }

    public static String getPlatformManualUrl() {
        // As with the download URL, only three groups have their own manual page; the rest get
        // URL_PLATFORM_MANUAL.
        if (isXiaomiDevice()) {
            return URL_PLATFORM_MANUAL_XIAOMI;
        } else if (isHonorDevice()) {
            return URL_PLATFORM_MANUAL_HONOR;
        } else if (isOppoDevice()) {
            return URL_PLATFORM_MANUAL_OPPO;
        }
        return URL_PLATFORM_MANUAL;
    }

    public static String getPlatformFeedbackUrl() {
        // There is no branch for the DEVICE_HONOR group here, so those devices get the default
        // URL_PLATFORM_FEEDBACK.
        if (isXiaomiDevice()) {
            return URL_PLATFORM_FEEDBACK_XIAOMI;
        } else if (isOppoDevice()) {
            return URL_PLATFORM_FEEDBACK_OPPO;
        }
        return URL_PLATFORM_FEEDBACK;
    }

    public static boolean isHonorDevice() {
        // Both brand strings are accepted; getVendor() is read again for each comparison rather
        // than cached.
        return TextUtils.equals(getVendor(), DEVICE_HIHONOR) || TextUtils.equals(getVendor(), DEVICE_HONOR);
    }

    public static boolean isVivoDevice() {
        return TextUtils.equals(getVendor(), DEVICE_VIVO);
    }

    public static boolean isOppoDevice() {
        // Matches the same three brands that getEnginePkgName() maps to PACKAGE_ENGINE_OPPO.
        return TextUtils.equals(getVendor(), DEVICE_OPPO) || TextUtils.equals(getVendor(), DEVICE_ONEPLUS) || TextUtils.equals(getVendor(), DEVICE_REALME);
    }

    public static boolean isXiaomiDevice() {
        return TextUtils.equals(getVendor(), DEVICE_XIAOMI);
    }

}
