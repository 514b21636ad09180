package com.ixdavan.airlertmessagewall;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

public final class DeviceMsisdnHelper {

    private DeviceMsisdnHelper() {}

    /**
     * Returns "" when the permission is missing (READ_PHONE_NUMBERS on Android 11+,
     * READ_PHONE_STATE before that), when there is no TelephonyManager, on SecurityException, or
     * when the number is null, blank or the text "null".
     */
    public static String getLine1IfPermitted(Context context) {
        Context app = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        } else if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "";
            String number = tm.getLine1Number();
            if (number == null) return "";
            number = number.trim();
            if (number.isEmpty() || number.equalsIgnoreCase("null")) return "";
            return number;
        } catch (SecurityException ignored) {
            return "";
        }
    }
}
