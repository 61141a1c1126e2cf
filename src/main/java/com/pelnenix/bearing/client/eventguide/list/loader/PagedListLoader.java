/*
 * Loads cursor models page by page. While started, it listens for the local
 * "com.pelnenix.listPageFired" broadcast. When the intent's data equals the paging model's detail
 * list URI and the current model has more rows, nextPage() sets the state to LOAD_REQUESTED and
 * calls onContentChanged(). getContentChangedModel() then returns the page from enqueueNext()
 * instead of the base class's model, and shouldCloseOldModel keeps the previous model open during
 * that load. The receiver is registered in onStartLoading and unregistered on stop, reset and
 * abandon.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.PatternMatcher;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

public class PagedListLoader extends BaseModelLoader {

    private final static String TAG = PagedListLoader.class.getSimpleName();
    public interface PagedModel {
        PagedModel getNextPage();
        void broadcastPageLoad();
        void broadcastPageEnd();
        Uri getDetailListUri();
    }

    private PagedModel pagingModel;

    public PagedModel getPagingModel() {
        return pagingModel;
    }

    public void setPagingModel(PagedModel pagingModel) {
        this.pagingModel = pagingModel;
    }

    private BroadcastReceiver receiver;

    public PagedListLoader(Context context, CursorModel<?> model) {
        super(context, model);
        // Only a model that is also a PagedModel becomes the paging model. Until one is set,
        // matchesIntent rejects every page broadcast.
        if (model instanceof PagedModel)
            setPagingModel((PagedModel) model);
    }

    @Override
    public boolean isUsingModel(CursorModel<?> model) {
        if(model == null || pagingModel == null)
            return false;

        // Equality is checked before identity, so any model equal to the paging model counts as in
        // use.
        if(model.equals(pagingModel))
            return true;

        return model == pagingModel;
    }

    @Override
    protected boolean shouldCloseOldModel(CursorModel<?> newModel, CursorModel<?> oldModel) {
        return getState() != LoaderState.LOAD_REQUESTED && super.shouldCloseOldModel(newModel, oldModel);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        registerBroadcastActions();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        cancelLoad();
        // onStartLoading registers the receiver again, so registrations do not pile up.
        unregisterBroadcastReceiver();
    }
    @Override
    protected void onReset() {
        super.onReset();
        // Stopping first cancels any load and unregisters the receiver; only then is the cursor
        // considered for closing.
        onStopLoading();

        //do not close the cursor while a load or page is in progress
        if(isLoadingOrPaging()) {
            return;
        }

        if (getOngoingModel() != null && getOngoingModel().hasCursor()) {
            unregisterBroadcastReceiver();

            getOngoingModel().closeCursor();
            setOngoingModel(null);

            setState(LoaderState.NOT_STARTED);
        }
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        unregisterBroadcastReceiver();
    }

    @Override
    public void onCanceled(CursorModel<?> model) {
        if(isLoadingOrPaging()){
            return;
        }

        super.onCanceled(model);
    }

    @Override
    protected CursorModel<?> getContentChangedModel() {
        if (getState() == LoaderState.LOAD_REQUESTED) {
            // A page request returns the next page, or null if enqueueNext declines; the paging
            // model is not replaced on this path.
            return (CursorModel<?>) enqueueNext();

        } else {
            CursorModel<?> newModel = super.getContentChangedModel();

            // A new model that can page becomes the target for later page broadcasts and URI
            // matching.
            if(newModel instanceof PagedModel)
                setPagingModel((PagedModel)newModel);

            return newModel;
        }
    }

    private void unregisterBroadcastReceiver() {
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
    }

    public void registerBroadcastActions() {
        // The receiver is created once and reused, so later register and unregister calls all
        // refer to the same object.
        if (receiver == null)
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (matchesIntent(intent)) {
                        nextPage();
                    }
                }
            };

        IntentFilter filter = new IntentFilter("com.pelnenix.listPageFired");

        Uri detailListUri = getPagingModel() != null ? getPagingModel().getDetailListUri() : null;
        // The filter is narrowed by the scheme, literal path and host of the detail list URI, and
        // any part the URI lacks is skipped. With no URI, only the action is matched.
        if (detailListUri != null) {
            if(detailListUri.getScheme() != null)
                filter.addDataScheme(detailListUri.getScheme());
            if(detailListUri.getPath() != null)
                filter.addDataPath(detailListUri.getPath(), PatternMatcher.PATTERN_LITERAL);
            if(detailListUri.getHost() != null)
                filter.addDataAuthority(detailListUri.getHost(),null);
        }

        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    public boolean matchesIntent(Intent intent) {
        PagedModel pagingModel = getPagingModel();

        if(pagingModel == null)
            return false;

        Uri listUri = getPagingModel().getDetailListUri();
        // The filter matches only URI parts, so the full URI is compared here; an intent without
        // data never matches.
        return intent.getData() != null && intent.getData().equals(listUri);
    }

    private void nextPage()
    {	
        //do not interrupt the loader
        if (getState() == LoaderState.LOADING)
            return;

        // A page that is already requested but not yet delivered is not requested again.
        if (getState() == LoaderState.LOAD_REQUESTED)
            return;

        if(getOngoingModel() == null) {
            CCLogger.warn(TAG, "nextPage: ", "next page was called but ongoing model does not exist. state=" + getState());
            return;
        }

        // hasMore must be true, which CursorModel's default never is; the PagedModel check matches
        // the one enqueueNext makes.
        if(getOngoingModel().hasMore() && getOngoingModel() instanceof PagedModel) {
            setState(LoaderState.LOAD_REQUESTED);
            onContentChanged();
        }
    }

    /**
     * Synchronized on the loader, so two calls of it never overlap. Returns null while loading or
     * when the current model cannot page.
     */
    public synchronized PagedModel enqueueNext() {
        if (!(getOngoingModel() instanceof PagedModel) || getState() == LoaderState.LOADING)
            return null;

        return getPagingModel() != null? getPagingModel().getNextPage() : null;
    }
}
