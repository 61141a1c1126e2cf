/*
 * Builds a two-page pager with tabs: page 0 is FeedFragment, the list of feed posts, and page 1 is
 * NotificationsFragment. FeedFragment keeps the posts in a list that its adapter reads directly.
 * It refills that list from the social feed endpoint on creation and on each
 * "com.pelnenix.socialPostShared" local broadcast, and opens CommentListActivity with the tapped
 * post. The notifications tab is chosen only when the fragment is first created with the
 * "notifications" argument.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.socialsharing.views.ShareCommentViewHolder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's activity feed: the posts, and the organisers' notifications. The "fragment"
 * argument "notifications" opens on the notifications.
 */
public class ActivityFeedTabsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_feed_tabs_layout, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.activity_feed_pager);
        // The child fragment manager is used because the pages are nested in this fragment.
        // getCount fixes the pager at 2 pages, so getItem and getPageTitle treat every position
        // other than 0 as the notifications page.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new FeedFragment() : new NotificationsFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.activity_feed_tab_posts : R.string.activity_feed_tab_notifications);
            }
        });
        ((TabLayout) view.findViewById(R.id.activity_feed_tabs)).setupWithViewPager(pager);
        // This is skipped when state is restored, so a recreated screen keeps the tab the pager
        // restored instead of jumping back to notifications. A missing argument or any other value
        // leaves page 0.
        if (savedInstanceState == null && getArguments() != null && "notifications".equals(getArguments().getString("fragment"))) {
            pager.setCurrentItem(1);
        }
        return view;
    }

    /**
     * The posts of the event, newest first, again after each post the user shares; a post opens
     * its comments.
     */
    public static class FeedFragment extends ListFragment {
        /**
         * Shared by the adapter and load. load replaces the contents in place and then notifies
         * the adapter, which reads size and items straight from this list.
         */
        private final List<JSONObject> posts = new ArrayList<>();

        private final BroadcastReceiver postShared = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any matching broadcast triggers a full reload of the feed, not an append.
                load();
            }
        };

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setListAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return posts.size();
                }

                @Override
                public Object getItem(int position) {
                    return posts.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each row is bound from the post JSON through ShareComment. The photo view is
                    // shown and loaded only when the post has a "photo_url".
                    View card = LayoutInflater.from(parent.getContext()).inflate(R.layout.social_feed_card, parent, false);
                    JSONObject post = posts.get(position);
                    new ShareCommentViewHolder(getActivity(), card, new ShareComment(post)).bindWidgets();
                    if (post.has("photo_url")) {
                        ImageView photo = (ImageView) card.findViewById(R.id.cc_social_feed_photo);
                        photo.setVisibility(View.VISIBLE);
                        ImageLoader.loadImage(photo, post.optString("photo_url"));
                    }
                    return card;
                }
            });
            load();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Registered in onStart and removed in onStop, so shares trigger a reload only while
            // the fragment is started.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(postShared, new IntentFilter("com.pelnenix.socialPostShared"));
        }

        @Override
        public void onStop() {
            super.onStop();
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(postShared);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // The post is passed as its JSON string under "feed_item", the extra that
            // CommentListActivity parses.
            startActivity(new Intent(getActivity(), CommentListActivity.class).putExtra("feed_item", posts.get(position).toString()));
        }

        void load() {
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SOCIAL_FEED).appendAccessToken().build().toString();
            CompassHttpClient.getInstance().get(url, new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                    try {
                        // If the result isn't JSON or lacks "data", the exception comes before
                        // clear and the old posts stay. A bad entry partway through the array
                        // leaves only the entries before it.
                        JSONArray data = new JSONObject(String.valueOf(result)).getJSONArray("data");
                        posts.clear();
                        for (int i = 0; i < data.length(); i++) {
                            posts.add(data.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        CCLogger.error("FeedFragment", "load", "Unreadable feed", e);
                    }
                    // The null check keeps a reply from notifying when no adapter is set.
                    if (getListAdapter() != null) {
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    // A failed request is only logged; the list keeps what it showed.
                    CCLogger.warn("FeedFragment", "load", "Feed unavailable: " + error);
                }
            });
        }
    }
}
