/*
 * Builds outgoing requests. createRequest assembles the common header set from the current user
 * agent, device id, access token and default locale, then hands method, URL, headers, body and
 * context to the subclass's factory. The details overload lets a stored retry be rebuilt with
 * headers computed at that moment.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

abstract class CompassHttpRequestFactory {
    HttpRequest createRequest(int httpMethod, String url, JSONObject body, JSONObject context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        // The token is read from the current user each time a request is built.
        headers.put("Access-Token", User.getInstance().getAccessToken());

        Locale def = Locale.getDefault();
        if (def != null) {
            String locale = def.toString();
            if (locale != null) {
                // Locale.toString joins parts with underscores, so a default locale of en_US is
                // sent as en-US.
                locale = locale.replaceAll("_", "-");
                headers.put("Accept-Language", locale);
            }
        }
        headers.put("Accept-Encoding", "gzip");

        return factory(httpMethod, url, headers, body, context);
    }

    HttpRequest createRequest(HttpRequestDetails details) {
        return createRequest(details.httpMethod(), details.url(), details.body(), details.context());
    }

    protected abstract HttpRequest factory(int httpMethod, String url, Map<String, String> headers,
            JSONObject body, JSONObject context);
}
