/*
 * Builds the side menu as an ExpandableListView. Its groups are three NavigationItemsModel
 * sections (home, event guide, my items), followed by one settings group at index sections.size().
 * The models, and the UriChangeObserver they share, are created in onCreateView and observed by
 * this fragment, whose update redraws the list whenever a section notifies; onDestroyView detaches
 * and stops them. A tap either runs a settings action or hands an item's nxurl, with a LaunchItem
 * for launch items, to open, which defers navigation until the drawer has closed. A local
 * user-update broadcast reloads the settings and the user's items.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.controller.MyBadgeDialogFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.view.util.ColorSetter;
import com.pelnenix.util.CameraHandler;
import com.pelnenix.util.CrashReporter;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * The event guide's side menu: the event's home, its launch items, the user's own items with their
 * badges, and the account settings. An item opens, through its GuideActivity, once the drawer has
 * closed.
 */
public class EventExtrasFragment extends Fragment implements Observer {
    /**
     * Request code that ties the camera result in onActivityResult to the profile photo action.
     */
    private static final int PHOTO_REQUEST = 11;

    private HomeItemsModel home;
    private EventGuideItemsModel eventGuide;
    private MyItemsModel myItems;
    private List<NavigationItemsModel> sections;
    private SideNavSettingsModel settings;
    private UriChangeObserver uriChangeObserver;
    private ColorSetter colorSetter;
    private ExpandableListView list;
    private final MenuAdapter adapter = new MenuAdapter();
    private final ProfilePhotoUploader profilePhotoUploader = new ProfilePhotoUploader();

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it fires only while
     * settings and myItems exist.
     */
    private final BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            settings.reload();
            myItems.asyncLoadWithMore();
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and released in onDestroy, so it lives across view recreation, unlike
        // the models.
        profilePhotoUploader.register(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        profilePhotoUploader.unregister(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity must be a GuideActivity; its active event is shared by every model built
        // below.
        Event event = ((GuideActivity) getActivity()).getActiveEvent();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        uriChangeObserver = new UriChangeObserver(getContext().getContentResolver());
        colorSetter = new ColorSetter(getResources().getColor(R.color.cc_dark_grey));
        home = new HomeItemsModel(getResources(), event);
        eventGuide = new EventGuideItemsModel(getResources(), event, uriChangeObserver, broadcastManager);
        myItems = new MyItemsModel(getResources(), event, uriChangeObserver, broadcastManager);
        // This order fixes the group indices: home is 0, the event guide 1, my items 2, and
        // settings 3.
        sections = Arrays.asList(home, eventGuide, myItems);
        settings = new SideNavSettingsModel(ApplicationSettings.isFeatureEnabled("diagnostic_tool"));
        // Each section is observed before its load starts, so any notification from the load
        // reaches update.
        for (NavigationItemsModel section : sections) {
            section.addObserver(this);
            section.asyncLoadWithMore();
        }
        broadcastManager.registerReceiver(userReceiver, new IntentFilter("com.pelnenix.userUpdated"));

        list = (ExpandableListView) inflater.inflate(R.layout.event_extras_layout, container, false);
        list.setAdapter(adapter);
        // Restores each section's expanded state as its model reports it; the settings group is
        // expanded unconditionally after the loop.
        for (int group = 0; group < sections.size(); group++) {
            if (sections.get(group).getExpandedState()) {
                list.expandGroup(group);
            }
        }
        list.expandGroup(sections.size());
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int group, long id) {
                // The home group acts as a button: returning true consumes the click, so the group
                // never expands, and the home item opens instead.
                if (group == 0) {
                    open(home.getHomeButtonItem().optString("nxurl"), null);
                    return true;
                }
                // The model is told before the list toggles, so isGroupExpanded still reports the
                // old state. Returning false lets the list expand or collapse the group.
                if (group < sections.size()) {
                    if (parent.isGroupExpanded(group)) {
                        sections.get(group).onCollapsed();
                    } else {
                        sections.get(group).onExpanded();
                    }
                }
                return false;
            }
        });
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                // The settings group has the index just past the last section.
                if (group == sections.size()) {
                    onSettingSelected(settings.get(child).getAction());
                } else {
                    JSONObject item = sections.get(group).getItem(child);
                    // Only items flagged launch_item carry a LaunchItem, looked up by oid in the
                    // event guide; the others open with null.
                    open(item.optString("nxurl"), item.optBoolean("launch_item") ? eventGuide.getLaunchItem(item.optString("oid")) : null);
                }
                return true;
            }
        });
        return list;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes what onCreateView set up: the receiver, the observation of each section, each
        // section's receivers and every URI observer. A new view builds fresh models.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(userReceiver);
        for (NavigationItemsModel section : sections) {
            section.deleteObserver(this);
            section.onStop();
        }
        uriChangeObserver.unregisterAll();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any section's change, such as a badge count or a finished load, redraws the whole list.
        adapter.notifyDataSetChanged();
    }

    private void open(final String url, final LaunchItem item) {
        final GuideActivity activity = (GuideActivity) getActivity();
        // The navigation is stored as the drawer's closed action and run by the activity after
        // closeDrawer, not immediately.
        activity.setDrawerClosedAction(new Runnable() {
            @Override
            public void run() {
                activity.navigateToLaunchItem(url, item);
            }
        });
        activity.closeDrawer();
    }

    /**
     * Action ids are the R.id values of the settings entries; an id that matches none of these
     * does nothing.
     */
    private void onSettingSelected(int action) {
        Activity activity = getActivity();
        if (action == R.id.action_signin) {
            AuthenticationHelper.redirectToLoginPage(activity, false, false);
        } else if (action == R.id.action_signout) {
            // When logout cleanup finishes, the settings entries are reloaded and the list
            // redrawn.
            AuthenticationHelper.logOut(getActivity(), new CleanupLogoutTaskDelegate() {
                @Override
                public void cleanupFinished() {
                    settings.reload();
                    adapter.notifyDataSetChanged();
                }
            });
        } else if (action == R.id.action_profile_setting) {
            new IntentBuilder().showProfileSettings(null, null, activity);
        } else if (action == R.id.action_account_setting) {
            new IntentBuilder().showAccountSettings(activity);
        } else if (action == R.id.action_diagnostic_tools) {
            // Mails a stored crash report if one exists; otherwise it only shows a toast.
            if (CrashReporter.getInstance().crashReportExists()) {
                CrashReporter.getInstance().sendCrashReportViaEmail();
            } else {
                Toast.makeText(activity, R.string.no_crash_report_toast, Toast.LENGTH_SHORT).show();
            }
        } else if (action == R.id.action_my_badge) {
            new MyBadgeDialogFragment().show(getFragmentManager(), "myBadgeDialog");
        } else if (action == R.id.action_edit_profile_photo) {
            CameraHandler.openCamera(activity, new CameraHandler.CameraIntentListener() {
                @Override
                public void onIntentResolved(Intent intent) {
                    // A null intent from CameraHandler starts nothing.
                    if (intent != null) {
                        startActivityForResult(intent, PHOTO_REQUEST);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and other requests are ignored. The progress dialog returned by the
        // uploader is shown while the upload runs.
        if (requestCode == PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            Uri photo = CameraHandler.handleActivityResult(getActivity(), resultCode, data);
            profilePhotoUploader.uploadPhotoForResult(photo, getActivity()).show(getFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    /**
     * The menu's sections, then the settings as the last group.
     */
    private class MenuAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // One extra group for the settings, after the sections.
            return sections.size() + 1;
        }

        @Override
        public int getChildrenCount(int group) {
            // Counts come from each model, or from the settings for the last group; the list asks
            // again on each notifyDataSetChanged.
            return group < sections.size() ? sections.get(group).getCount() : settings.size();
        }

        @Override
        public Object getGroup(int group) {
            return group < sections.size() ? sections.get(group) : settings;
        }

        @Override
        public Object getChild(int group, int child) {
            // Section children are JSONObject items; settings children are entries with a title
            // and an action.
            return group < sections.size() ? sections.get(group).getItem(child) : settings.get(child);
        }

        @Override
        public long getGroupId(int group) {
            return group;
        }

        @Override
        public long getChildId(int group, int child) {
            return child;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, which change as sections load, so they are reported as
            // unstable.
            return false;
        }

        @Override
        public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (group < sections.size()) {
                // sections have headers of different layouts, so none is reused for another
                return sections.get(group).bindHeaderView(inflater, null, parent, colorSetter, isExpanded);
            }
            // The settings header is inflated fresh each time and gets only a title, with no
            // expand indicator.
            View view = inflater.inflate(R.layout.list_item_expandable_event_extras_header, parent, false);
            ((TextView) view.findViewById(R.id.list_header_title)).setText(R.string.side_nav_settings_title);
            return view;
        }

        @Override
        public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are recycled, and every field is rewritten below so nothing from the previous
            // row remains.
            View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_extras, parent, false);
            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            TextView badge = (TextView) view.findViewById(R.id.list_item_badge);
            int count = 0;
            if (group < sections.size()) {
                JSONObject item = sections.get(group).getItem(child);
                title.setText(item.optString("title"));
                // Sections that are not badgeable, and the settings rows, keep a count of 0.
                if (sections.get(group) instanceof BadgeableNavigationItemsModel) {
                    count = ((BadgeableNavigationItemsModel) sections.get(group)).getBadgeCount(item.optString("nxurl"));
                }
            } else {
                title.setText(settings.get(child).getTitle());
            }
            badge.setText(String.valueOf(count));
            // The badge text is set even when the count is 0 and then hidden, so a recycled row
            // never shows a stale count.
            badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            return view;
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            return true;
        }
    }
}
