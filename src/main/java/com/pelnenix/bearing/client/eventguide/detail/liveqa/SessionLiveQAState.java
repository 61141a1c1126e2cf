/*
 * Reads a session's live Q&A flags and question-posting link from a JSON document shaped as "data"
 * with nested "attributes" and "links". Parsing stops at the first missing object, so the
 * remaining fields keep their defaults of false or null; for example, without "links" the three
 * flags are set but postQuestionUrl stays null.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import org.json.JSONObject;

public class SessionLiveQAState
{

    private boolean enabled;
    private boolean active;
    private boolean moderator;
    private String postQuestionUrl;

    public SessionLiveQAState(JSONObject activityInfo)
    {

        parseJson(activityInfo);

    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isModerator()
    {
        return moderator;
    }

    public String getPostQuestionUrl()
    {
        return postQuestionUrl;
    }

    private void parseJson(JSONObject activityInfo)
    {
        JSONObject dataInfo = activityInfo.optJSONObject("data");
        if (dataInfo == null)
        {
            return;
        }
        JSONObject attributes = dataInfo.optJSONObject("attributes");
        if (attributes == null)
        {
            return;
        }
        // Keys that are absent or not boolean read as false.
        enabled = attributes.optBoolean("enabled");
        active = attributes.optBoolean("active");
        moderator = attributes.optBoolean("moderator");

        JSONObject links = dataInfo.optJSONObject("links");
        if (links == null)
        {
            return;
        }

        // When "links" exists but has no "create" key, optString gives an empty string rather than
        // null.
        postQuestionUrl = links.optString("create");
    }

}
