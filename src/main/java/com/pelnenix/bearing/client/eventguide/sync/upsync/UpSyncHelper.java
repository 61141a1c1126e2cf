package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.SyncObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON body a model is sent to the hub with.
 */
public class UpSyncHelper {

    /**
     * The model's sent columns (a null column as JSON null), with the access token when asked.
     */
    public static JSONObject getParamsForSyncObject(IUpSyncable item, boolean withAccessToken) {
        JSONObject params = new JSONObject();
        try {
            for (String field : item.upSyncedFields()) {
                // The cast requires every IUpSyncable passed here to be a SyncObject. Any other
                // implementation throws ClassCastException.
                String value = ((SyncObject) item).getAsString(field);
                // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps an
                // empty column in the body as an explicit null.
                params.put(field, value != null ? value : JSONObject.NULL);
            }
            if (withAccessToken) {
                params.put("access_token", AuthenticationHelper.getLocalAccessToken());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }
}
