package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Request or response headers, one value per name, names compared without case.
 */
public class HttpHeaders {
    /**
     * Sent as PelneNix-Release so the servers know the app's release.
     */
    public static final String PELNENIX_RELEASE_VALUE = "android-" + ApplicationDelegate.getContext().getString(R.string.cc_release_version);

    /**
     * Names ignore case, so "content-type" and "Content-Type" are one entry and the last one set
     * wins.
     */
    private final Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * The only value stored for the name; null when absent.
     */
    public String getFirst(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    /**
     * A null map gives empty headers. Names differing only in case collapse into one, keeping the
     * value put last.
     */
    static HttpHeaders from(Map<String, String> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (headers != null) {
            httpHeaders.values.putAll(headers);
        }
        return httpHeaders;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
