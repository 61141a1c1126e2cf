package com.pelnenix.bearing.client.util.permissions;

import android.app.Activity;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * Told whether a requested permission was granted. A denial tells the user the feature needs it.
 */
public abstract class PermissionDelegate {
    protected final Activity activity;
    protected final String permission;

    public PermissionDelegate(Activity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
    }

    public abstract void onPermissionGranted();

    /**
     * Only shows a short toast. A subclass that overrides this and still wants the toast has to
     * call super.
     */
    public void onPermissionDenied() {
        Toast.makeText(activity, R.string.permission_denied_toast, Toast.LENGTH_SHORT).show();
    }
}
