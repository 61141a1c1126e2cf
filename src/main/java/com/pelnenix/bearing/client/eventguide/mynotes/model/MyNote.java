/*
 * Pairs one of the user's note items with the name of the entity it is attached to.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.model;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A note of the user on an entity of the event, with the entity's name.
 */
public class MyNote {
    private final CompassItem compassItem;
    private final String name;

    public MyNote(CompassItem compassItem) {
        this.compassItem = compassItem;
        // Finds the entity's model class from its table name, then the row by oid. The name stays
        // null when the item names no table or no row is found.
        SyncObject entity = compassItem.getEntityTableName() != null
                ? SyncObject.findFirstByOid(EntityMetadata.modelClassForTable(compassItem.getEntityTableName()), compassItem.getEntityRecordOid()) : null;
        name = entity != null ? entity.getAsString("name") : null;
    }

    /**
     * The user's notes, last changed first.
     */
    public static List<MyNote> getMyNotes() {
        List<MyNote> notes = new ArrayList<>();
        // Notes are items whose item_type is note, and ties on updated_at fall back to created_at.
        // Each note's constructor runs its own entity lookup.
        for (CompassItem item : SyncObject.findByCriteria(CompassItem.class, "item_type = ?", new String[]{"note"}, "updated_at DESC, created_at DESC")) {
            notes.add(new MyNote(item));
        }
        return notes;
    }

    public CompassItem getCompassItem() {
        return compassItem;
    }

    public String getName() {
        return name;
    }
}
