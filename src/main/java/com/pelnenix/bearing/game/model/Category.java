/*
 * Keeps one category row's uid, name and position as fixed values. loadForAchievementsList reads
 * every row of a categories cursor into one Category each.
 */
package com.pelnenix.bearing.game.model;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of achievements in the game.
 */
public class Category {
    private final String uid;
    private final String name;
    private final int position;

    public Category(String uid, String name, int position) {
        this.uid = uid;
        this.name = name;
        this.position = position;
    }

    /**
     * The categories of a cursor over the categories table, in its order.
     */
    public static List<Category> loadForAchievementsList(Cursor categories) {
        List<Category> list = new ArrayList<>();
        // Moving to -1 first makes the loop start at the first row even when the cursor was
        // already read, so every row is taken once; an empty cursor gives an empty list.
        for (categories.moveToPosition(-1); categories.moveToNext(); ) {
            // Columns are looked up by name for each row, so the cursor must have uid, name and
            // position columns.
            list.add(new Category(categories.getString(categories.getColumnIndex("uid")), categories.getString(categories.getColumnIndex("name")),
                    categories.getInt(categories.getColumnIndex("position"))));
        }
        return list;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public int getPosition() {
        return position;
    }
}
