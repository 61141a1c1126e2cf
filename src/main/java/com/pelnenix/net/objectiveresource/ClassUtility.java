package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;

/**
 * Finds model classes by name.
 */
public class ClassUtility {
    private static final String MODEL_PACKAGE = "com.pelnenix.bearing.client.model.";

    /**
     * The class with this name, read as a full name or else in the model package; null if none.
     */
    public static Class<?> classWithRelativeString(String className) {
        if (className == null) {
            return null;
        }
        // The full name is tried first, so "Event" resolves to MODEL_PACKAGE + "Event" only when
        // no top-level class Event exists. Class.forName also initialises the class it finds.
        for (String name : new String[]{className, MODEL_PACKAGE + className}) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * The full name of the model class stored in the table, or null.
     */
    public static String modelClassNameForTableName(String tableName) {
        Class<?> modelClass = EntityMetadata.modelClassForTable(tableName);
        // null when no model class is registered for the table.
        return modelClass != null ? modelClass.getName() : null;
    }
}
