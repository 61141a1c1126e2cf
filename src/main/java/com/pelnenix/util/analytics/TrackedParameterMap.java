package com.pelnenix.util.analytics;

import java.util.LinkedHashMap;

/**
 * The parameters of one recorded action, in the order they were put.
 */
public class TrackedParameterMap extends LinkedHashMap<TrackedParameterType, Object> {
}
