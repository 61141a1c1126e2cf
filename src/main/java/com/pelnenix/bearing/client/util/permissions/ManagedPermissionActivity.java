package com.pelnenix.bearing.client.util.permissions;

/**
 * An activity that asks for runtime permissions through a PermissionManager and hands it the
 * results.
 */
public interface ManagedPermissionActivity {
    /**
     * Must return the same manager on every call, or results won't reach the delegates of earlier
     * requests.
     */
    PermissionManager getPermissionManager();
}
