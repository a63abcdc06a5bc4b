/*
 * Asks the user for one Android runtime permission at a time and records outcomes in a shared
 * static map keyed by permission name. checkPermission marks an already granted permission as
 * allowed; otherwise it sends a request, first showing a rationale dialog when the platform says
 * one is due. Request outcomes are not recorded here, so callers report them through allow or
 * deny, and isAllowed reads the map.
 */
package com.pribezo.utils;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class PermissionUtil {
    /**
     * Shared by all callers; a name missing from the map counts as not allowed.
     */
    public static HashMap<String, Boolean> permissions = new HashMap<>();

    public static final int PERMISSIONS_REQUEST = 1;

    /// Sends off a new permissions request for you to provide the user
    public static void checkPermission(final AppCompatActivity activity, final String permission, String rationale) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle("Permission Request");
                alertDialog.setMessage("We need the following permission: " + permission + "\nRationale: " + rationale);
                // The request is sent on dismiss, so it follows whether the user taps OK or closes
                // the dialog another way.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(activity, new String[] {permission}, PERMISSIONS_REQUEST);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            } else {
                // The result reaches the activity's permission result callback with request code
                // PERMISSIONS_REQUEST.
                ActivityCompat.requestPermissions(activity, new String[] {permission}, PERMISSIONS_REQUEST);
            }
        } else {
            PermissionUtil.allow(permission);
        }
    }

    public static void allow(String name) {
        permissions.put(name, true);
    }

    public static void deny(String name) {
        permissions.put(name, false);
    }

    public static boolean isAllowed(String name) {
        if (permissions.containsKey(name)) {
            return permissions.get(name);
        }

        return false;
    }
}
