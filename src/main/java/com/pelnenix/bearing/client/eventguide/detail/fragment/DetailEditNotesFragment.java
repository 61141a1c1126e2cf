/*
 * Dialog for editing the user's note on one row. The note is a CompassItem of type "note", found
 * by table name and oid. The dialog prefills from the existing note, and Save deletes the note,
 * creates a new one or updates the old one. A saved note is stored locally and then sent through
 * the notes sharing handler. Every step reads table name, oid and title back from the fragment
 * arguments, which newInstance sets.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.socialsharing.handlers.NotesSharingHubHandler;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

/**
 * The user's note on a row of the event (arguments tableName, oid, title): saved here and on the
 * hub; saving it empty deletes it.
 */
public class DetailEditNotesFragment extends DialogFragment {
    /**
     * Tag under which the dialog is shown in the fragment manager.
     */
    public static final String TAG = DetailEditNotesFragment.class.getSimpleName();

    /**
     * The values go into the arguments bundle rather than fields, so they survive the fragment
     * being recreated.
     */
    public static DetailEditNotesFragment newInstance(String tableName, String oid, String title) {
        DetailEditNotesFragment fragment = new DetailEditNotesFragment();
        Bundle arguments = new Bundle();
        arguments.putString("tableName", tableName);
        arguments.putString("oid", oid);
        arguments.putString("title", title);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Queried afresh on every call, so save sees the note as it is at save time, not as it was
     * when the dialog opened.
     */
    private CompassItem findNote() {
        return SyncObject.findFirstByCriteria(CompassItem.class, "item_type = ? AND entity_table_name = ? AND entity_record_oid = ?",
                "note", getArguments().getString("tableName"), getArguments().getString("oid"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText text = new EditText(getActivity());
        // The id lets the EditText save and restore its own text when the dialog is recreated.
        text.setId(R.id.note_text);
        CompassItem existing = findNote();
        // Prefills only on first creation; after recreation the restored text is kept instead of
        // being overwritten with the stored note.
        if (savedInstanceState == null && existing != null) {
            text.setText(existing.getMessage());
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setView(text)
                .setPositiveButton(R.string.universal_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save is the only path to save; Cancel has no listener and only closes
                        // the dialog.
                        save(text.getText().toString());
                    }
                })
                .setNegativeButton(R.string.universal_cancel, null)
                .create();
    }

    private void save(String message) {
        CompassItem note = findNote();
        // An empty message means delete; when no note exists there is nothing to delete and
        // nothing is saved.
        if (TextUtils.isEmpty(message)) {
            if (note != null) {
                new SocialSharingHandler().deleteItem(note, null);
            }
            return;
        }
        // Recorded before note is reassigned below, because the choice between add and update
        // depends on it.
        boolean isNew = note == null;
        // Dated as the hub dates its notes: created when first saved, updated on each save.
        String now = DateUtility.localDateStringForDateAndFormat(new Date(), DateUtility.HUB_DATE_FORMATTER, DateFormatterConstants.UTC_TZ);
        // The type, the keys to the row and the creation time are written only once, when the note
        // is first made.
        if (isNew) {
            note = new CompassItem();
            note.put("item_type", "note");
            note.put("entity_table_name", getArguments().getString("tableName"));
            note.put("entity_record_oid", getArguments().getString("oid"));
            note.put("created_at", now);
        }
        note.put("updated_at", now);
        note.put("message", message);
        // The note is saved locally before it is sent, and it is sent with add when new or update
        // when it already existed.
        note.save();
        if (isNew) {
            new NotesSharingHubHandler().add(note, null);
        } else {
            new NotesSharingHubHandler().update(note, null);
        }
    }
}
