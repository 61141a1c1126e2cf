// Stand-in for the New Relic Android agent's trace record; nothing is recorded.
package com.newrelic.agent.android.tracing;

public class Trace {
}
