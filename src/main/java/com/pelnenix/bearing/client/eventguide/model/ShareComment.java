package com.pelnenix.bearing.client.eventguide.model;

import org.json.JSONObject;

/**
 * A post or comment of the activity feed as the hub gives it: its text and its author.
 */
public class ShareComment {
    private final JSONObject json;

    public ShareComment(JSONObject json) {
        this.json = json;
    }

    /**
     * Each getter returns an empty string for a missing key instead of null, as optString does.
     */
    public String getOid() {
        return json.optString("oid");
    }

    public String getContactName() {
        return json.optString("contact_name");
    }

    public String getContactAvatar() {
        return json.optString("contact_avatar");
    }

    public String getContactIdent() {
        return json.optString("contact_ident");
    }

    public String getCreatedAt() {
        return json.optString("created_at");
    }

    public String getBody() {
        return json.optString("body");
    }
}
