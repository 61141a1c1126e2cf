package com.pelnenix.bearing.client.util;

import android.text.TextUtils;

/**
 * A person's name as shown: the display name when there is one, else the parts joined.
 */
public class FullName {
    private final String displayName;
    private final String[] parts;
    private final int maxLength;

    public FullName(String firstName, String lastName, String displayName) {
        this.displayName = displayName;
        this.parts = new String[]{firstName, lastName};
        // 0 means the name is never cut.
        this.maxLength = 0;
    }

    /**
     * First, middle and last name and suffix, cut to maxLength characters.
     */
    public FullName(String firstName, String lastName, String middleName, String suffix, int maxLength) {
        this.displayName = null;
        // Joined in this order: first, middle, last, suffix.
        this.parts = new String[]{firstName, middleName, lastName, suffix};
        this.maxLength = maxLength;
    }

    @Override
    public String toString() {
        // The display name is returned whole, never cut.
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        StringBuilder name = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                // Null or empty parts are skipped, so exactly one space falls between the parts
                // present.
                name.append(name.length() > 0 ? " " : "").append(part);
            }
        }
        // The cut is by characters and can end inside a word. For example, a 15-character name
        // with maxLength 8 keeps its first 8.
        return maxLength > 0 && name.length() > maxLength ? name.substring(0, maxLength) : name.toString();
    }
}
