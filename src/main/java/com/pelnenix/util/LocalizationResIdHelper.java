package com.pelnenix.util;

import android.content.Context;

/**
 * Finds an entity's own wording of a text: the string "&lt;entity&gt;_&lt;key&gt;" (as
 * "session_tags_title"), else the shared "&lt;key&gt;".
 */
public class LocalizationResIdHelper {
    private final String entityName;

    public LocalizationResIdHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getString(Context context, String key) {
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no such resource exists, so 0 means fall back to the shared
        // key.
        int id = context.getResources().getIdentifier(entityName + "_" + key, "string", packageName);
        if (id == 0) {
            id = context.getResources().getIdentifier(key, "string", packageName);
        }
        // Null when neither name exists.
        return id != 0 ? context.getString(id) : null;
    }
}
