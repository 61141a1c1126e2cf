/*
 * Shows a Page record as a vertical list built from stacked binders: a main section, then optional
 * photos, documents and tag blocks. buildOtherObjects creates the binders and the adapter. It
 * builds each cached data field only while that field is still null.
 * onFinishFetchingAllRelatedObjects attaches whatever the adapter field holds to the RecyclerView
 * and hides the progress bar, so the adapter must be built first. The cached fields and the scroll
 * position are written in onSaveInstanceState and read back in onCreate. A recreated fragment
 * therefore reuses them rather than rebuilding them from the model.
 */
package com.pelnenix.bearing.client.eventguide.detail.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.adapter.DocsDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PageMainSectionDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.PhotoDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.SectionHeaderDataBinder;
import com.pelnenix.bearing.client.eventguide.detail.adapter.TagDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewListBindAdapter;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.DetailPhotosModel;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.PageDetailMainSection;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.util.LocalizationResIdHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PageDetailFragment extends DetailFragment<Page> {

    /**
     * Holds the layout manager state captured in onPause. It is reapplied after the adapter is
     * attached and carried across recreation under recycler_layout_position.
     */
    private Parcelable listState;

    /**
     * Built in buildOtherObjects and attached to recyclerView only in
     * onFinishFetchingAllRelatedObjects. It stays null until then, and also when there is no data
     * model.
     */
    private RecyclerViewListBindAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * In these four cached section fields, null means not yet built, so buildOtherObjects computes
     * them. Values restored in onCreate are used as they are.
     */
    private PageDetailMainSection relatedMainData;
    private DetailPhotosModel relatedPhotos;

    private List<Asset> relatedDocs;
    private List<Tag> relatedTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // These keys must match onSaveInstanceState exactly. A missing key yields null, which
            // sends that field back to being rebuilt.
            listState = savedInstanceState.getParcelable("recycler_layout_position");

            relatedMainData = savedInstanceState.getParcelable("page_main_data");
            relatedPhotos = savedInstanceState.getParcelable("related_photos");

            // Lists are saved as Parcelable arrays and turned back into typed lists here. A null
            // array leaves the field null, so it is rebuilt later.
            Parcelable[] docsArray = savedInstanceState.getParcelableArray("page_docs");
            if (docsArray != null) {
                relatedDocs = SyncObject.restoreObjectFromParcelableArray(docsArray, Asset.class);
            }

            Parcelable[] tagsArray = savedInstanceState.getParcelableArray("page_tags");
            if (tagsArray != null) {
                relatedTags = SyncObject.restoreObjectFromParcelableArray(tagsArray, Tag.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_detail_main_list, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("recycler_layout_position", listState);

        outState.putParcelable("page_main_data", relatedMainData);

        outState.putParcelable("related_photos", relatedPhotos);

        // A null list is stored as a null array, which onCreate treats as absent.
        outState.putParcelableArray("page_docs",
                (relatedDocs != null ? relatedDocs.toArray(new Asset[relatedDocs.size()]) : null));

        outState.putParcelableArray("page_tags",
                (relatedTags != null ? relatedTags.toArray(new Tag[relatedTags.size()]) : null));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remember the list position so onSaveInstanceState can store it.
        if (recyclerView != null) {
            // If recyclerView was never set, listState keeps its earlier value, so a previously
            // restored position is saved again.
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
        }
    }

    @Override
    protected String getTableName() {
        return "pages";
    }

    @Override
    Class<Page> getDataModelClass() {
        return Page.class;
    }

    @Override
    protected String setupTitleBarText() {
        // Without an activity there is no title to set, and null is returned.
        if (getActivity() == null) return null;

        // With no model the title is set to an empty string instead of keeping the previous one.
        String name = getDataModel() != null ? getDataModel().getName() : "";
        getActivity().setTitle(name);

        return name;
    }

    @Override
    protected void buildOtherObjects(Bundle savedInstanceState) {
        // With no data model, no binders and no adapter are built.
        if (getDataModel() == null) return;

        List<RecyclerViewDataBinder> binders = new ArrayList<>();
        RecyclerViewListBindAdapter localAdapter = new RecyclerViewListBindAdapter();
        // Page.class gives "Page", which is lowercased to "page". Locale.US keeps that result the
        // same on every device locale. Only the tag binder receives this helper.
        LocalizationResIdHelper localizationResIdHelper = new LocalizationResIdHelper(Page.class.getSimpleName().toLowerCase(Locale.US));

        if (relatedMainData == null) {
            relatedMainData = buildMainSection();
        }

        // When present, the main section is the first binder, so it heads the list.
        if (relatedMainData != null) {
            PageMainSectionDataBinder mainSection = new PageMainSectionDataBinder(localAdapter, relatedMainData);
            binders.add(mainSection);
        }

        // A fresh DetailPhotosModel is given only planner-created photos. The count check below
        // decides whether the section appears.
        if (relatedPhotos == null) {
            relatedPhotos = new DetailPhotosModel();
            List<Asset> plannerCreatedAssets = buildPlannerCreatedPhotos();
            relatedPhotos.setPlannerCreatedPhotos(plannerCreatedAssets);
        }

        // Both photos and an oid are needed because PhotoDataBinder receives the table name and
        // the oid. For example, three photos with an empty oid show no photos section.
        if (relatedPhotos.plannerPhotosCount() > 0 && !TextUtils.isEmpty(getOid())) {
            String sectionHeaderTitle = getString(R.string.page_detail_photos_title);
            SectionHeaderDataBinder photosHeader = new SectionHeaderDataBinder(localAdapter, sectionHeaderTitle);
            binders.add(photosHeader);

            PhotoDataBinder photos = new PhotoDataBinder(localAdapter, relatedPhotos, getTableName(), getOid(), getActivity());
            binders.add(photos);
        }

        // The early return above guarantees a model here, which buildDocuments depends on because
        // it reads getDataModel() without a null check.
        if (relatedDocs == null) {
            relatedDocs = buildDocuments();
        }

        // Each optional block adds a header binder before its content binder, so a header appears
        // only when content follows it.
        if (!relatedDocs.isEmpty()) {
            String sectionHeaderTitle = getString(R.string.page_detail_documents_title);
            SectionHeaderDataBinder documentsHeader = new SectionHeaderDataBinder(localAdapter, sectionHeaderTitle);
            binders.add(documentsHeader);

            DocsDataBinder docs = new DocsDataBinder(localAdapter, relatedDocs);
            binders.add(docs);
        }

        if (relatedTags == null) {
            relatedTags = buildTags();
        }

        if (!relatedTags.isEmpty()) {
            // The URL template is passed with its %s placeholder after tag_oid still unfilled.
            TagDataBinder tags = new TagDataBinder(localAdapter,
                    relatedTags,
                    "nx://multilevelList/?listName=PagesByTag&listLevel=1&tag_oid=%s&queryPageSize=20",
                    getTableName(),
                    localizationResIdHelper);
            binders.add(tags);
        }

        // Binders are added in list order: main, photos, documents, tags. The adapter field is
        // assigned only once the whole list is ready.
        localAdapter.addAllBinder(binders);
        adapter = localAdapter;
    }

    /**
     * Build and return the {@link PageDetailMainSection} for the current {@link Page}
     *
     * @return The build object to display.
     */
    private PageDetailMainSection buildMainSection() {
        if (getDataModel() == null) return null;

        String imageUrl = null;
        Asset mainAsset = getDataModel().imageMainAsset();
        if (mainAsset != null) {
            imageUrl = mainAsset.getAssetUrl();
        }

        return new PageDetailMainSection.Builder()
                .name(getDataModel().getName())
                .imageUrl(imageUrl)
                .description(getDataModel().getDescription())
                .build();
    }

    /**
     * Returns the planner created detail image assets of the current {@link Page}.
     *
     * @return the image assets, or an empty list if there is no data model
     */
    private List<Asset> buildPlannerCreatedPhotos() {
        // Returns an immutable empty list, which setPlannerCreatedPhotos receives when there is no
        // model.
        if (getDataModel() == null) return Collections.emptyList();

        return getDataModel().imageDetailAssets();
    }

    /**
     * Collects the assets of this Page whose type is a document.
     *
     * @return A list of document assets for this Page
     */
    private List<Asset> buildDocuments() {
        List<Asset> docs = new ArrayList<>();
        for (Asset asset : getDataModel().documentAssets()) {
            // Only assets whose type is exactly DOCUMENT are kept. Putting the constant first also
            // avoids an exception when the type is null.
            if ("DOCUMENT".equals(asset.getAssetType())) {
                docs.add(asset);
            }
        }

        return docs;
    }

    /**
     * Queries the tags related to this Page, sorted by name.
     *
     * @return the related {@link List<Tag>}
     */
    private List<Tag> buildTags() {
        // The third argument is a SQL ordering clause that sorts by name ascending, ignoring case,
        // so "apple" comes before "Banana".
        return Tag.getRelatedTagsForEntity(getTableName(),
                getOid(),
                "name COLLATE NOCASE ASC");
    }

    @Override
    protected void onFinishFetchingAllRelatedObjects() {
        View v = getView();
        // getView() is null when no view exists, and then nothing is set up.
        if (v == null) {
            return;
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.view_detail_main_recyclerview);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // With change animations turned off, a row whose binder reports a change is redrawn in
        // place instead of cross-fading.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Restored after setAdapter and setLayoutManager, so the saved position applies to the
        // rows just attached.
        if (listState != null) {
            // Restore the saved list position
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.view_detail_main_progressbar);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected String getDetailContentTitle() {
        // Uses the same name as the title bar, or null when there is no model.
        return getDataModel() != null ? getDataModel().getName() : null;
    }
}
