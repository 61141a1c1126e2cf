/*
 * Binds one ShareComment to a feed card view and wires the card's click actions. bindWidgets looks
 * up the card's widgets, makes them visible and fills in the commenter's name, avatar, elapsed
 * time and comment body. Taps on the avatar or the name go through navigateToAttendee, which acts
 * only inside a CommentListActivity. Tapping the options icon sends a post-option request for the
 * comment. The activity is held weakly, so any click or avatar load may find it gone and then does
 * nothing.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionRequest;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.ActivityFeedPostOptionsRequestHandler;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.NavigationHelper;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.date.DateUtility;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ShareCommentViewHolder {

    private static final String TAG = ShareCommentViewHolder.class.getSimpleName();
    /**
     * Weak so the holder does not keep the activity alive; getActivity returns null once the
     * activity has been collected.
     */
    private final WeakReference<FragmentActivity> activity;
    private final View view;

    /**
     * Click listeners read this field when the click happens, so replacing it through
     * setShareComment changes what later clicks act on. The texts already shown are not refreshed.
     */
    public ShareComment shareComment;

    public LinearLayout container;
    public TextView attendeeName;
    public ImageView attendeeAvatar;
    public TextView elapsedTime;
    public TextView postText;
    public ImageView postOptionsMenu;

    public ShareCommentViewHolder(FragmentActivity activity, View view, ShareComment shareComment) {
        this.activity = new WeakReference<>(activity);
        this.view = view;
        this.shareComment = shareComment;
    }

    /**
     * Must run before the public setters, which dereference the widget fields that are only
     * assigned here.
     */
    public void bindWidgets() {
        View view = getView();
        container = (LinearLayout) view.findViewById(R.id.cc_social_feed_bottom_card);
        attendeeName = (TextView) view.findViewById(R.id.cc_social_feed_attendee_name);
        attendeeAvatar = (ImageView) view.findViewById(R.id.cc_social_feed_attendee_thumbnail);
        elapsedTime = (TextView) view.findViewById(R.id.cc_social_feed_time_elapsed);
        postText = (TextView) view.findViewById(R.id.cc_social_feed_caption);
        attendeeName.setVisibility(View.VISIBLE);
        attendeeAvatar.setVisibility(View.VISIBLE);
        elapsedTime.setVisibility(View.VISIBLE);
        postText.setVisibility(View.VISIBLE);
        postOptionsMenu = (ImageView) view.findViewById(R.id.cc_social_feed_post_options_menu);
        // Needs postOptionsMenu to be assigned on the line above, because it sets the icon's
        // visibility and listener.
        loadPostOptionsMenu();

        setAttendeeName(shareComment.getContactName());
        setAttendeeAvatar(shareComment.getContactAvatar());
        bindAttendeeClick(attendeeAvatar);
        bindAttendeeClick(attendeeName);
        // The stored creation time is a string, so it is parsed to a Date before it is formatted
        // as elapsed time.
        setElapsedTime(DateUtility.stringToDate(shareComment.getCreatedAt()));
        setPostText(shareComment.getBody());
    }

    private void loadPostOptionsMenu() {
        postOptionsMenu.setVisibility(View.VISIBLE);
        postOptionsMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built at click time from the current comment: its oid, the literal type
                // "typeComment", the comment itself and null as the last argument.
                ActivityFeedPostOptionRequest optionRequest = new ActivityFeedPostOptionRequest(shareComment.getOid(), "typeComment", shareComment, null);
                new ActivityFeedPostOptionsRequestHandler().executeRequest(optionRequest);
            }
        });
    }

    private void bindAttendeeClick(View view) {
        view.setEnabled(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is looked up at click time; if it is gone this passes null, and
                // navigateToAttendee ignores it because null is not a CommentListActivity.
                navigateToAttendee(shareComment, getActivity());
            }
        });
    }

    public FragmentActivity getActivity() {
        return activity.get();
    }

    public View getView() {
        return this.view;
    }

    public void setAttendeeName(String attendeeName) {
        this.attendeeName.setText(attendeeName);
    }

    public void setAttendeeAvatar(String url) {
        // Skips the load when the activity is gone or finishing, and the avatar view keeps
        // whatever it showed before.
        if (getActivity() == null || getActivity().isFinishing()) return;
        // Double-brace initialisation sets the option fields. The avatar bypasses the memory cache
        // on every load, while DiskCacheStrategy.DATA keeps the fetched source data on disk.
        ImageLoader.Options tmpLoad = new ImageLoader.Options() {{
            skipMemoryCache = true;
            diskCacheStrategy = DiskCacheStrategy.DATA;
        }};
        ImageLoader.loadImage(attendeeAvatar, url, tmpLoad);
    }

    public void setElapsedTime(Date createdAt) {
        elapsedTime.setText(DateUtility.getElapsedTimeInSmartFormat(createdAt));
    }

    public void setPostText(String body) {
        postText.setText(body);
    }

    public void setShareComment(ShareComment shareComment) {
        this.shareComment = shareComment;
    }

    /**
     * Possible outcomes: a null comment or a host that is not a CommentListActivity does nothing.
     * If the event is invite-only and the user is not on the attendee list, the access dialog is
     * shown. Otherwise it opens the attendee by the comment's contact ident.
     */
    private void navigateToAttendee(ShareComment shareComment, FragmentActivity activity) {
        if (shareComment == null) {
            return;
        }

        if (activity instanceof CommentListActivity) {
            if (!NavigationAccessController.isUserOnAttendeeList() && NavigationAccessController.isEventInviteOnly()) {
                final AccessHandler accessHandler = ((CommentListActivity) getActivity()).getAccessHandler();
                // The activity may have no access handler, and then the tap shows nothing.
                if (accessHandler != null) {
                    accessHandler.showIWasInvitedOrRequestAccessDialog();
                }
            } else {
                NavigationHelper.navigateToAttendee(shareComment.getContactIdent(), activity);
            }
        }

    }

}
