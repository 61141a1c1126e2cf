/*
 * Keeps one pending delegate per request code between asking the system and getting its answer. A
 * request for a permission that is already held never reaches the system. Otherwise the delegate
 * is stored and the system dialog is shown, after a rationale dialog if one is given and the
 * system advises it. The result call then finds the delegate by its code, removes it and reports
 * the outcome.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

import com.pelnenix.bearing.R;

/**
 * Requests runtime permissions for its activity and tells each request's delegate the outcome. The
 * activity passes its onRequestPermissionsResult calls here.
 */
public class PermissionManager {
    private final Activity activity;
    /**
     * A second request with the same code replaces the earlier delegate, and the earlier one is
     * never told the outcome.
     */
    private final SparseArray<PermissionDelegate> pending = new SparseArray<>();

    public PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public void requestPermission(int requestCode, String permission, PermissionDelegate delegate) {
        requestPermission(requestCode, permission, delegate, null);
    }

    /**
     * A permission already held is granted at once. Otherwise the system asks, after the rationale
     * is shown when the user declined before.
     */
    public void requestPermission(final int requestCode, final String permission, PermissionDelegate delegate, String rationale) {
        // A granted permission calls the delegate at once and never enters pending.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            delegate.onPermissionGranted();
            return;
        }
        // The delegate is stored before any dialog is shown, so the result call can find it by
        // code.
        pending.put(requestCode, delegate);
        if (rationale != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationale)
                    .setPositiveButton(R.string.universal_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With a rationale, the system request goes out only when OK is
                            // tapped.
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes this manager did not register, such as other requests of the activity, are
        // ignored.
        PermissionDelegate delegate = pending.get(requestCode);
        if (delegate == null) {
            return;
        }
        // Removed before the delegate runs, so a repeated result for the code does nothing.
        pending.remove(requestCode);
        // Each request asks for one permission, so only the first result counts. An empty array
        // counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            delegate.onPermissionGranted();
        } else {
            delegate.onPermissionDenied();
        }
    }
}
