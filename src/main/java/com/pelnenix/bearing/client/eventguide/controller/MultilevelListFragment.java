/*
 * Shows one level of a list in a ListView, fed by a PagedListLoader over a
 * JavaScriptListQueryCursorModel built from listUri and searchTerm. onCreate turns the string
 * arguments into listUri and restores the search state from a SearchParcel. onActivityCreated
 * installs the adapter, a scroll listener that asks the model for the next page, pull to refresh
 * and loader 0. AdapterFetcher.generateAdapter replaces the shared adapter field, and the loader
 * callbacks write into whichever adapter is current. A content observer, registered from onStart
 * to onStop, tells loader 0 its content changed.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.list.multilevel.JavaScriptListQueryCursorModel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.SearchParcel;
import com.pelnenix.bearing.client.global.controller.SwipeRefreshListFragment;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.widget.GuideActivity;

import org.json.JSONObject;

/**
 * The nx://multilevelList screen: one level of a list of the event (its arguments are the URL's
 * parameters), loaded a page at a time as it is scrolled. A row opens its nx:// URL, the next level
 * or an item's detail; sessions can be bookmarked from their row. The search view filters the
 * level by the text submitted, and collapsing it shows the whole level again.
 */
public class MultilevelListFragment extends SwipeRefreshListFragment implements LoaderManager.LoaderCallbacks<CursorModel<?>> {
    final AdapterFetcher adapterFetcher = new AdapterFetcher();
    private SearchParcel searchParcel;
    private Uri listUri;
    private String searchTerm;
    /**
     * The current adapter, replaced on each generateAdapter call; onLoadFinished, onLoaderReset
     * and the scroll listener all read this field, so they act on the newest adapter.
     */
    private JSONListWithPendingViewAdapter adapter;
    /**
     * A main-thread handler that both delays the search view setup and serves as the content
     * observer's dispatch thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver contentObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Uri.Builder builder = Uri.parse("nx://multilevelList/").buildUpon();
        for (String name : getArguments().keySet()) {
            if (getArguments().get(name) instanceof String) {
                builder.appendQueryParameter(name, getArguments().getString(name));
            }
        }
        listUri = builder.build();
        // On first creation a fresh SearchParcel is used; after recreation the saved one brings
        // back whether search was open and the typed text.
        searchParcel = savedInstanceState != null ? (SearchParcel) savedInstanceState.getParcelable("searchParcel") : new SearchParcel();
        // A saved text filters the first load only if the search view was expanded, so text left
        // behind with search closed is ignored.
        searchTerm = searchParcel.isSearchExpanded() ? searchParcel.getOngoingSearch() : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(listUri.getQueryParameter("listName"));
        setListAdapter(adapterFetcher.generateAdapter(getActivity()));
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The model is null until the first load finishes, and the instanceof check covers
                // that case. A page is requested once the last visible row reaches the end, e.g.
                // first 40 + visible 10 >= total 50.
                Object model = adapter.getModel();
                if (model instanceof JavaScriptListQueryCursorModel && ((JavaScriptListQueryCursorModel) model).hasMore()
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    ((JavaScriptListQueryCursorModel) model).broadcastPageLoad();
                }
            }
        });
        setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Restarting builds a new model from the current listUri and searchTerm;
                // onLoadFinished then clears the refreshing indicator.
                getLoaderManager().restartLoader(0, null, MultilevelListFragment.this);
            }
        });
        // initLoader reuses an existing loader 0 across configuration changes instead of starting
        // a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The observer is created once and reused, so the same instance is registered here and
        // unregistered in onStop.
        if (contentObserver == null) {
            contentObserver = newContentObserver();
        }
        // A model with a null search term is built only for its content URI; true also reports
        // changes to URIs below it.
        getActivity().getContentResolver().registerContentObserver(new JavaScriptListQueryCursorModel(listUri, null).getContentUri(), true, contentObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The parcel is saved so that onCreate can restore the expanded state and text after
        // recreation.
        outState.putParcelable("searchParcel", searchParcel);
    }

    public SearchParcel getSearchParcel() {
        return searchParcel;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final MenuItem searchItem = menu.add(R.string.directory_search);
        searchItem.setIcon(android.R.drawable.ic_menu_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        MenuItemCompat.setActionView(searchItem, new SearchView(getActivity()));
        // The search view wiring is deferred to a later pass of the main looper instead of running
        // inside menu creation, and it reads the SearchParcel at that later time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                final String queryText = getSearchParcel().getOngoingSearch();
                final boolean isExpanded = getSearchParcel().isSearchExpanded();
                // Puts the typed text back without submitting it. If search was not expanded but
                // the host reports its search view as expanded, the item is collapsed so the two
                // agree.
                Runnable restoreQuery = new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(queryText, false);

                        if (!isExpanded) {
                            FragmentActivity activity = getActivity();

                            if (activity != null && (activity instanceof AViewController) && ((AViewController) activity).isSearchViewExpanded())
                                MenuItemCompat.collapseActionView(searchItem);
                        }
                    }
                };
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // On submit, search is marked expanded, a fresh adapter is installed and
                        // the loader restarts with the query; the new adapter has no rows until
                        // onLoadFinished gives it the filtered model.
                        adapterFetcher.startSearch(getActivity());
                        ListAdapter listAdapter = adapterFetcher.generateAdapter(getActivity());
                        setListAdapter(listAdapter);
                        adapterFetcher.onSearch(query, getActivity());
                        searchView.clearFocus();
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Each keystroke is only recorded for restoring state later; filtering
                        // waits for submit.
                        getSearchParcel().setOngoingSearch(newText);
                        return true;
                    }
                });
                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        onCollapseSearchView();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        onExpandSearchView(item);
                        return true;
                    }
                });
                // Expanding happens before restoreQuery is posted, so setQuery runs on a view that
                // is already expanded.
                if (isExpanded) {
                    MenuItemCompat.expandActionView(searchItem);
                }
                searchView.post(restoreQuery);
            }
        });
    }

    void onExpandSearchView(MenuItem item) {
        searchParcel.setSearchExpanded(true);
    }

    /**
     * Closing the search shows the whole level again.
     */
    void onCollapseSearchView() {
        searchParcel.setSearchExpanded(false);
        searchParcel.setOngoingSearch(null);
        // A reload happens only if a term had been applied; onSearch(null) clears searchTerm so
        // the loader queries the whole level.
        if (searchTerm != null) {
            setListAdapter(adapterFetcher.generateAdapter(getActivity()));
            adapterFetcher.onSearch(null, getActivity());
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        Object item = list.getAdapter().getItem(position);
        // Rows are JSONObjects, and the row's nxurl is handed to the GuideActivity; optString
        // gives an empty string when the key is absent.
        if (item instanceof JSONObject && getActivity() instanceof GuideActivity) {
            ((GuideActivity) getActivity()).navigateToLaunchItem(((JSONObject) item).optString("nxurl"), null);
        }
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
        // Called by both initLoader and restartLoader, and it reads searchTerm at that moment.
        return new PagedListLoader(getActivity(), new JavaScriptListQueryCursorModel(listUri, searchTerm));
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> model) {
        // This also stops the swipe refresh spinner that onRefresh started.
        adapter.setModel(model);
        setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        // The adapter gives up the old model so it stops reading it once the loader resets.
        adapter.setModel(null);
    }

    /**
     * Makes the list's adapter, and runs searches through the loader.
     */
    class AdapterFetcher {

        void startSearch(FragmentActivity activity) {
            // It only marks search as expanded, which onSaveInstanceState then keeps.
            searchParcel.setSearchExpanded(true);
        }

        ListAdapter generateAdapter(FragmentActivity activity) {
            // Each call builds a new adapter that binds title and subtitle, adds a bookmark
            // control for activities rows and stores it in the fragment's adapter field.
            adapter = new JSONListWithPendingViewAdapter(activity, null, R.layout.list_item_multilevel,
                    new String[]{"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle}, null);
            adapter.setBookmarkHelper(new BookmarkHelper(activity, "activities", R.id.list_item_bookmark));
            return adapter;
        }

        void onSearch(String query, FragmentActivity activity) {
            // The term is set before the restart because onCreateLoader reads the field when it
            // builds the new model.
            searchTerm = query;
            getLoaderManager().restartLoader(0, null, MultilevelListFragment.this);
        }
    }

    /**
     * Reloads the list when the event's lists change.
     */
    private ContentObserver newContentObserver() {
        return new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Loader 0 may not exist yet when a change arrives; onContentChanged reloads a
                // started loader, or marks a stopped one for reload.
                Loader<CursorModel<?>> loader = getLoaderManager().getLoader(0);
                if (loader != null) {
                    loader.onContentChanged();
                }
            }
        };
    }
}
