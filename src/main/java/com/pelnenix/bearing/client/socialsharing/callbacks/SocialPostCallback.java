package com.pelnenix.bearing.client.socialsharing.callbacks;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A callback implementation for posting a message to the activity feed. The callback provides UI
 * notifications when posting a message to the activity feed and reports image upload failures.
 *
 */
public class SocialPostCallback implements HttpClientResultCallback
{
   private static final String TAG = SocialPostCallback.class.getSimpleName();
   private boolean hasPhoto;
   public SocialPostCallback(boolean hasPhoto) {
      this.hasPhoto = hasPhoto;
   }

   /**
    * how long to wait before displaying "post pending" notification
    */
   private static final int THRESHOLD = ApplicationDelegate.getContext().getResources().getInteger(R.integer.social_post_callback_threshold);

   /**
    * how long to wait before displaying "post shared" notification
    */
   private static final int WAIT_FOR_POST_TO_APPEAR = ApplicationDelegate.getContext().getResources().getInteger(R.integer.social_post_callback_wait_for_post_to_appear);

   /**
    * Set once any toast has shown, whether pending, upload failure or success; it decides whether
    * the success toast is delayed so it does not land on top of an earlier one. The request may
    * finish on a worker thread, so it is read and set in one step.
    */
   private final AtomicBoolean hasExceededThreshold = new AtomicBoolean();

   @Override
   public void didStartRequest()
   {
      displayInProgressStatus();
   }

   @Override
   public void didFinishRequest(int statusCode, HttpHeaders headers, Object result)
   {
      displaySuccessfulStatus();
      refreshActivityFeed();
      triggerAchievement();
   }

   @Override
   public void didFinishWithError(HubError error)
   {
      displayErrorStatus(error);
   }

   private void displayInProgressStatus()
   {
      // The pending toast fires only if no other toast has shown within THRESHOLD, so fast
      // requests show just the success toast.
      ThreadUtil.runOnMainThreadDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            if(!hasExceededThreshold.getAndSet(true)) {
               Toast.makeText(ApplicationDelegate.getContext(),
                  R.string.activity_feed_notifications_post_pending, Toast.LENGTH_SHORT).show();
            }
         }
      }, THRESHOLD);
   }

   private void displayErrorStatus(HubError error)
   {
      // Only image upload timeouts tell the user; every other error is silent here.
      switch(error.getStatusCode()) {
         case IMAGE_UPLOAD_TIMEOUT:
            // Toasts must be shown on the main looper; callback methods may run on a worker
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
               @Override
               public void run()
               {
                  CCLogger.error(TAG, "didFinishWithError", "Photo upload failed");
                  Toast.makeText(ApplicationDelegate.getContext(), R.string.compass_hub_handler_message_image_upload_failed, Toast.LENGTH_SHORT).show();
                  // Marks the threshold as passed so a pending toast that runs later is
                  // suppressed.
                  hasExceededThreshold.set(true);
               }
            });
            break;
         default:
            break;
      }
   }

   private void displaySuccessfulStatus()
   {
      // A toast has already shown, so the success toast is delayed by WAIT_FOR_POST_TO_APPEAR
      // instead of showing at once.
      if(hasExceededThreshold.getAndSet(true)) {
         // Wait a short time before notifying the user so the new post has time to appear in the feed.
         ThreadUtil.runOnMainThreadDelayed(new Runnable()
         {
            @Override
            public void run()
            {
               Toast.makeText(ApplicationDelegate.getContext(), R.string.activity_feed_notifications_post_shared, Toast.LENGTH_SHORT).show();
            }
         }, WAIT_FOR_POST_TO_APPEAR);
      } else {
         // The flag, set above, stops the delayed pending toast, which has not yet run, from
         // showing after success.
         new ThreadSafeToast(R.string.activity_feed_notifications_post_shared, Toast.LENGTH_SHORT).show();
      }
   }

   private void refreshActivityFeed()
   {
      Intent intent = new Intent("com.pelnenix.socialPostShared");
      LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
   }

   private void triggerAchievement()
   {
      // Only posts with a photo count toward the photo achievement.
      if (hasPhoto)
      {
         BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.ACTIVITY_FEED_POST_PHOTO);
      }
   }

}
