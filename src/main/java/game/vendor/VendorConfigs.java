/*
 * Maps the lower-cased Build.BRAND to the game engine package, the Intent action that launches it
 * and a download page. Brands are grouped into families by the brand checks at the end.
 * getLaunchAction falls back to the cached engine package for brands outside the three families it
 * tests.
 */
package game.vendor;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class VendorConfigs {

    /**
     * Cached engine package, where null means not yet computed. An unknown brand stores an empty
     * string, so the switch runs at most once per process unless this public field is reset.
     */
    public static String sEnginePkgName;

    /**
     * 获取引擎包名
     */
    public static String getEnginePkgName() {
        if (sEnginePkgName == null) {
            sEnginePkgName = "";
            final String brand = getBrand();
            switch (brand) {
                case "xiaomi":
                case "redmi":
                    sEnginePkgName = "com.miui.hybrid";
                    break;
                case "honor":
                case "hihonor":
                    sEnginePkgName = "com.hihonor.quickgame";
                    break;
                case "oppo":
                case "oneplus":
                case "realme":
                    sEnginePkgName = "com.nearme.instant.platform";
                    break;
                case "vivo":
                    sEnginePkgName = "com.vivo.hybrid";
                    break;
                // Brands not listed keep the empty string.
                default:
                    break;
            }
            Log.i("VendorConfigs", "sEnginePkgName: " + sEnginePkgName);
        }
        return sEnginePkgName;
    }

    /**
     * 获取拉起action
     */
    public static String getLaunchAction() {
        if (isHonorDevice()) {
            return "com.hihonor.quickgame.action.LAUNCH";
        } else if (isVivoDevice()) {
            return "com.vivo.hybrid.action.LAUNCH";
        } else if (isOppoFamily()) {
            return "com.nearme.instant.union.action.LAUNCH";
        } else {
            // For a brand with no engine package the result is just ".action.LAUNCH".
            return getEnginePkgName() + ".action.LAUNCH";
        }
    }

    /**
     * 获取引擎下载地址
     */
    public static String getDownloadUrl() {
        if (isXiaomiDevice()) {
            return "https://dev.mi.com/xiaomihyperos/documentation/detail?pId=2066";
        } else if (isHonorDevice()) {
            return "market://details?id=com.hihonor.quickgame";
        } else if (isOppoFamily()) {
            return "https://ie-activity-cn.heytapimage.com/static/minigame/CN/docs/index.html#/download/index";
        }
        // Every brand not matched above, including unknown ones, gets this last page.
        return "https://minigame.vivo.com.cn/documents/#/download/engine";
    }


    /**
     * 获取设备厂商
     */
    public static String getBrand() {
        // Lower-casing lets each check compare against lower-case brand strings, however BRAND is
        // written.
        return Build.BRAND.toLowerCase();
    }

    public static boolean isHonorDevice() {
        return TextUtils.equals(getBrand(), "hihonor") || TextUtils.equals(getBrand(), "honor");
    }


    public static boolean isOppoFamily() {
        return TextUtils.equals(getBrand(), "oppo") ||
                TextUtils.equals(getBrand(), "oneplus") ||
                TextUtils.equals(getBrand(), "realme");
    }

    public static boolean isVivoDevice() {
        return TextUtils.equals(getBrand(), "vivo");
    }

    public static boolean isXiaomiDevice() {
        return TextUtils.equals(getBrand(), "xiaomi") || TextUtils.equals(getBrand(), "redmi");
    }


}
