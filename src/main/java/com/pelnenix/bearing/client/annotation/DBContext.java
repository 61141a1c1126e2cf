package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Which database a model's table lives in: the app's, or the selected event's. Models without it
 * live in the event's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBContext {
    /**
     * Read by reflection at run time, which is why the retention is RUNTIME.
     */
    DBContextType value();

    enum DBContextType {
        APP,
        EVENT
    }
}
