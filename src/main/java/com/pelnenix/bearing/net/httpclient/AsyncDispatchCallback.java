package com.pelnenix.bearing.net.httpclient;

import android.os.AsyncTask;


/**
 * A simple extension of the {@link com.pelnenix.bearing.net.httpclient.HttpDispatch.Callback}
 * class that enforces a rule to perform computation in a background thread {@link #onBackgroundComplete} and
 * a rule to react on the UI thread once the computation is done {@link #onPostExecuteComplete}
 *
 *
 * This class also supports simple error handling just like its superclass {@link com.pelnenix.bearing.net.httpclient.HttpDispatch.Callback}.
 * Similarly we have the options to run code on a background thread, {@link #onBackgroundError}, and then
 * later run something on the UI thread, {@link #onPostExecuteError}
 */
public abstract class AsyncDispatchCallback extends HttpDispatch.Callback {
    /**
     * Holds the callback, request and result for one dispatch; each subclass casts result back to
     * the type its constructor accepted, so the cast cannot fail.
     */
    private abstract static class BackgroundBaseTask extends AsyncTask<Void, Void, Void> {
        protected final AsyncDispatchCallback callback;
        protected final HttpRequestDetails request;
        protected final HttpResult result;

        private BackgroundBaseTask(AsyncDispatchCallback callback, HttpRequestDetails request,
                HttpResult result) {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }
    }

    private static class BackgroundCompletionTask extends BackgroundBaseTask {
        private BackgroundCompletionTask(AsyncDispatchCallback callback,
                HttpRequestDetails request, JsonHttpResult result) {
            super(callback, request, result);
        }

        @Override
        protected Void doInBackground(Void ... params) {
            // Runs on a pool thread, so the callback must not touch views here.
            callback.onBackgroundComplete(request, (JsonHttpResult) result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread, only after doInBackground has returned, so the
            // background step always finishes first.
            super.onPostExecute(aVoid);
            callback.onPostExecuteComplete(request, (JsonHttpResult) result);
        }
    }

    private static class BackgroundErrorTask extends BackgroundBaseTask {
        private BackgroundErrorTask(AsyncDispatchCallback callback,
                HttpRequestDetails request, ErrorHttpResult result) {
            super(callback, request, result);
        }

        @Override
        protected Void doInBackground(Void ... params) {
            // Error path mirrors the completion path: background work first, then the UI step.
            callback.onBackgroundError(request, (ErrorHttpResult) result);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Not called if the task was cancelled; AsyncTask then calls onCancelled instead.
            super.onPostExecute(aVoid);
            callback.onPostExecuteError(request, (ErrorHttpResult) result);
        }
    }

    /**
     * Invoked on a background thread after the request completed successfully.
     *
     * @param request The original request details
     * @param result  The results of the successful HTTP request
     */
    public abstract void onBackgroundComplete(HttpRequestDetails request, JsonHttpResult result);

    /**
     * Invoked on a background thread after the request failed.
     *
     * @param request The HttpRequestDetails form the original request
     * @param errorHttpResult The error that occurred
     */
    public abstract void onBackgroundError(HttpRequestDetails request,
            ErrorHttpResult errorHttpResult);

    /**
     * Addition method for this implementation, will fire after {@link #onBackgroundComplete(com.pelnenix.bearing.net.httpclient.HttpRequestDetails, com.pelnenix.bearing.net.httpclient.JsonHttpResult)}
     * finishes on a background thread
     * @param request The HttpRequestDetails form the original request
     * @param result The result that was parsed on the background thread
     */
    public void onPostExecuteComplete(HttpRequestDetails request, JsonHttpResult result) {}

    /**
     * Addition method for this implementation, will fire after {@link #onBackgroundError(com.pelnenix.bearing.net.httpclient.HttpRequestDetails, com.pelnenix.bearing.net.httpclient.ErrorHttpResult)}
     * finishes on a background thread
     * @param request The HttpRequestDetails form the original request
     * @param result The result that was parsed on the background thread
     */
    public void onPostExecuteError(HttpRequestDetails request, ErrorHttpResult result) {}

    /**
     * Kicks off a background task to handle the result, after the request completes
     * @param request The HttpRequestDetails form the original request
     * @param result The result of the request
     */
    @Override
    public final void onComplete(HttpRequestDetails request, JsonHttpResult result) {
        // THREAD_POOL_EXECUTOR lets several results be handled in parallel instead of queuing on
        // the serial default executor. Marked final so subclasses cannot skip the background/UI
        // split.
        new BackgroundCompletionTask(this, request, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Kick off a background task to interpret the error if needed
     *
     * @param request The HttpRequestDetails form the original request
     * @param result The result of the error
     */
    @Override
    public final void onError(HttpRequestDetails request, ErrorHttpResult result) {
        // Same as onComplete, but for the error task; the default shouldRetry is not consulted
        // here.
        new BackgroundErrorTask(this, request, result).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
