package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QRScanTest extends AppTest {

    /** Opens the scanner from nx://qrScan and returns what the scanner app gives back. */
    private ActivityController<QRScanController> scan(Intent result) {
        ActivityController<QRScanController> controller = Robolectric.buildActivity(QRScanController.class,
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(app, "nx://qrScan")).setup();
        // The first activity started for a result is the scanner request, and its intent is later
        // used to return the result.
        Intent scanner = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
        // Pausing, receiving the result and resuming follow the order of leaving for the scanner
        // and coming back; a null result is sent as RESULT_CANCELED with no data.
        controller.pause();
        shadowOf(controller.get()).receiveResult(scanner, result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        controller.resume();
        return controller;
    }

    /** Picks the post-scan dialog's first choice; the activity the choice starts. */
    private static Intent choose(QRScanController scan, String... expectedChoices) {
        // Pending transactions are run so that the dialog fragment is added before it is looked up
        // by tag.
        scan.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) scan.getSupportFragmentManager().findFragmentByTag("postScanDialog");
        ListView list = ((android.support.v7.app.AlertDialog) dialog.getDialog()).getListView();
        // Both the number and the order of the choices are checked, so the first item clicked is
        // always the expected action.
        assertEquals(expectedChoices.length, list.getAdapter().getCount());
        for (int i = 0; i < expectedChoices.length; i++) {
            assertEquals(expectedChoices[i], list.getAdapter().getItem(i));
        }
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Picking a choice finishes the controller as well as starting the chosen activity.
        assertTrue(scan.isFinishing());
        return shadowOf(scan).getNextStartedActivity();
    }

    @Test
    public void aScannedCardOrLinkOffersItsChoiceAndAnythingElseIsRefused() throws Exception {
        downloadedEvent("{'oid':'e1','name':'Harbour Expo'}", "{}");
        // The card's padding spaces are trimmed, and the N field's two comma-separated parts are
        // swapped to give first name then last name.
        Intent contact = choose(scan(new Intent().putExtra("SCAN_RESULT", " MECARD:N:Lee,Ann;TEL:555 0101;EMAIL:ann@mail.example;; ")).get(),
                "Add as Contact", "Cancel");
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555 0101", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ann@mail.example", contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        Intent link = choose(scan(new Intent().putExtra("SCAN_RESULT", "https://harbour.example/tickets")).get(), "Follow Link", "Cancel");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://harbour.example/tickets", link.getDataString());

        // Text that is neither a card nor a link is refused with a toast, and the controller
        // finishes.
        QRScanController text = scan(new Intent().putExtra("SCAN_RESULT", "just some words")).get();
        assertEquals("This code can't be used here.", ShadowToast.getTextOfLatestToast());
        assertTrue(text.isFinishing());

        assertTrue(scan(null).get().isFinishing());
    }
}
