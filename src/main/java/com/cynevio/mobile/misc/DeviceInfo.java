package com.cynevio.mobile.misc;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cynevio.mobile.CyneVioApplication;

import java.security.MessageDigest;

/**
 * Utility methods for getting information about current device. Methods
 * from this class can be used from any Activity.
 */
public class DeviceInfo {

    /**
     * Get device info as a string. The device info is collected from various methods of this class.
     *
     * @return devcie information.
     */
    public static String getInfo(Activity activity) {
        return "Device Unique ID: " + getDeviceUniqueIdentifier() + '\n' +
                "OS Version: " + getOSVersion() + '\n' +
                "OS API Level: " + Build.VERSION.SDK_INT + '\n' +
                "Manufacturer: " + getManufacturer() + '\n' +
                "Model:" + getModel() + '\n' +
                "Device: " + Build.DEVICE + '\n' +
                "Product: " + Build.PRODUCT + '\n' +
                "Display size: " + getDisplaySize(activity) + '\n' +
                "Display density: " + getDisplayDensity(activity) + '\n' +
                "Hard keyboard: " + hasHardKeyboard(activity) + '\n' +
                "Carrier: " + getCarrier(activity);
    }


    /**
     * Get device unique identifier from Secure.ANDROID_ID and Build.SERIAL
     * as MD5 hash string.
     *
     * @return unique device identifier, or the plain ANDROID_ID if hashing fails.
     */
    public static String getDeviceUniqueIdentifier() {
        String androidId = Settings.Secure.getString(
                CyneVioApplication.getContext().
                        getContentResolver(), Settings.Secure.ANDROID_ID);
        String serialNo = Build.SERIAL;
        String id = androidId + serialNo;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] md5 = digest.digest(id.getBytes("UTF-8"));
            androidId = Utility.bytesToHex(md5);
        } catch (Exception e) {
        }

        return androidId;
    }

    /**
     * Get current carrier.
     *
     * @param context activity that can be used to access system services.
     * @return carrier name or null if the telephony service is not available.
     */
    public static String getCarrier(final Context context) {

        String networkOperatorName = null;
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            networkOperatorName = telephonyManager.getNetworkOperatorName();
        }

        return networkOperatorName;
    }

    /**
     * Get current OS version.
     *
     * @return current OS version string.
     */
    public static String getOSVersion() {

        return Build.VERSION.RELEASE;
    }

    /**
     * Get device manufacturer.
     *
     * @return device manufacturer.
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Get device model.
     *
     * @return device model.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Whether the device has a keyboard.
     *
     * @param context activity that can be used to access system services.
     */
    public static boolean hasHardKeyboard(final Context context) {

        final Configuration configuration = context.getResources().getConfiguration();

        boolean hasKeyboard = false;

        if (configuration.keyboard != Configuration.KEYBOARD_NOKEYS) {
            hasKeyboard = true;
        }

        return hasKeyboard;
    }

    /**
     * Returns the current display width and height, in pixels.
     *
     * @param context activity that can be used to access system services.
     */
    public static String getDisplaySize(final Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + " x " + dm.heightPixels;

    }

    /**
     * Returns the current display density.
     *
     * @param context activity that can be used to access system services.
     */
    public static float getDisplayDensity(final Context context) {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.density;

    }

}
