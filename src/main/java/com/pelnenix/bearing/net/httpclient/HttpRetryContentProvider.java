/*
 * Content provider over the http_retry table, keyed by the oid column, whose rows hold queued
 * request retries; getUri builds event-scoped URIs under this provider's authority.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {
    public static Uri.Builder getUri(String eventOid) {
        return getUri("com.pelnenix.app8GGzMyuB24.httpretry.provider", eventOid, "httpRetry");
    }

    @Override public String getTableName() {
        return "http_retry";
    }

    @Override public String getOidColumn() {
        return "oid";
    }
}
