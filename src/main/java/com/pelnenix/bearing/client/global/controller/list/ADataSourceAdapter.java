/*
 * A BaseAdapter that takes its row count and rows from a replaceable Model and shows an empty list
 * while no model is set.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * A list adapter whose rows are those of its model.
 */
public abstract class ADataSourceAdapter extends BaseAdapter {
    private Model model;

    public void setModel(Model model) {
        // Any new model, null included, refreshes the list at once.
        this.model = model;
        notifyDataSetChanged();
    }

    public Object getModel() {
        return model;
    }

    @Override
    public int getCount() {
        return model != null ? model.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return model != null ? model.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so a row keeps no id when the model changes.
        return position;
    }
}
