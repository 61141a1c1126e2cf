package com.pelnenix.bearing.client.global.model.list;

/**
 * The data behind a list: its rows, whether more rows can be loaded, and its loading state.
 */
public abstract class Model<T> {

    public enum ModelState {
        needsReload,
        loading,
        loaded
    }

    /**
     * Every new model starts as needsReload. Nothing in this class changes the state; callers set
     * each one.
     */
    private ModelState state = ModelState.needsReload;

    public ModelState getState() {
        return state;
    }

    public void setState(ModelState state) {
        this.state = state;
    }

    /**
     * The row at the position.
     */
    public abstract Object getItem(int position);

    public abstract boolean isEmpty();

    public abstract int getCount();

    public abstract boolean hasMore();
}
