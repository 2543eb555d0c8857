/*
 * Keeps a static registry of permissions, each with a required flag and a granted flag, and drives
 * Android's runtime permission flow from that registry. checkPermissions refreshes every entry and
 * collects the names of ungranted ones into permissionsToAskFor. When a required permission is
 * missing, it shows either an explanation dialog or a denied dialog. onRequestPermissionsResult
 * handles the system result for REQUEST_PERMISSIONS: it records grants and then either repeats the
 * check or, once every required entry is granted, calls allPermissionsGrantedContinue on the
 * native activity. Permissions have to be registered with addPermission before the first check,
 * and OriginNativeActivity.nativeActivity has to be set, because the context, the rationale checks
 * and the dialogs all come from it.
 */
package com.obritra;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.obritra.game.AppVars;

import java.util.ArrayList;
import java.util.List;

public class FMPermissionHelper {
    public static final String TAG = "FMPermissionHelper";

    /**
     * Kept in insertion order, with at most one entry per name because addPermission skips
     * duplicates.
     */
    private static List<FMPermission> permissions = new ArrayList<FMPermission>();
    /**
     * Results that arrive with any other request code are reported as not handled, because
     * onRequestPermissionsResult returns false for them.
     */
    public static final int REQUEST_PERMISSIONS = 1;
    /**
     * Rebuilt on every checkPermissions call. It holds the names of all ungranted permissions in
     * registry order, optional ones included.
     */
    public static List<String> permissionsToAskFor;
    /**
     * Static, so allPermissionsGrantedContinue runs at most once while the class stays loaded,
     * however many result callbacks arrive.
     */
    private static boolean requiredPermissionsStarted = false;

    public static Context getApplicationContext() {
        return OriginNativeActivity.nativeActivity.getApplicationContext();
    }

    public static void addPermission(FMPermission permission) {
        // Adding a second permission with the same name is ignored, so the first object and its
        // required flag are kept.
        if(getPermission(permission.getName()) != null) {
            return;
        }
        permissions.add(permission);
    }

    public static FMPermission getPermission(String name) {
        for(FMPermission perm : permissions) {
            if(perm.getName().equals(name)) {
                return perm;
            }
        }
        return null;
    }

    /**
     * Returns true when no required permission is missing, even if optional ones are. Example:
     * storage is required and microphone is optional. If only the microphone is denied, the list
     * is non-empty but gameCanStart stays true, so no dialog is shown and the method returns true.
     * If storage is denied, a dialog is shown and the method returns false.
     */
    public static boolean checkPermissions(boolean neverAskAgain) {
        permissionsToAskFor = new ArrayList<String>();
        boolean gameCanStart = true;
        for (FMPermission perm : permissions) {
            perm.refreshGrantedStatus();

            // permission not granted - ask the user to grant the permission
            if (!perm.isGranted()) {
                if(perm.isRequired()) {
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(OriginNativeActivity.nativeActivity, perm.getName());
                    gameCanStart = false;
                }

                // Ungranted optional permissions are listed as well, but they never make the
                // method return false on their own.
                permissionsToAskFor.add(perm.getName());
            }
        }

        if(!permissionsToAskFor.isEmpty() && !gameCanStart) {
            // onRequestPermissionsResult passes true when a required permission was denied and the
            // rationale check came back false.
            if(neverAskAgain) {
                // user clicked never ask again on the android request permission popup
                OriginNativeActivity.showPermissionDeniedDialog(
                        AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.MESSAGE_DENIED_REQUIRES_PERMISSIONS));

            } else {
                String permsText = AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.LABEL_APP_USES_PERMISSIONS) + "\n";
                // Storage is always listed. The other labels are added whenever that permission is
                // registered, whether or not it is already granted.
                permsText += AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.LABEL_PERMISSION_STORAGE) + "\n";
                if(getPermission(Manifest.permission.GET_ACCOUNTS) != null) {
                    permsText += AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.LABEL_PERMISSION_CONTACTS) + "\n";
                }
                if(getPermission(Manifest.permission.READ_PHONE_STATE) != null) {
                    permsText += AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.LABEL_PERMISSION_PHONE) + "\n";
                }
                if(getPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != null ||
                        getPermission(Manifest.permission.ACCESS_FINE_LOCATION) != null) {
                    permsText += AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.LABEL_PERMISSION_LOCATION) + "\n";
                }
                if(getPermission(Manifest.permission.READ_CALENDAR) != null ||
                        getPermission(Manifest.permission.WRITE_CALENDAR) != null) {
                    permsText += AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.LABEL_PERMISSION_CALENDAR) + "\n";
                }
                if(getPermission(Manifest.permission.RECORD_AUDIO) != null) {
                    permsText += AppVars.getString(FMPermissionHelper.getApplicationContext(),AppVars.TextIds.LABEL_PERMISSION_MICROPHONE) + "\n";
                }

                OriginNativeActivity.showPermissionDialog(permsText);
            }
        } else {
            return true;
        }
        return false;
    }

    public static boolean onRequestPermissionsResult(int requestCode, String[] permissionsAsked, int[] grantResults) {
        Log.d(TAG, "got permission results");
        if (requestCode == REQUEST_PERMISSIONS) {
            boolean requiredPermissionsDenied = false;
            boolean requiredPermissionsNeverAskAgain = false;
            for (int i = 0; i < permissionsAsked.length; i++) {
                FMPermission permission = getPermission(permissionsAsked[i]);

                // grantResults is read at the same index as permissionsAsked; the system callback
                // supplies the two arrays with equal length.
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "granted permission: " + permissionsAsked[i]);
                    permission.setIsGranted(true);
                } else {
                    Log.d(TAG, "denied permission: " + permissionsAsked[i]);
                    // A denied optional permission is only logged and does not affect the outcome.
                    if(permission.isRequired()) {
                        requiredPermissionsDenied = true;

                        // check for never ask again
                        requiredPermissionsNeverAskAgain |= !ActivityCompat.shouldShowRequestPermissionRationale(OriginNativeActivity.nativeActivity, permission.getName());
                    }
                }
            }

            if(requiredPermissionsDenied) {
                Log.e(TAG, "required permissions denied");

                if(requiredPermissionsNeverAskAgain) {
                    Log.e(TAG, "required permissions dismissed forever");
                }

                // Re-runs the check, which shows the explanation dialog again, or the denied
                // dialog in the never-ask-again case.
                checkPermissions(requiredPermissionsNeverAskAgain);
            } else {
                // Scans the whole registry rather than just this batch, because a required
                // permission granted earlier, or one not asked in this request, still counts.
                boolean allRequiredPermissionsPassed = true;
                for(FMPermission permission : permissions) {
                    if(permission.isRequired() && !permission.isGranted()) {
                        allRequiredPermissionsPassed = false;
                    }
                }
                if(allRequiredPermissionsPassed && !requiredPermissionsStarted) {
                    requiredPermissionsStarted = true;
                    OriginNativeActivity.nativeActivity.allPermissionsGrantedContinue();
                }
            }

            // True tells the caller that this request code was handled here.
            return true;
        }

        return false;
    }
}
