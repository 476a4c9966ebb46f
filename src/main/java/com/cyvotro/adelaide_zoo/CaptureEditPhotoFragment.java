/*
 * Shows a captured photo with its timestamp, title and description, and lets the user save edited
 * text or delete the capture. onActivityCreated reads the capture from the host's holder and fills
 * the views, loading the image with Glide. onClick then either saves through saveExtraFields or
 * deletes through deleteFiles. Both actions close the tool fragment, refresh the list when the
 * host is a CollectionActivity, and clear the holder, so the next edit screen needs a fresh holder
 * value.
 */
package com.cyvotro.adelaide_zoo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

/**
 * Edit screen for a captured photo. It edits the object the host NavDrawerBaseActivity keeps in
 * capturePhotoObjectHolder, so it must be shown inside that activity type.
 */
public class CaptureEditPhotoFragment extends Fragment implements View.OnClickListener {

    ApplicationGlobals appglobals;

    protected TextView textCaptureSave;
    protected TextView textCaptureDelete;

    /**
     * Null until onActivityCreated copies the holder, and null again after delete.
     */
    private CapturePhotoObject capturePhotoObject = null;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        new LanguageHandler().setAppLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appglobals = (ApplicationGlobals) getActivity().getApplication();
        (new LanguageHandler()).setAppLanguage(getActivity());
        final View rootView = inflater.inflate(R.layout.capture_photo_edit_layout, container, false);

        // Lets the description wrap onto up to five lines instead of scrolling sideways.
        final EditText editText = (EditText) rootView.findViewById(R.id.textCaptureEditDescription);
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(5);

        textCaptureSave = (TextView)rootView.findViewById(R.id.textCaptureSave);
        textCaptureSave.setOnClickListener(this);

        textCaptureDelete = (TextView)rootView.findViewById(R.id.textCaptureDelete);
        textCaptureDelete.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The holder must be set before this fragment is shown. A null holder fails at the first
        // use below.
        capturePhotoObject = ((NavDrawerBaseActivity)getActivity()).capturePhotoObjectHolder;

        // Views are found through the activity because the fragment's view is already attached at
        // this point. Glide loads the file at the photo path in the background and then sets it on
        // the preview.
        ImageView imageViewPhoto = (ImageView) getActivity().findViewById(R.id.imagePhotoPreview);
        Glide.with(getActivity())
                .load(capturePhotoObject.getPhotoPath())
                .into(imageViewPhoto);

        TextView textViewEditTimestamp = (TextView) getActivity().findViewById(R.id.textPhotoIconTimestamp);
        textViewEditTimestamp.setText(capturePhotoObject.getTimestamp());

        TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
        textViewEditTitle.setText(capturePhotoObject.getTitle());

        TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);
        textViewEditDescription.setText(capturePhotoObject.getDescription());

        appglobals = (ApplicationGlobals) getActivity().getApplication();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            // Delete removes the capture's files, closes the screen and refreshes the list when
            // the host shows one. The holder is cleared last.
            case R.id.textCaptureDelete:
            {
                // The files go first. The local reference is then dropped, but the host's holder
                // still points at the object until the end of this case.
                capturePhotoObject.deleteFiles(getActivity());
                capturePhotoObject = null;
                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();

                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).capturePhotoObjectHolder = null;
            }
            break;
            case R.id.textCaptureSave:
            {
                // Title and description are read back from the on-screen fields, so unsaved typing
                // is what gets stored.
                TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
                TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);

                capturePhotoObject.setTitle(textViewEditTitle.getText().toString());
                capturePhotoObject.setDescription(textViewEditDescription.getText().toString());

                capturePhotoObject.saveExtraFields(getActivity());

                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();
                // The success message uses the activity as its context, which is still available
                // after the tool fragment is closed.
                Toast.makeText(getActivity(), getString(R.string.save_succcess), Toast.LENGTH_LONG).show();

                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).capturePhotoObjectHolder = null;
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
