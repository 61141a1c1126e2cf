// Stand-in for Google Play services' InstanceID. The token service is Google's and can't be had:
// this one issues a random token per app instance, kept until deleteInstanceID.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("standin_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * This version never throws, unlike Play services when its service is unreachable.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        String token = preferences.getString(authorizedEntity + "/" + scope, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(authorizedEntity + "/" + scope, token).commit();
        }
        return token;
    }

    public void deleteInstanceID() throws IOException {
        preferences.edit().clear().commit();
    }
}
