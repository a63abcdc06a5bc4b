package com.pribezo.utils;

import android.content.Context;
import android.os.Build;

public class DeviceUtil {
    /**
     * The maker and model, e.g. "Google Pixel 7". A model that already starts with the maker's name
     * is not prefixed again.
     */
    public static String getDeviceDisplayName(Context context) {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
