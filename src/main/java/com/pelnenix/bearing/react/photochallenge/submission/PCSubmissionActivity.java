/*
 * Shows a photo-challenge photo and its points from the intent extras and posts it when the user
 * submits. The submit listener builds a PHOTO SharedItem from the image path, with the challenge
 * name as its message. It hands the item to SocialSharingHandler and closes the screen right away,
 * without waiting for the outcome.
 */
package com.pelnenix.bearing.react.photochallenge.submission;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.models.SharedItem;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

/**
 * Submits a photo taken for the photo challenge ("name", worth "score" points, at the path
 * "image"): it is posted to the event's feed as a photo post.
 */
public class PCSubmissionActivity extends BaseToolbarActivity {

    @Override
    protected int specifyContentViewId() {
        return R.layout.pc_submission_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view from specifyContentViewId, so the findViewById
        // calls below have views to find.
        super.onCreate(savedInstanceState);
        initActionBar();
        showCancelButton();
        // Final so the click listener below can read them. Either may be null if the starting
        // intent did not supply it.
        final String name = getIntent().getStringExtra("name");
        final String image = getIntent().getStringExtra("image");
        setTitle(name);
        ((TextView) findViewById(R.id.pc_submission_score)).setText(getString(R.string.game_rules_points, getIntent().getIntExtra("score", 0)));
        ((ImageView) findViewById(R.id.pc_submission_photo)).setImageBitmap(BitmapTransformer.getSizedBitmap(image));
        // Each tap builds and shares a new item.
        findViewById(R.id.pc_submission_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedItem photo = SharedItem.build(CompassItem.ShareType.PHOTO);
                photo.setImagePath(Uri.parse(image));
                photo.setMessage(name);
                // finish runs as soon as the share has been handed off. Its success or failure is
                // reported to the SocialPostCallback, not to this activity.
                new SocialSharingHandler().share(photo, new SocialPostCallback(true), null);
                finish();
            }
        });
    }
}
