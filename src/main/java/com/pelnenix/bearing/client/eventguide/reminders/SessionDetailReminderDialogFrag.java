/*
 * Shows a list of reminder lead times. Picking one looks up the session stored under the oid in
 * the fragment's arguments, then does one of two things: it deletes the session's reminder and
 * cancels its alarm, or it creates or updates the reminder, saves it and reschedules the alarm
 * through ReminderReceiver. setRemindable has to be called before the dialog is shown, because the
 * click handler reads the oid from the arguments.
 */
package com.pelnenix.bearing.client.eventguide.reminders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Sets how long before a session the user is reminded of it, setting its alarm, or removes the
 * reminder and its alarm; the target fragment gets the result (extra CREATED_OR_UPDATED: whether
 * a reminder is now set).
 */
public class SessionDetailReminderDialogFrag extends DialogFragment {
    /**
     * These are the minutes for each entry of R.array.reminder_options, by position. The click's
     * which indexes this array, so both must keep the same order and length. The 0 entry is the
     * one that removes the reminder.
     */
    private static final int[] MINUTES = {0, 5, 15, 30, 60};

    /**
     * Only the oid is kept, so the session is read again from storage when an option is picked,
     * and the arguments are kept when the fragment is recreated.
     */
    public void setRemindable(Session session) {
        Bundle arguments = new Bundle();
        arguments.putString("sessionOid", session.getOid());
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.reminder_title)
                .setItems(R.array.reminder_options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Session session = SyncObject.findFirstByOid(Session.class, getArguments().getString("sessionOid"));
                        Reminder reminder = Reminder.reminderForRemindable(session);
                        // Example: picking the third option gives MINUTES[2] = 15, so the found
                        // reminder, or a new one tied to the session's activities row, is saved
                        // with 15 minutes and the alarm is set 15 minutes before the session's
                        // start.
                        if (MINUTES[which] == 0) {
                            if (reminder != null) {
                                reminder.delete();
                            }
                            // The alarm is cancelled whether or not a reminder was found.
                            ReminderReceiver.cancel(session.getOid());
                        } else {
                            if (reminder == null) {
                                reminder = new Reminder();
                                reminder.put("remindable_table", "activities");
                                reminder.put("remindable_oid", session.getOid());
                            }
                            reminder.put("minutes_before", MINUTES[which]);
                            // The reminder is saved before the alarm is set, so the stored minutes
                            // and the alarm's time agree.
                            reminder.save();
                            ReminderReceiver.schedule(session, reminder);
                        }
                        // The target fragment's onActivityResult is called directly. With no
                        // target fragment the change is only stored. The extra is false only after
                        // the 0-minute option.
                        if (getTargetFragment() != null) {
                            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK,
                                    new Intent().putExtra("CREATED_OR_UPDATED", MINUTES[which] != 0));
                        }
                    }
                })
                .create();
    }
}
