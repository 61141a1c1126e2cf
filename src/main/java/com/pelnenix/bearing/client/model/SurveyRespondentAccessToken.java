/*
 * Keeps one respondent token row per event in the app database, looked up by event oid. Requesting
 * a token checks the event oid and sign-in, then POSTs an empty JSON object to the event's
 * respondent URL and waits for the answer. It stores respondent_access_token from a JSON object
 * reply, updating the event's row or creating one. The request methods block the calling thread;
 * the async wrapper moves the check and request onto AsyncTask's pool and skips the request while
 * a token is stored, unless forced.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * The token with which the signed-in user answers an event's surveys (the respondent access
 * token the survey polling service takes).
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "survey_respondent_access_tokens")
public class SurveyRespondentAccessToken extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> names = super.propertyNamesAndTypes();
        names.put("event_oid", String.class);
        names.put("token", String.class);
        return names;
    }

    public static String getRespondentAccessTokenForEvent(String eventOid) {
        SurveyRespondentAccessToken token = findFirstByField(SurveyRespondentAccessToken.class, "event_oid", eventOid);
        // Null when no token row exists for the event.
        return token != null ? token.getAsString("token") : null;
    }

    /**
     * Asks the server for a new token for the event and stores it. Blocks; needs a signed-in user.
     */
    public static void requestNewRespondentAccessTokenForEvent(String eventOid) {
        // Returns without any network call when there is no event oid or no signed-in user.
        if (eventOid == null || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        String url = new CompassUriBuilder(CompassUriBuilder.getSurveyRespondentUrl(eventOid)).appendAccessToken().toString();
        CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, new JSONObject());
        // On an error or a reply that is not a JSON object the stored token, if any, is left
        // unchanged.
        if (result.getError() != null || !(result.getResult().getObject() instanceof JSONObject)) {
            return;
        }
        // Looked up again after the request so an existing row is updated rather than a second row
        // added for the event.
        SurveyRespondentAccessToken token = findFirstByField(SurveyRespondentAccessToken.class, "event_oid", eventOid);
        if (token == null) {
            token = new SurveyRespondentAccessToken();
            token.put("event_oid", eventOid);
        }
        // optString gives an empty string when the reply lacks the key, and that is stored; it is
        // not null, so the async check then treats the event as already having a token.
        token.put("token", ((JSONObject) result.getResult().getObject()).optString("respondent_access_token"));
        token.save();
    }

    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        // Requests run one after another on the calling thread, each waiting for its reply.
        for (Event event : Event.getDownloadedEvents()) {
            requestNewRespondentAccessTokenForEvent(event.getOid());
        }
    }

    /**
     * As requestNewRespondentAccessTokenForEvent, in the background; without force a stored token
     * is kept.
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(final String eventOid, final boolean force) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The check and the request run on the same pool thread, so neither blocks the
                // caller.
                if (force || getRespondentAccessTokenForEvent(eventOid) == null) {
                    requestNewRespondentAccessTokenForEvent(eventOid);
                }
            }
        });
    }
}
