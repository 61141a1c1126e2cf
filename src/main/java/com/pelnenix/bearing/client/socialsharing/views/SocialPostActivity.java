/*
 * Screen for writing a post with optional photo and sharing it. onCreate builds the view model
 * from the intent extras and the hashtag setting, then inflates the data-bound layout and connects
 * the text box to the view model. The photo fragment reports its state through onStateChanged,
 * which feeds the view model's photo check. onShareButtonClicked builds the shared item, starts
 * the share and closes the screen.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.socialsharing.callbacks.SocialPostCallback;
import com.pelnenix.bearing.client.socialsharing.handlers.SocialSharingHandler;
import com.pelnenix.bearing.client.util.SimpleTextWatcher;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.databinding.SocialPostActivityBinding;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.analytics.TrackedParameterType;

public class SocialPostActivity extends BaseToolbarActivity implements SocialPostPhotoFragment.StateListener, ManagedPermissionActivity {

    private PermissionManager permissionsManager;
    private SocialPostActivityViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the view model must exist before binding.setViewModel and before the text
        // listener uses it. initEditText must follow initDataBinding, because findViewById needs
        // the content view set there.
        super.onCreate(savedInstanceState);
        initViewModel();
        initDataBinding();
        initToolbar();
        initEditText();
    }

    @Override
    protected int specifyContentViewId() {
        // The content view is set in initDataBinding through DataBindingUtil.setContentView.
        return -1;
    }

    private void initToolbar() {
        initActionBar();
        setTitle(R.string.universal_post);
        showCancelButton();
    }

    private void initEditText() {
        EditText editText = (EditText) findViewById(R.id.social_post_edit_box);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(String text) {
                // Each edit replaces the whole text in the view model, which recomputes the
                // remaining character count and the submit state.
                viewModel.setText(text);
            }
        });
    }

    private void initDataBinding() {
        SocialPostActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.social_post_activity);
        // Exposes this activity to the layout's bindings as the handlers object.
        binding.setHandlers(this);
        binding.setViewModel(viewModel);
    }

    @Override
    public PermissionManager getPermissionManager() {
        // Created lazily on first use, and the same manager is then reused for requests and their
        // results.
        if (permissionsManager == null) {
            permissionsManager = new PermissionManager(this);
        }

        return permissionsManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getPermissionManager().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStateChanged(SocialPostPhotoFragmentViewModel viewModel) {
        // The fragment's view model decides whether a photo is attached, so the activity's view
        // model re-evaluates the submit button.
        this.viewModel.setFragmentViewModel(viewModel);
    }

    public void onShareButtonClicked() {
        // The tracking tag comes from the intent extra keyed by the ACTION_CONTEXT name, and is
        // null if the caller did not set it.
        String mTrackingTag = getIntent().getStringExtra(TrackedParameterType.ACTION_CONTEXT.toString());
        share(mTrackingTag);
        // Finishes right after starting the share, so the screen does not wait for its outcome.
        finish();
    }

    private void share(String mTrackingTag) {
        // The photo fragment may not have reported its state yet, and then there is no photo.
        boolean hasPhoto = viewModel.getFragmentViewModel() != null && viewModel.getFragmentViewModel().hasPhoto();
        SocialPostCallback callback = new SocialPostCallback(hasPhoto);
        new SocialSharingHandler().share(viewModel.getSharedItem(), callback, mTrackingTag);
    }

    private void initViewModel() {
        String hashtags = EventSetting.settingValueForName("hashtags");
        viewModel = new SocialPostActivityViewModel(getResources().getInteger(R.integer.social_sharing_comment_char_limit));
        // The text starts as the hashtags setting, so the remaining count starts below the limit.
        // For example, a limit of 140 and "#conf" leaves 135.
        viewModel.setText(hashtags);
        viewModel.setEntityTableName(getIntent().getStringExtra("entity_table_name"));
        viewModel.setEntityOid(getIntent().getStringExtra("entity_oid"));
    }

}
