/*
 * Holds the post's photo in a view model bound to the layout, which calls the click handlers here.
 * The photo comes from saved state, else the activity's intent, and changes when the camera or
 * picker returns a result or the user removes it; after the view is created and after each change,
 * the host activity is told.
 */
package com.pelnenix.bearing.client.socialsharing.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.databinding.SocialPostPhotoFragmentBinding;
import com.pelnenix.util.CameraHandler;

/**
 * The photo part of the post screen: the photo the screen was opened with ("photo_uri"), one the
 * user takes or chooses, or none. Its activity, as a StateListener, hears each change.
 */
public class SocialPostPhotoFragment extends Fragment {

    public interface StateListener {
        void onStateChanged(SocialPostPhotoFragmentViewModel viewModel);
    }

    private static final int PHOTO_REQUEST_CODE = 100;

    private final SocialPostPhotoFragmentViewModel viewModel = new SocialPostPhotoFragmentViewModel();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent even when it holds null, so a photo the user removed
        // stays removed after the screen is recreated.
        Uri photo = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable("photo_uri")
                : (Uri) getActivity().getIntent().getParcelableExtra("photo_uri");
        viewModel.setPhoto(photo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SocialPostPhotoFragmentBinding binding = SocialPostPhotoFragmentBinding.inflate(inflater, container, false);
        binding.setHandlers(this);
        binding.setViewModel(viewModel);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the activity the starting state, since no change has been reported yet.
        reportState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", viewModel.getUri());
    }

    public void onChoosePhotoClicked() {
        // The intent is started from the fragment so its result comes back to this fragment's
        // onActivityResult; a null intent means nothing to open and is ignored.
        CameraHandler.openCamera(getActivity(), new CameraHandler.CameraIntentListener() {
            @Override
            public void onIntentResolved(Intent intent) {
                if (intent != null) {
                    startActivityForResult(intent, PHOTO_REQUEST_CODE);
                }
            }
        });
    }

    public void onRemovePhotoClicked() {
        viewModel.setPhoto(null);
        reportState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or other result leaves the current photo as it was.
        if (requestCode == PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            viewModel.setPhoto(CameraHandler.getImage(getActivity(), resultCode, data));
            reportState();
        }
    }

    private void reportState() {
        // Also false when the fragment is detached and there is no activity, so nobody is told.
        if (getActivity() instanceof StateListener) {
            ((StateListener) getActivity()).onStateChanged(viewModel);
        }
    }
}
