// Stand-in for the New Relic Android agent: the wrapper performs the plain org.json call it wraps.
package com.newrelic.agent.android.instrumentation;

import org.json.JSONArray;

public class JSONArrayInstrumentation {
    public static String toString(JSONArray jsonArray) {
        return jsonArray.toString();
    }
}
