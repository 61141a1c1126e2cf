/*
 * Shows at most one row for a session's live Q&A, and only while the SessionLiveQAState is
 * non-null and enabled. The ask button appears when the state is active and has a post-question
 * URL, and it opens that URL with ACTION_VIEW. The moderate button appears for moderators and
 * opens the moderator access screen for the session oid. updateLiveQaState swaps in a new state
 * and notifies the adapter, which can add or remove the row.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAModeratorAccessActivity;
import com.pelnenix.bearing.client.eventguide.detail.liveqa.SessionLiveQAState;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;

/**
 * A session's live Q&amp;A, once its state says it is on: ask a question while it is active, and
 * for a moderator, open the moderator page.
 */
public class LiveQADataBinder extends RecyclerViewDataBinder<RecyclerView.ViewHolder> {
    private final String sessionOid;
    /**
     * The state is replaced by updateLiveQaState, and a null state hides the row.
     */
    private SessionLiveQAState state;

    public LiveQADataBinder(RecyclerViewDataBindAdapter adapter, String sessionOid, SessionLiveQAState state) {
        super(adapter);
        this.sessionOid = sessionOid;
        this.state = state;
    }

    public void updateLiveQaState(SessionLiveQAState state) {
        this.state = state;
        notifyBinderDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.detail_live_qa_row, parent, false)) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View ask = holder.itemView.findViewById(R.id.live_qa_ask);
        // Visibility is set on every bind, in both directions, so a recycled row matches the
        // current state.
        ask.setVisibility(state.isActive() && state.getPostQuestionUrl() != null ? View.VISIBLE : View.GONE);
        ask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read at click time, so after an update the newest URL opens.
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(state.getPostQuestionUrl())));
            }
        });
        View moderate = holder.itemView.findViewById(R.id.live_qa_moderate);
        moderate.setVisibility(state.isModerator() ? View.VISIBLE : View.GONE);
        moderate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session's oid goes under the session_oid extra key.
                v.getContext().startActivity(new Intent(v.getContext(), SessionLiveQAModeratorAccessActivity.class).putExtra("session_oid", sessionOid));
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null state or isEnabled false gives 0 rows, and an enabled state gives 1 row, active
        // or not.
        return state != null && state.isEnabled() ? 1 : 0;
    }
}
