/*
 * Shows a list of account actions whose entries depend on login state, the "login_update" feature
 * flag and whether the device is a tablet, above a header with the user's name and avatar. Each
 * refresh builds a fresh MyAccountModel, wraps it in a new adapter and redraws the header; refresh
 * runs on resume, on every local "com.pelnenix.userUpdated" broadcast received between onStart and
 * onStop, and after logout cleanup. Clicks are routed by matching the tapped item's title against
 * the same resource strings the model used to build it. The profile photo flow launches a camera
 * intent and uploads its result through a ProfilePhotoUploader that is registered in onStart and
 * unregistered in onStop. Five quick taps on the avatar show a build version toast.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.RoundedLoadableImageView;

import java.util.ArrayList;

public class MyAccountFragment extends ABaseListViewFragment {

    private final static String TAG = MyAccountFragment.class.getSimpleName();
    // request code for the profile photo camera intent
    private static final int PHOTO_REQUEST = 11;
    /**
     * Created lazily by getTapDetector and kept for the fragment's lifetime, so the tap count
     * survives header rebuilds.
     */
    private MultipleTapDetector detector;
    /**
     * Created once and reused, so the instance unregistered in onStop is the same one registered
     * in onStart.
     */
    BroadcastReceiver receiver;
    private ProfilePhotoUploader profilePhotoUploader;

    private IntentFilter getUserUpdatedFilter() {
        return new IntentFilter("com.pelnenix.userUpdated");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it exists before onStart registers it and onStop unregisters it.
        profilePhotoUploader = new ProfilePhotoUploader();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerUserUpdateReceiver();
        setupDataSourceWithParameters();
        profilePhotoUploader.register(getActivity());
        // Saving the state detaches the activity, so it is attached again each time it returns.
        ((ApplicationDelegate) getActivity().getApplication()).attach(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The model reads login state, flag and device type when it is built, so rebuilding on
        // every resume picks up changes made in other screens.
        refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Also unregisters the photo uploader, mirroring the two registrations made in onStart.
        unregisterReceiver();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_my_account;
    }

    @Override
    public void setupFastScroll() {
        // do nothing fast scroller in the account screen isn't needed.
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The cast holds because the adapter is only ever filled from a MyAccountModel.
        MyAccountItem item = (MyAccountItem) l.getItemAtPosition(position);
        // Routing is by title text, so each branch must use the same string the model added. The
        // edit profile and photo branches also require the flag to be off, matching the model,
        // which only adds those rows then. Example: with the flag on, the phone row reads "all
        // events" and lands in showMyEvents.
        if (getResources().getString(R.string.directory_side_nav_log_out).equals(item.title)) {
            logOut();
        } else if (getResources().getString(R.string.directory_side_nav_planner_login).equals(item.title) ||
                getResources().getString(R.string.login_title).equals(item.title)) {
            logIn();
        } else if (getResources().getString(R.string.directory_side_nav_account_settings).equals(item.title)) {
            showAccountSettings();
        } else if (getResources().getString(R.string.edit_profile_title).equals(item.title) 
            && !ApplicationSettings.isFeatureEnabled("login_update")) {
            showProfileSettings();
        } else if (getResources().getString(R.string.directory_side_nav_all_events).equals(item.title) || 
                    getResources().getString(R.string.directory_side_nav_events).equals(item.title)) {
            showMyEvents();
        } else if (getResources().getString(R.string.settings_menu_edit_profile_photo).equals(item.title)
                   && !ApplicationSettings.isFeatureEnabled("login_update")) {
            // A null intent means no camera intent was resolved, so nothing is started; a launched
            // camera reports back through onActivityResult with PHOTO_REQUEST.
            CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
                @Override
                public void onIntentResolved(final Intent intent) {
                    if (intent != null) {
                        startActivityForResult(intent, PHOTO_REQUEST);
                    }
                }
            });
        } else {
            // Titles that match no branch are only logged; the click otherwise does nothing.
            CCLogger.warn(TAG, "onListItemClick button not implemented: " + item);
        }
    }

    private void registerUserUpdateReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refresh();
                }
            };
        }
        // Any "com.pelnenix.userUpdated" local broadcast rebuilds the list and header while
        // the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getUserUpdatedFilter());
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        profilePhotoUploader.unregister(getActivity());
    }

    private void showProfileSettings() {
        new IntentBuilder().showProfileSettings(null, null, getActivity());
    }

    private void showAccountSettings() {
        new IntentBuilder().showAccountSettings(getActivity());
    }

    private void logIn() {
        // Offline shows a connectivity dialog; online but already authenticated does nothing at
        // all.
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            if (!AuthenticationHelper.isAuthenticated()) {
                AuthenticationHelper.redirectToLoginPage(getActivity(), false, false);
                // On phones the drawer is closed after the login redirect; tablets leave it as is.
                if (!ApplicationDelegate.isTablet()) { 
                    slideLeft();
                }
            }
        } else {
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(getActivity());
        }
    }

    private void logOut() {
        CleanupLogoutTaskDelegate logoutTaskDelegate = new CleanupLogoutTaskDelegate() {

            // Rebuilding after cleanup swaps the list to the logged-out rows and hides the header.
            @Override
            public void cleanupFinished() {
                refresh();
            }

        };
        AuthenticationHelper.logOut(getActivity(), logoutTaskDelegate);
    }

    private void showMyEvents() {
        // On tablets this row does nothing; on phones closing the drawer is the whole action.
        if (!ApplicationDelegate.isTablet()) {
            slideLeft();
        }
    }

    private void slideLeft() {
        // The drawer is only closed when the host activity is an EventDirectoryController.
        if (getActivity() != null && getActivity() instanceof EventDirectoryController) {
            ((EventDirectoryController) getActivity()).closeDrawer();
        }
    }

    private void initHeader() {
        // Before the view exists or after it is gone there is nothing to update.
        if (this.getView() == null) {
            return;
        }
        View headerView = this.getView().findViewById(R.id.cc_myaccount_header);
        TextView headerTitle = (TextView) this.getView().findViewById(R.id.cc_my_account_header_title);
        RoundedLoadableImageView avatar = (RoundedLoadableImageView) this.getView().findViewById(R.id.cc_my_account_icon_async);
        // The listener is set again on every refresh, but each one delegates to the same detector.
        avatar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return getTapDetector().onTouchEvent(event);
            }
        });

        // Logged out: the header is hidden and its title cleared so no old name remains.
        if (!AuthenticationHelper.isAuthenticated()) {
            headerView.setVisibility(View.GONE);
            headerTitle.setText(null);
            return;
        }
        headerView.setVisibility(View.VISIBLE);
        headerTitle.setText(User.getInstance().displayName());
        headerTitle.setVisibility(View.VISIBLE);
        // The double-brace block builds an Options subclass that sets the default round avatar as
        // placeholder.
        ImageLoader.loadImage(avatar, User.getInstance().getUserIconUrl(), new ImageLoader.Options() {{ placeHolderId = R.drawable.default_avatar_round; }});
    }

    public void refresh() {
        // The bundle argument is not used by this override, so null is passed.
        setupDataSource(null);
        initHeader();
    }

    @Override
    protected void setupDataSource(Bundle bundle) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Locking the activity serializes adapter replacement with any other code that locks the
        // same activity; a detached fragment gets no new adapter.
        synchronized (activity) {
            if (!isDetached()) {
                MyAccountModel model = new MyAccountModel();
                setListAdapter(new MyAccountAdapter(activity, model));
            }            
        }
    }

    public MultipleTapDetector getTapDetector() {
        if (detector == null) {
            // Five taps are required before the callback fires.
            detector = new MultipleTapDetector(5) {
                @Override
                public void onTapThresholdReached() {
                    ErrorTracker.getBuildVersionToast(getActivity()).show();
                }
            };
        }
        return detector;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
            ((ApplicationDelegate) getActivity().getApplication()).detach(getActivity());
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onActivityCreated runs before onStart, so attach is called in both on a fresh start,
        // while after a saved state only onStart reattaches.
        super.onActivityCreated(savedInstanceState);
        ((ApplicationDelegate) getActivity().getApplication()).attach(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures, other request codes and results arriving without a view are ignored.
        if (PHOTO_REQUEST == requestCode && resultCode == Activity.RESULT_OK && getView() != null) {
            Uri selectedImageUri = CameraHandler.handleActivityResult(getActivity(), resultCode, data);
            // The uploader returns a dialog that is shown under this tag while the chosen image is
            // uploaded.
            profilePhotoUploader.uploadPhotoForResult(selectedImageUri, getActivity()).show(getActivity().getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    /**
     * One row: a title plus optional left and right drawable ids, where -1 means no image.
     */
    public static class MyAccountItem {
        int imageLeftId = -1;
        String title;
        int imageRightId = -1;

        MyAccountItem(String title) {
            this.title = title;
        }

        MyAccountItem(int imageLeftId, String title) {
            this.imageLeftId = imageLeftId;
            this.title = title;
        }

        MyAccountItem(String title, int imageRightId) {
            this.title = title;
            this.imageRightId = imageRightId;
        }

        boolean hasLeftImage() {
            return imageLeftId != -1;
        }

        boolean hasRightImage() {
            return imageRightId != -1;
        }
    }

    /**
     * Items are added in display order when the model is constructed; it is not rebuilt
     * afterwards.
     */
    public static class MyAccountModel extends ArrayList<MyAccountItem> {

        public MyAccountModel() {
            setupItems();
        }

        private boolean showUpdatedLogin() {
            return ApplicationSettings.isFeatureEnabled("login_update");
        }

        /**
         * Uses the application context, so the model can be built without a fragment or activity.
         */
        private String getString(int _id) {
            return ApplicationDelegate.getContext().getResources().getString(_id);
        }

        /**
         * Example: logged in on a phone with the flag off gives five rows (events, account
         * settings, edit profile, edit photo, log out); logged in on a tablet with the flag on
         * gives two (account settings, log out); logged out on a phone with the flag on gives "all
         * events" with an arrow and planner login with a left icon.
         */
        private void setupItems() {
            if (AuthenticationHelper.isAuthenticated()) {
                if (!ApplicationDelegate.isTablet()) {
                    String event = showUpdatedLogin() ? getString(R.string.directory_side_nav_all_events) : 
                                                        getString(R.string.directory_side_nav_events);
                    // -1 keeps the right image hidden when the flag is off.
                    int icon = showUpdatedLogin() ? R.drawable.icon_arrow : -1;
                    add(new MyAccountItem(event, icon));
                }
                add(new MyAccountItem(getString(R.string.directory_side_nav_account_settings)));

                if (!showUpdatedLogin()) {
                    add(new MyAccountItem(getString(R.string.edit_profile_title)));
                    add(new MyAccountItem(getString(R.string.settings_menu_edit_profile_photo)));
                }
                add(new MyAccountItem(getString(R.string.directory_side_nav_log_out)));
            } else {
                if (showUpdatedLogin()) {
                    if (!ApplicationDelegate.isTablet()) {
                        add(new MyAccountItem(getString(R.string.directory_side_nav_all_events), R.drawable.icon_arrow));
                    }
                    add(new MyAccountItem(R.drawable.icon_planner_login, getString(R.string.directory_side_nav_planner_login)));
                } else {
                    if (!ApplicationDelegate.isTablet()) {
                        add(new MyAccountItem(getString(R.string.directory_side_nav_events)));
                    }
                    add(new MyAccountItem(getString(R.string.login_title)));
                }
            }
        }

        @Override
        public MyAccountItem[] toArray() {
            return this.toArray(new MyAccountItem[size()]);
        }

    }

    static class MyAccountAdapter extends ArrayAdapter<MyAccountItem> {
        public MyAccountAdapter(Context context, MyAccountModel items) {
            // The adapter receives an array taken at construction, so items added to the model
            // later would not appear.
            super(context, R.layout.list_item_my_account, items.toArray());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            MyAccountItemViewHolder holder;
            // New rows get a holder stored as their tag; recycled rows reuse it and skip the
            // lookups.
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_my_account, parent, false);
                holder = new MyAccountItemViewHolder();
                holder.leftImageView = (ImageView) view.findViewById(R.id.list_item_image_left);
                holder.titleView = (TextView) view.findViewById(R.id.list_item_title);
                holder.rightImageView = (ImageView) view.findViewById(R.id.list_item_image_right);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (MyAccountItemViewHolder) view.getTag();
            }

            final MyAccountItem item = getItem(position);
            
            // Visibility is set in both branches because a recycled row may still show the
            // previous item's image.
            if (item.hasLeftImage()) {
                holder.leftImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageLeftId));
                holder.leftImageView.setVisibility(View.VISIBLE);
            } else {
                holder.leftImageView.setVisibility(View.GONE);
            }

            holder.titleView.setText(item.title);

            if (item.hasRightImage()) {
                holder.rightImageView.setImageDrawable(getContext().getResources().getDrawable(item.imageRightId));
                holder.rightImageView.setVisibility(View.VISIBLE);
            } else {
                holder.rightImageView.setVisibility(View.GONE);
            }
            
            // Gives accessibility services the row title.
            view.setContentDescription(item.title);

            return view;
        }
    }

    static class MyAccountItemViewHolder {
        ImageView leftImageView;
        TextView titleView;
        ImageView rightImageView;
    }
    
    /**
     * Counts single-pointer taps and calls onTapThresholdReached when the count reaches the
     * threshold within TIMEOUT of the sequence's first down.
     */
    abstract static class MultipleTapDetector {
        
        private static final String TAG = MultipleTapDetector.class.getSimpleName();
        /**
         * Five double-tap timeouts; with a 300 ms double-tap timeout the window is 1500 ms.
         */
        private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout() * 5;
        private long firstDownTime = 0L;
        /**
         * 0 in firstDownTime marks no sequence in progress; tapCount is only cleared by reset.
         */
        private byte tapCount = 0;
        private final int tapThreshold;
        
        public MultipleTapDetector(int taps) {
            tapThreshold = taps;
        }
        
        private void reset(long eventTime) {
            firstDownTime = eventTime;
            tapCount = 0;
        }
        
        public abstract void onTapThresholdReached();
        
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // start a new tap sequence when none is running or the last one timed out
                    if (firstDownTime == 0 || event.getEventTime() - firstDownTime > TIMEOUT) {
                        reset(event.getDownTime());
                    }
                    // Returning true for the down keeps the rest of the gesture, including the up,
                    // coming to this listener.
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // A multi-pointer up does not count and clears firstDownTime, so the next down
                    // starts over.
                    if (event.getPointerCount() == 1) {
                        tapCount++;
                    } else {
                        firstDownTime = 0;
                    }
                    // Example: the fifth up 900 ms after the first down with a 1500 ms window
                    // fires the callback; clearing firstDownTime makes the next down begin a fresh
                    // sequence.
                    if (tapCount == tapThreshold && event.getEventTime() - firstDownTime < TIMEOUT) {
                        onTapThresholdReached();
                        firstDownTime = 0;
                        handled = true;
                    }
                    break;
            }
            return handled;
        }
    }
}
