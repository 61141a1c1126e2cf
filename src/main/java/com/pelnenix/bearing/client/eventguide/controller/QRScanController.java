/*
 * Starts a zxing scan on first creation, stores the trimmed text of the result, and on the next
 * resume either offers actions for it in a PostScanDialogFragment or shows an error toast and
 * closes. The pending result and the active event go into saved state, so a recreated activity
 * still shows the dialog. Request codes are narrowed to 16 bits on the way out and mapped back on
 * the way in. Every outcome logs a QR_SCAN action carrying the scan type and the event's oid and
 * short name.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.PostScanDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

public class QRScanController extends AViewController implements ActiveEventHelper.IActiveEventContext {
    
    private static final String TAG = QRScanController.class.getSimpleName();
    /**
     * Compared in onActivityResult to restore zxing's own code before parsing.
     */
    private static final int SCAN_REQUEST_CODE = IntentIntegrator.REQUEST_CODE & 0xffff;
    private String scanResult;
    private Event event;
    /**
     * Non-null when initiateScan showed a prompt to install a scanner app instead of scanning, and
     * in that case an empty result does not close the activity.
     */
    private AlertDialog installScannerAppDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);
        
        if(savedInstanceState == null) {
            // initiateScan goes through this activity's startActivityForResult, so the override
            // below narrows its request code.
            installScannerAppDialog = IntentIntegrator.initiateScan(this);
            scanResult = null;
        } else {
            scanResult = savedInstanceState.getString("scanResult");
        }
    }
    
    @Override
    protected int specifyContentViewId(){
        return -1; //no content view
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putString("scanResult", scanResult);
        ActiveEventHelper.saveActiveEvent(savedInstanceState, this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Mapping the narrowed code back lets parseActivityResult recognize the scan, and it
        // returns null for other codes.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode == SCAN_REQUEST_CODE ? IntentIntegrator.REQUEST_CODE : requestCode, resultCode, intent);
        
        // With a null result, scanResult keeps any value restored from saved state.
        if (result != null) {
            scanResult = result.getContents();
        }
        if (scanResult == null) {
            //no scan result and no install prompt showing, so close
            if (installScannerAppDialog == null) {
                finish();
            } 
        } else {
            // Trimmed so the prefix checks below look at the first visible characters.
            scanResult = scanResult.trim();
        }

    }
    
    /**
     * FragmentActivity takes only 16-bit request codes and zxing's is wider, so the scan is asked
     * with its low bits and its result mapped back in onActivityResult.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode == IntentIntegrator.REQUEST_CODE ? SCAN_REQUEST_CODE : requestCode);
    }

    @Override
    protected void onResume(){
        super.onResume();
        
        // onActivityResult runs before onResume, so a fresh result is shown on this resume and
        // then cleared, giving one dialog per scan.
        if (scanResult != null) {
            showPostScanDialog();
            //clear the result once the dialog has been shown
            scanResult = null;
        }
     }
    
    
    // create the fragment for displaying the post scan dialog
    private void showPostScanDialog() {
        boolean isMeCard = scanResult.startsWith("MECARD");
        boolean isURL = scanResult.toLowerCase().startsWith("http://") || scanResult.toLowerCase().startsWith("https://") || scanResult.toLowerCase().startsWith("nx://");
        String type = null;
        
        //build out the list of buttons we're going to have
        List<String> buttons = new ArrayList<String>();
        if (isMeCard) {
            buttons.add("Add as Contact");
            type = TrackedParameterValue.QR_SCAN_TYPE_MECARD.toString();
        } else if (isURL) {
            buttons.add("Follow Link");
            type = TrackedParameterValue.QR_SCAN_TYPE_WEB.toString();
            
            if(scanResult.toLowerCase().startsWith("nx://")) {
                type = TrackedParameterValue.QR_SCAN_TYPE_NXURL.toString();
            }
        }
        
        // if we can't do anything with their scan, let them know
        if (buttons.size() == 0) {
            Toast errorToast = Toast.makeText(this, R.string.scanning_error_toast_message, Toast.LENGTH_LONG);
            errorToast.setGravity(Gravity.TOP, 0, 20);
            errorToast.show();
            
            type = TrackedParameterValue.QR_SCAN_TYPE_UNRECOGNIZED.toString();
            logQRScanAction(type);
            
            finish();
            return;
        }
        
        //add the cancel button at the end
        buttons.add("Cancel");
        
        //log the action
        logQRScanAction(type);
        
        //show the dialog fragment
        String[] buttonsArray = buttons.toArray(new String[buttons.size()]);
        PostScanDialogFragment fragment = new PostScanDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("scanResult", scanResult);
        bundle.putStringArray("dialogItems", buttonsArray);
        fragment.setArguments(bundle);
        // Not cancelable, so the dialog closes only through one of its buttons, including
        // "Cancel".
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "postScanDialog");
    }

    private void logQRScanAction(String qrScanType) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.TYPE, qrScanType);
        // Requires an active event, which ActiveEventHelper sets in onCreate.
        params.put(TrackedParameterType.EVENT_OID, this.event.getOid());
        params.put(TrackedParameterType.EVENT_SHORTNAME, this.event.getShortName());
        AnalyticsEngine.logAction(TrackedActionType.QR_SCAN, params);
    }
    
    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }
}
