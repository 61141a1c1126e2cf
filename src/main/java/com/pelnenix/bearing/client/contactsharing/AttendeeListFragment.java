/*
 * Reads every attendee from the attendee content provider in one pass on the main thread into
 * plain Attendee objects, then shows them through a data-bound list row. A tap from a signed-in
 * user stores a new requested contact for the attendee, has ContactShareSyncHelper send the share
 * request, and confirms with a toast.
 */
package com.pelnenix.bearing.client.contactsharing;

import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.contentprovider.AttendeeContentProvider;
import com.pelnenix.bearing.databinding.AttendeesListItemBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The nx://attendees screen: the event's attendee list in its order; a tap on an attendee shares
 * the signed-in user's card with them.
 */
public class AttendeeListFragment extends ListFragment {
    /**
     * These columns are both projected and copied into each Attendee, and each is found again by
     * getColumnIndex, so each name must come back under the same name in the cursor.
     */
    private static final String[] COLUMNS = {"oid", "first_name", "last_name", "suffix", "contact_id", "avatar_url"};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.attendees_title);
        List<Attendee> attendees = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails; a null cursor leaves the
        // list empty.
        try (Cursor cursor = getActivity().getContentResolver().query(AttendeeContentProvider.getUri("all"),
                AttendeeContentProvider.getProjection(COLUMNS), null, null, "a.sort_index ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                Attendee attendee = new Attendee();
                for (String column : COLUMNS) {
                    // Every value is read as a string, whatever the column's type.
                    attendee.put(column, cursor.getString(cursor.getColumnIndex(column)));
                }
                attendees.add(attendee);
            }
        }
        // Resource id 0 is never inflated, because getView is overridden and builds each row from
        // the binding.
        setListAdapter(new ArrayAdapter<Attendee>(getActivity(), 0, attendees) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // A recycled row already carries its binding, so the binding is reused and only
                // the view model changes.
                AttendeesListItemBinding binding = row != null ? DataBindingUtil.<AttendeesListItemBinding>getBinding(row)
                        : AttendeesListItemBinding.inflate(LayoutInflater.from(getContext()), parent, false);
                binding.setViewModel(AttendeeListItemViewModel.newInstance(getItem(position)));
                // Binding at once keeps a reused row from briefly showing the previous attendee.
                binding.executePendingBindings();
                return binding.getRoot();
            }
        });
    }

    /**
     * The share is kept as a contact the user shared, still requested, until the attendee answers.
     */
    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // A tap from a signed-out user does nothing and shows no message.
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }
        Attendee attendee = (Attendee) list.getItemAtPosition(position);
        // The contact holds only the attendee's names, and it is saved before the request is sent
        // along with it.
        Contact contact = new Contact();
        contact.put("first_name", attendee.getFirstName());
        contact.put("last_name", attendee.getLastName());
        contact.setSharedOrReceived(Contact.SharedOrReceived.shared);
        contact.setStatus(Contact.Status.requested);
        contact.save();
        ContactShareSyncHelper.getInstance().sendShareRequest(attendee, contact);
        Toast.makeText(getActivity(), getString(R.string.attendees_card_shared,
                AttendeeListItemViewModel.newInstance(attendee).getAttendeeName()), Toast.LENGTH_SHORT).show();
    }
}
