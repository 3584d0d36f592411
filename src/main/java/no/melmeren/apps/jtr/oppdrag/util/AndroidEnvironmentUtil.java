/*
 * Static helpers that report the device maker, brand and model, the Android release, the VM name
 * and version, and the app's build version code, version name and debug flag.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.content.Context;
import android.os.Build;

import no.melmeren.apps.jtr.oppdrag.BuildConfig;

public class AndroidEnvironmentUtil {
    /**
     * Private so the class is used only through its static methods.
     */
    private AndroidEnvironmentUtil() {
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getAndroidVmVersion() {
        // A missing property shows as "?", so the result is never null, for example "?/?" when
        // both are absent.
        return System.getProperty("java.vm.name", "?") + "/" + System.getProperty("java.vm.version", "?");
    }

    /**
     * These three values come from BuildConfig constants fixed when the app is built.
     */
    public static int getAppVersionCode(Context context) {

        return BuildConfig.VERSION_CODE;
    }

    public static String getAppVersion(Context context) {

        return BuildConfig.VERSION_NAME;
    }

    public static boolean getAppDebugMode(Context context) {

        return BuildConfig.DEBUG;
    }
}
