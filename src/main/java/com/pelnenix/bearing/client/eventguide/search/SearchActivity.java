package com.pelnenix.bearing.client.eventguide.search;

import android.app.SearchManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The guide's search: the event's sessions whose name holds the query (SearchManager.QUERY); a
 * result opens its detail.
 */
public class SearchActivity extends GuideActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        setTitle(query);
        // With no query the list is empty and the database isn't asked. Otherwise the query is
        // passed in the selection arguments array, not pasted into the SQL text.
        final List<Session> sessions = query == null ? new ArrayList<Session>()
                : SyncObject.findByCriteria(Session.class, "name" + DatabaseQueryHelper.getBoundedLikeStatement(),
                        new String[]{DatabaseQueryHelper.getBoundedLikeValue(query)}, "name ASC");
        // names is filled in the same order as sessions, so a row's position indexes both lists.
        List<String> names = new ArrayList<>();
        for (Session session : sessions) {
            names.add(session.getAsString("name"));
        }
        ListView results = new ListView(this);
        results.setId(R.id.search_results);
        results.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", "activities")
                        .appendQueryParameter("oid", sessions.get(position).getOid()).build().toString();
                navigateToLaunchItem(url, null);
            }
        });
        ((ViewGroup) findViewById(R.id.container)).addView(results);
    }
}
