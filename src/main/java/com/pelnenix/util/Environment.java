package com.pelnenix.util;

/**
 * The server environment a build talks to, named by the cc_environment string resource.
 */
public enum Environment {
    /**
     * Constant names are the values the cc_environment resource can hold.
     */
    PRODUCTION,
    STAGING,
    DEVELOPMENT
}
