/*
 * Shows the scanned text as the dialog title over rows read from the arguments, and acts on the
 * tapped row by matching its text. One choice builds a new-contact intent from a MECARD, another
 * builds a link intent through IntentBuilder. Whatever row is tapped, including one that matches
 * neither text, the hosting activity is finished afterwards.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;
import com.pelnenix.util.CCLogger;

/**
 * What to do with a scanned code ("scanResult"): the choices ("dialogItems") add a MECARD to the
 * address book or follow a link; any choice closes the scanning screen.
 */
public class PostScanDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String scanResult = getArguments().getString("scanResult");
        final String[] items = getArguments().getStringArray("dialogItems");
        return new AlertDialog.Builder(getActivity())
                .setTitle(scanResult)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Rows are told apart by their exact English text, not their position,
                            // so the strings in dialogItems must equal these literals for anything
                            // to open.
                            if ("Add as Contact".equals(items[which])) {
                                startActivity(contactIntent(scanResult));
                            } else if ("Follow Link".equals(items[which])) {
                                startActivity(new IntentBuilder().buildIntentFromUrl(getActivity(), scanResult));
                            }
                        } catch (NullIntentException | ActivityNotFoundException e) {
                            // If no intent can be built or no app takes it, the failure is only
                            // logged, and the activity still closes below.
                            CCLogger.warn("PostScanDialogFragment", "onClick", "nothing opens " + scanResult);
                        }
                        // Runs after every tap, whether an activity started, nothing matched or
                        // the start failed.
                        getActivity().finish();
                    }
                })
                .create();
    }

    /**
     * The address book's new-contact screen filled from a MECARD, e.g.
     * "MECARD:N:Lee,Ann;TEL:555;EMAIL:ann@mail.example;;" (a name written "last,first").
     */
    static Intent contactIntent(String meCard) {
        Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE);
        // Drops everything up to the first colon and splits on semicolons that have no backslash
        // before them. For "MECARD:N:Lee,Ann;TEL:555;;" this gives "N:Lee,Ann" and "TEL:555",
        // because split drops the trailing empty strings.
        for (String field : meCard.substring(meCard.indexOf(':') + 1).split("(?<!\\\\);")) {
            int colon = field.indexOf(':');
            // A field with no colon has no key and is skipped.
            if (colon < 0) {
                continue;
            }
            // Removes each escaping backslash, so an escaped semicolon or colon ends up as a plain
            // one in the value.
            String value = field.substring(colon + 1).replaceAll("\\\\(.)", "$1");
            // Other keys are ignored, and a repeated key overwrites the earlier extra.
            switch (field.substring(0, colon)) {
                case "N":
                    String[] name = value.split(",", 2);
                    // "Lee,Ann" splits into "Lee" and "Ann" and becomes "Ann Lee"; a name without
                    // a comma is used as written.
                    insert.putExtra(ContactsContract.Intents.Insert.NAME, name.length > 1 ? name[1] + " " + name[0] : value);
                    break;
                case "TEL":
                    insert.putExtra(ContactsContract.Intents.Insert.PHONE, value);
                    break;
                case "EMAIL":
                    insert.putExtra(ContactsContract.Intents.Insert.EMAIL, value);
                    break;
                case "ADR":
                    insert.putExtra(ContactsContract.Intents.Insert.POSTAL, value);
                    break;
                case "NOTE":
                    insert.putExtra(ContactsContract.Intents.Insert.NOTES, value);
                    break;
            }
        }
        return insert;
    }
}
