/*
 * Supplies fixed strings describing the device's OS version and model, built once from
 * android.os.Build when the class loads and then returned unchanged.
 */
package by.pellevan.med.privacy;

import android.os.Build;

public final class Device {
    private static final String OS_VERSION = formatOsVersion();
    private static final String DEVICE_MODEL = formatDeviceModel();

    public static String getOsVersion() {
        return OS_VERSION;
    }

    public static String getDeviceModel() {
        return DEVICE_MODEL;
    }

    private static String formatOsVersion() {
        // For RELEASE "10" and SDK_INT 29 this gives "Android OS 10 / API-29".
        return "Android OS " + Build.VERSION.RELEASE + " / API-" + Build.VERSION.SDK_INT;
    }

    private static String formatDeviceModel() {
        return Build.BRAND + " " + Build.MODEL;
    }
}
