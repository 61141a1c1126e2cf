package com.pelnenix.bearing.net.queue;

import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.model.SyncObject;

import org.json.JSONObject;

/**
 * A change for the hub that could not be sent yet: its method, URL and model.
 */
public class QueuedShareItem {

    public enum Method {
        POST,
        PUT,
        DELETE
    }

    private final Method method;
    private final String url;
    private final SyncObject item;

    public QueuedShareItem(Method method, String url, SyncObject item) {
        this.method = method;
        this.url = url;
        this.item = item;
    }

    public Method getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public SyncObject getItem() {
        return item;
    }

    /**
     * The body the change is sent with: the model's sent columns, or its oid alone.
     */
    public JSONObject toJSON() {
        // An IUpSyncable model sends its up-sync params. Any other model sends only its oid.
        if (item instanceof IUpSyncable) {
            return UpSyncHelper.getParamsForSyncObject((IUpSyncable) item, true);
        }
        JSONObject json = new JSONObject();
        try {
            json.put("oid", item.getOid());
        } catch (org.json.JSONException e) {
            // Turned unchecked so toJSON needs no throws clause. With the fixed key "oid", put can
            // fail only on an unusable value.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
