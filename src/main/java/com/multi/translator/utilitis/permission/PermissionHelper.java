/*
 * Requests a fixed set of runtime permissions through Dexter on behalf of one Activity and reports
 * success to a PermissionGrantedListener. The listener fires only when every requested permission
 * is granted, so a partial grant produces no callback. If any permission is permanently denied, an
 * alert offers to open this app's system settings page, where the user can grant it by hand.
 */
package com.multi.translator.utilitis.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    Activity activity;
    String[] permissions;

    public PermissionHelper(Activity context, String[] permissions) {
        this.activity = context;
        this.permissions = permissions;
    }

    public void requestPermissions(final PermissionGrantedListener listener) {

        // allPermissionsGranted feeds only this log line, and Dexter is asked every time
        // regardless of its result.
        Log.e("PermissionUtils", "checkPermission: " + allPermissionsGranted());

        Dexter.withActivity(activity).withPermissions(permissions).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // When not all permissions are granted, the listener stays silent. The check below
                // reacts only to permanent denials, so an ordinary denial ends the flow here.
                if (report.areAllPermissionsGranted()) {
                    listener.onPermissionsGranted();
                } else {
                    List<String> grantedPermissions = new ArrayList<>();
                    for (PermissionGrantedResponse r : report.getGrantedPermissionResponses()) {
                        if (!grantedPermissions.contains(r.getPermissionName()))
                            grantedPermissions.add(r.getPermissionName());
                    }

                }
                if (report.isAnyPermissionPermanentlyDenied()) {
                    Log.e("PermissionUtils", "onPermissionsChecked: ");
                    showSettingsDialog();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system prompt without showing any rationale first.
                token.continuePermissionRequest();
            }
        }).check();

    }

    private boolean allPermissionsGranted() {
        boolean permissionGranted = false;
        // Each pass overwrites permissionGranted, so the result is the check for the last entry
        // only; an empty array returns false.
        for (int i = 0; i < permissions.length; i++) {
            permissionGranted = activity.checkCallingOrSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED;
        }
        return permissionGranted;
    }

    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Need Permissions");
        // The text is fixed and does not change with the permissions this helper was built with.
        builder.setMessage("We need phone state permission to retrieve unique id of device. It is used for verifying your purchase\n\nWe need storage permission to fetch the image.");

        builder.setPositiveButton("GOTO SETTINGS", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openAppSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI for this app, so the settings screen opens on this app's own details page.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        // Request code 101 comes back to the activity's onActivityResult, and nothing here
        // re-checks permissions after the user returns.
        activity.startActivityForResult(intent, 101);
    }
}
