/*
 * Shows a post's comments a page at a time. onCreate reads the "feed_item" extra into a
 * CommentValuesModel and loads the first page from the post's links.comments URL; each "More
 * comments" click then loads model.getNext(). Every page is fetched on a background thread by
 * CommentListModel and appended to the same list. After each fetch, the model's hasNext and
 * getHubError decide whether the more button and the failure message show.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.models.CommentListModel;
import com.pelnenix.bearing.client.eventguide.model.CommentValuesModel;
import com.pelnenix.bearing.client.eventguide.model.ShareComment;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.views.ShareCommentViewHolder;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.exception.CommentServerException;
import com.pelnenix.net.response.Result;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments of a feed post ("feed_item", the post as the feed gave it), a page at a time: the
 * next page comes on "More comments" while the server has one.
 */
public class CommentListActivity extends BaseToolbarActivity {

    /**
     * Holds what the last fetch left: the next page's URL, whether there is one, and any hub
     * error.
     */
    private final CommentListModel model = new CommentListModel();
    private final List<ShareComment> comments = new ArrayList<>();
    private CommentValuesModel values;
    private BaseAdapter adapter;
    private TextView message;
    private View more;

    @Override
    protected int specifyContentViewId() {
        return R.layout.comment_list_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initActionBar();
        setTitle(R.string.activity_feed_comments_title);
        showUpButton();
        // The AccessHandler is added only if none is found by its tag, so a recreated activity
        // reuses the restored one. commitNow attaches it before onCreate goes on.
        if (getAccessHandler() == null) {
            getSupportFragmentManager().beginTransaction().add(new AccessHandler(), AccessHandler.TAG).commitNow();
        }
        message = (TextView) findViewById(R.id.comment_list_message);
        more = findViewById(R.id.comment_list_more);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return comments.size();
            }

            @Override
            public Object getItem(int position) {
                return comments.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View card = getLayoutInflater().inflate(R.layout.social_feed_card, parent, false);
                new ShareCommentViewHolder(CommentListActivity.this, card, comments.get(position)).bindWidgets();
                return card;
            }
        };
        ((ListView) findViewById(R.id.comment_list)).setAdapter(adapter);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadComments(model.getNext());
            }
        });

        values = new CommentValuesModel(new Result(getIntent().getStringExtra("feed_item")));
        Object feedItem = values.getFeedItem().getObject();
        // A feed item that isn't a JSON object, or has no "links", gives a null URL for the first
        // load.
        JSONObject links = feedItem instanceof JSONObject ? ((JSONObject) feedItem).optJSONObject("links") : null;
        loadComments(links != null ? links.optString("comments") : null);
    }

    public AccessHandler getAccessHandler() {
        return (AccessHandler) getSupportFragmentManager().findFragmentByTag(AccessHandler.TAG);
    }

    private void loadComments(final String url) {
        // The button is hidden while a page loads so it can't start a second load. It comes back
        // only after a successful load that reports another page.
        more.setVisibility(View.GONE);
        // THREAD_POOL_EXECUTOR runs the fetch in parallel with other AsyncTasks instead of queuing
        // it behind them.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // The two expected failures are returned rather than thrown, so onPostExecute
                    // on the main thread can tell them apart from a page of comments.
                    return model.fetchComments(url, values);
                } catch (CommentServerException | NoConnectionError e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof Exception) {
                    // No connection shows the connection-failure text, and a server error shows
                    // the comments-failed text. The comments already shown stay, and the more
                    // button stays hidden.
                    message.setText(result instanceof NoConnectionError ? R.string.universal_connection_failure : R.string.activity_feed_comments_failed);
                    message.setVisibility(View.VISIBLE);
                    return;
                }
                comments.addAll((List<ShareComment>) result);
                adapter.notifyDataSetChanged();
                message.setText(R.string.activity_feed_comments_failed);
                // A page can arrive and still show the failure text when the model recorded a hub
                // error during the fetch.
                message.setVisibility(model.getHubError() != null ? View.VISIBLE : View.GONE);
                more.setVisibility(model.hasNext() ? View.VISIBLE : View.GONE);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
