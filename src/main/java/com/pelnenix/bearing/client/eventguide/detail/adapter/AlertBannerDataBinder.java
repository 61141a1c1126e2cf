/*
 * Supplies one banner row to a RecyclerViewDataBindAdapter. Tapping the row calls the callback's
 * onBannerClick. Tapping the dismiss view sets dismissed, tells the callback and notifies the
 * adapter, after which getItemCount reports zero and the row goes away. The dismissed flag lives
 * only in this binder.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.alertbanner.AlertBannerCallback;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * A banner with a call to action, until it is dismissed.
 */
public class AlertBannerDataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private final String text;
    private final AlertBannerCallback callback;
    /**
     * Nothing in this class clears it, so once dismissed the banner stays gone for as long as this
     * binder lives.
     */
    private boolean dismissed;

    public AlertBannerDataBinder(RecyclerViewDataBindAdapter adapter, String text, AlertBannerCallback callback) {
        super(adapter);
        this.text = text;
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_alert_banner, parent, false)) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.alert_banner_text)).setText(text);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onBannerClick();
            }
        });
        // The dismiss control sits inside the row, so its own listener handles the tap instead of
        // the row's banner click.
        holder.itemView.findViewById(R.id.alert_banner_dismiss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before notifying, so the adapter's recount already sees zero
                // items.
                dismissed = true;
                callback.onDismiss();
                notifyBinderDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is 1 while shown and 0 after dismissal.
        return dismissed ? 0 : 1;
    }
}
