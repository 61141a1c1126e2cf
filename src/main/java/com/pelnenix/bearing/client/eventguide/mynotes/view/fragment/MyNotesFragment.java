/*
 * Lists the user's notes in a two-line list of entity name and message, rebuilt from the database
 * whenever a note is deleted. The notes field holds the same order as the adapter rows, so click
 * and long-press positions index straight into it. A tap navigates to the note's entity detail. A
 * long press opens a deletion dialog that calls back onMyNoteDeleted, and an options item e-mails
 * the listed notes.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.mynotes.NotesSharingHelper;
import com.pelnenix.bearing.client.eventguide.mynotes.model.MyNote;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The nx://notes screen: the user's notes; a tap opens what a note is on, a long press deletes it,
 * and the menu e-mails them all.
 */
public class MyNotesFragment extends ListFragment implements MyNoteDeletionConfirmDialog.OnDeletedListener {
    private List<MyNote> notes = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.side_nav_my_items_my_notes);
        setEmptyText(getString(R.string.my_notes_empty));
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                MyNoteDeletionConfirmDialog dialog = MyNoteDeletionConfirmDialog.newInstance(notes.get(position).getCompassItem());
                dialog.setOnDeletedListener(MyNotesFragment.this);
                dialog.show(getFragmentManager(), MyNoteDeletionConfirmDialog.TAG);
                // Returning true consumes the long press, so no tap is handled after it.
                return true;
            }
        });
        // Fills the list the first time, reusing the refresh that follows a deletion.
        onMyNoteDeleted();
    }

    /**
     * Lists the notes again.
     */
    @Override
    public void onMyNoteDeleted() {
        // Replaced together with the adapter below, so rows and notes stay in the same order.
        notes = MyNote.getMyNotes();
        List<Map<String, String>> rows = new ArrayList<>();
        for (MyNote note : notes) {
            Map<String, String> row = new HashMap<>();
            row.put("name", note.getName());
            row.put("message", note.getCompassItem().getMessage());
            rows.add(row);
        }
        // Each row shows the entity name in text1 and the note's message in text2.
        setListAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2, new String[]{"name", "message"},
                new int[]{android.R.id.text1, android.R.id.text2}));
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        MyNote note = notes.get(position);
        ((GuideActivity) getActivity()).navigateToLaunchItem("nx://detail?tableName=" + note.getCompassItem().getEntityTableName()
                + "&oid=" + note.getCompassItem().getEntityRecordOid(), null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, R.id.action_email_notes, 0, R.string.my_notes_email).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_email_notes) {
            // Other menu items go to the default handling.
            return super.onOptionsItemSelected(item);
        }
        NotesSharingHelper helper = new NotesSharingHelper();
        Event event = Event.getSelectedEvent();
        // The subject and body come from the selected event and the notes currently listed.
        startActivity(new IntentBuilder().getEmailShareIntent(getString(R.string.universal_action_chooser), helper.getEmailSubject(event),
                helper.getEmailBody(event, notes)));
        return true;
    }
}
