package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.view.PersonAvatarPendingImageLayout;
import com.pelnenix.view.glide.TintableTarget;

/**
 * View model for one appointment attendee row, with static helpers that set up avatar and state
 * views.
 */
public class AppointmentAttendeeViewModel {
    public AppointmentAttendee attendee;

    /**
     * Static method to create a new instance of this class
     *
     * @param attendee The attendee this class will represent
     * @return The new instance of this class
     */
    public static AppointmentAttendeeViewModel newInstance(AppointmentAttendee attendee) {
        AppointmentAttendeeViewModel instance = new AppointmentAttendeeViewModel();
        instance.attendee = attendee;
        return instance;
    }

    /**
     * Given a string, determine whether the view should be hidden or not
     *
     * @param text Value to test.
     * @return {@link View#GONE} if the passed in string is empty {@link View#VISIBLE} otherwise.
     */
    public int getTextViewVisibility(String text) {
        return TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
    }

    /**
     * OnClick method to send the user to the detail page of the item.
     *
     * @param view The view that was clicked.
     */
    public void showDetailPage(View view) {
        // Attendees without a detail URL are not clickable targets; the tap is ignored rather than
        // building an intent from an empty URL.
        if (TextUtils.isEmpty(attendee.getDetailUrl())) return;

        Context context = view.getContext();
        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, attendee.getDetailUrl());
        context.startActivity(intent);
    }

    /**
     * Given a {@link PersonAvatarPendingImageLayout} download the image if the URL is not empty and not equal to the
     * common default. Otherwise set the initials.
     *
     * @param imageLayout      Image layout to set the avatar on.
     * @param avatarUrl        Avatar URL to display.
     * @param attendeeInitials Attendee initials to use if the URL is not loaded.
     */
    public static void loadAvatarImage(final PersonAvatarPendingImageLayout imageLayout, String avatarUrl, final String attendeeInitials) {

        // A missing URL or this one fixed avatar URL counts as having no photo, so initials or the
        // bundled default are shown instead of downloading.
        if (TextUtils.isEmpty(avatarUrl) || avatarUrl.equals("https://accounts.provider.example/assets/user-profiles/avatar.png")) {
            // Initials take priority over the default drawable; each branch sets all three child
            // views so a recycled layout keeps no stale visibility.
            if (!TextUtils.isEmpty(attendeeInitials)) {
                imageLayout.getInitialsTextView().setText(attendeeInitials);
                imageLayout.getInitialsTextView().setVisibility(View.VISIBLE);
                imageLayout.getProgressBar().setVisibility(View.GONE);
                imageLayout.getImageView().setVisibility(View.GONE);
            } else {
                imageLayout.getInitialsTextView().setVisibility(View.GONE);
                imageLayout.getProgressBar().setVisibility(View.GONE);
                imageLayout.getImageView().setVisibility(View.VISIBLE);
                imageLayout.getImageView().setImageResource(R.drawable.default_avatar_round_big);
            }
        } else {
            // The progress bar stays visible while the image loads into the image view over it.
            imageLayout.getInitialsTextView().setVisibility(View.GONE);
            imageLayout.getProgressBar().setVisibility(View.VISIBLE);
            imageLayout.getImageView().setVisibility(View.VISIBLE);

            ImageLoader.loadImage(new TintableTarget(imageLayout.getImageView(), false, R.color.cc_medium_grey), avatarUrl, new ImageLoader.Options() {
                {
                    crossFade = true;
                }
            });
        }
    }

    /**
     * Given a {@link ScheduleItemInvitee.State} initialize a {@link TextView} with the correct icon and string.
     *
     * @param actionStateTextView TextView To initialize.
     * @param state               State to check.
     */
    public static void loadAppointmentState(TextView actionStateTextView, ScheduleItemInvitee.State state) {
        // A null state hides the view entirely rather than showing an empty label.
        if (state == null) {
            actionStateTextView.setVisibility(View.GONE);
            return;
        }

        int stateResourceId = 0;
        int textResourceId = 0;
        // States other than these three fall through with the view made visible but its text and
        // icon left as they were.
        switch (state) {
            case ACCEPTED:
                textResourceId = R.string.universal_accepted;
                stateResourceId = R.drawable.icon_accepted;
                actionStateTextView.setText(textResourceId);
                actionStateTextView.setCompoundDrawablesWithIntrinsicBounds(stateResourceId, 0, 0, 0);
                break;
            case DECLINED:
                textResourceId = R.string.universal_declined;
                stateResourceId = R.drawable.icon_declined;
                actionStateTextView.setText(textResourceId);
                actionStateTextView.setCompoundDrawablesWithIntrinsicBounds(stateResourceId, 0, 0, 0);
                break;
            case PENDING:
                textResourceId = R.string.universal_pending;
                stateResourceId = R.drawable.icon_pending;
                actionStateTextView.setText(textResourceId);
                actionStateTextView.setCompoundDrawablesWithIntrinsicBounds(stateResourceId, 0, 0, 0);
                break;
        }
        actionStateTextView.setVisibility(View.VISIBLE);
    }
}
