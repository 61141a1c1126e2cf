package com.pelnenix.bearing.client;

import android.os.AsyncTask;

/**
 * A task whose work runs on a worker thread named after the task's class while it works, so a
 * thread dump tells what it is doing.
 */
public abstract class NamedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract Result doNamedInBackground();

    @Override
    @SafeVarargs
    protected final Result doInBackground(Params... params) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        // The old name is put back in finally, because AsyncTask reuses pooled threads that would
        // otherwise keep this task's name.
        thread.setName(getClass().getName());
        try {
            return doNamedInBackground();
        } finally {
            thread.setName(name);
        }
    }
}
