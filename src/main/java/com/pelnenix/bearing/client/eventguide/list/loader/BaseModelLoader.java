/*
 * Loads a CursorModel in the background and caches the last delivered one as ongoingModel, which
 * onStartLoading hands back at once before deciding whether to reload. Each reload duplicates the
 * ongoing model, or the constructor's model before any delivery. deliverResult swaps the new model
 * in and then closes the cursor of the model it replaced. The volatile state field tracks whether
 * a load is under way and is reset to NOT_STARTED on each delivery.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a list's model in the background: a fresh copy of its model, queried again on each content
 * change, while the model it replaced is closed.
 */
public abstract class BaseModelLoader extends AsyncTaskLoader<CursorModel<?>> {

    public enum LoaderState {
        NOT_STARTED,
        LOADING,
        LOAD_REQUESTED
    }

    private final CursorModel<?> model;
    private CursorModel<?> ongoingModel;
    private volatile LoaderState state = LoaderState.NOT_STARTED;

    public BaseModelLoader(Context context, CursorModel<?> model) {
        super(context);
        this.model = model;
    }

    public LoaderState getState() {
        return state;
    }

    public void setState(LoaderState state) {
        this.state = state;
    }

    public boolean isLoadingOrPaging() {
        return state == LoaderState.LOADING || state == LoaderState.LOAD_REQUESTED;
    }

    public CursorModel<?> getOngoingModel() {
        return ongoingModel;
    }

    public void setOngoingModel(CursorModel<?> ongoingModel) {
        this.ongoingModel = ongoingModel;
    }

    public boolean isUsingModel(CursorModel<?> model) {
        // False for null, so a null argument never matches, even before the first delivery.
        return model != null && model == ongoingModel;
    }

    protected boolean shouldCloseOldModel(CursorModel<?> newModel, CursorModel<?> oldModel) {
        return oldModel != null && oldModel != newModel && oldModel.hasCursor();
    }

    /**
     * The model queried afresh, from the one shown (or the one the loader was made with).
     */
    protected CursorModel<?> getContentChangedModel() {
        try {
            // Duplicates the delivered model if there is one, so a reload keeps its query; a
            // CloneNotSupportedException becomes an IllegalStateException.
            return (CursorModel<?>) (ongoingModel != null ? ongoingModel : model).cleanDuplicate();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onStartLoading() {
        if (ongoingModel != null) {
            deliverResult(ongoingModel);
        }
        // Reloads only when a change arrived while stopped or nothing has been delivered yet.
        if (takeContentChanged() || ongoingModel == null) {
            state = LoaderState.LOADING;
            forceLoad();
        }
    }

    @Override
    public void onContentChanged() {
        // Marks the loader busy before the base class either forces a load or records the change
        // for the next start.
        if (state == LoaderState.NOT_STARTED) {
            state = LoaderState.LOADING;
        }
        super.onContentChanged();
    }

    @Override
    public CursorModel<?> loadInBackground() {
        return getContentChangedModel();
    }

    @Override
    public void deliverResult(CursorModel<?> newModel) {
        if (isReset()) {
            onCanceled(newModel);
            return;
        }
        if (newModel == null) {
            state = LoaderState.NOT_STARTED;
            return;
        }
        CursorModel<?> oldModel = ongoingModel;
        // Decided before ongoingModel is replaced, and the old cursor is closed only after the new
        // model is delivered, so listeners get the new model before the old cursor closes.
        boolean closeOldModel = shouldCloseOldModel(newModel, oldModel);
        ongoingModel = newModel;
        state = LoaderState.NOT_STARTED;
        if (isStarted()) {
            super.deliverResult(newModel);
        }
        if (closeOldModel) {
            oldModel.closeCursor();
        }
    }

    @Override
    public void onCanceled(CursorModel<?> model) {
        if (model != null && model != ongoingModel && model.hasCursor()) {
            model.closeCursor();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
