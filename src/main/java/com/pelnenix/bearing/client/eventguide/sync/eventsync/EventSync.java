/*
 * Fetches the selected event from the api and reports completion through a DONE message on the
 * Messenger given to sync. sync chooses a full fetch with timeframe all for a regular event, or a
 * preview fetch for a preview event. Both build a URL that updateEvents hands to the shared Volley
 * queue. The reply Messenger is kept in replyTo because DONE is sent later, from the network
 * listeners or the parsing task's onPostExecute, not from sync itself.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.os.AsyncTask;
import android.os.Messenger;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.net.httpclient.NetworkQueue.CCStringRequest;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the selected event from the api.
 */
public class EventSync implements ISyncTask
{
    static final String TAG = "EventSync";
    String TIMEFRAME_VALUE_TIMELINE = "timeline";
    String TIMEFRAME = "timeframe";

    /**
     * Set by sync before any request is queued, so the asynchronous listeners send DONE to the
     * Messenger of the latest sync call.
     */
    Messenger replyTo;
    private final AtomicBoolean interrupt;

    public EventSync(AtomicBoolean interrupt)
    {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException
    {
        sync(null);
    }

    @Override
    public void sync(Messenger replyResults) throws InterruptedException
    {
        this.replyTo = replyResults;

        Event selectedEvent = Event.getSelectedEvent();

        // With no selected event there is nothing to fetch, so DONE goes out at once.
        if (selectedEvent == null)
        {
            SyncTaskHelper.sendDoneMessage(this, replyResults);
            return;
        }

        if (!selectedEvent.isPreview())
        {
            // The regular fetch asks for every timeframe and, unlike the preview fetch, appends no
            // access token here.
            CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_EVENT_FETCH_URL);
            builder.appendPath(selectedEvent.getOid());
            builder.appendQueryParameter(TIMEFRAME, "all");
            updateEvents(builder.toString());
        }
        else
        {
            loadPreviewEvents();
        }

        // Runs after the request has only been queued, so an interrupt just surfaces to the
        // caller; the queued request still finishes and sends DONE.
        checkInterrupt();
    }

    public void checkInterrupt() throws InterruptedException
    {
        if (this.interrupt.get())
            throw new InterruptedException();
    }

    @Override
    public void interrupt()
    {
        this.interrupt.set(true);
    }

    protected void loadPreviewEvents()
    {
        Event selectedEvent = Event.getSelectedEvent();

        // The preview fetch needs the user's preview permission, asks only for the timeline
        // timeframe and marks the request with preview=preview.
        if (User.getInstance().canPreviewEvents() && selectedEvent != null)
        {
            CompassUriBuilder uri = new CompassUriBuilder(UrlType.V3_EVENT_FETCH_URL);
            uri.appendPath(selectedEvent.getOid());
            uri.appendAccessToken().appendQueryParameter("preview", "preview");
            uri.appendQueryParameter(TIMEFRAME, TIMEFRAME_VALUE_TIMELINE);
            updateEvents(uri.toString(), true);
        }
        else
        {
            // if there was nothing to do, then just go ahead and send DONE
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }

    }

    private void updateEvents(String url)
    {
        updateEvents(url, false);
    }

    private void updateEvents(String url, final boolean loadingPreviewEvents)
    {
        // Both listeners end in DONE, so the caller hears back on success and on a network error
        // alike.
        CCStringRequest stringRequest = new CCStringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // Parsing runs on the thread pool, and DONE is sent once the event is stored.
                new EventFetchAsyncTask(response, loadingPreviewEvents)
                {
                    @Override
                    protected void onPostExecute(Void result)
                    {
                        // Tell the caller that the fetch is done.
                        SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Tell the caller that the fetch is done.
                SyncTaskHelper.sendDoneMessage(EventSync.this, replyTo);

            }
        });

        // The request runs asynchronously, so updateEvents returns before any response arrives.
        NetworkQueue.getInstance().addToRequestQueue(stringRequest);
    }
}
