/*
 * Edits a video capture that the host NavDrawerBaseActivity keeps in its captureVideoObjectHolder
 * field. onActivityCreated reads that object and loads a thumbnail from its video path with Glide.
 * It also makes the thumbnail start VideoPlayerActivity when tapped, and fills in the timestamp,
 * title and description. Delete calls deleteFiles on the object, while save writes the edited
 * title and description back and calls saveExtraFields. Either action closes the tool fragment,
 * refreshes the list on a CollectionActivity host, and clears the holder. The holder must be
 * filled before onActivityCreated runs.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.os.Build;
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
import com.cyvotro.adelaide_zoo.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

public class CaptureEditVideoFragment extends Fragment implements View.OnClickListener {

    ApplicationGlobals appglobals;

    protected TextView textCaptureSave;
    protected TextView textCaptureDelete;

    private CaptureVideoObject captureVideoObject = null;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        new LanguageHandler().setAppLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appglobals = (ApplicationGlobals) getActivity().getApplication();
        (new LanguageHandler()).setAppLanguage(getActivity());
        final View rootView = inflater.inflate(R.layout.capture_video_edit_layout, container, false);

        // The description box wraps long text instead of scrolling it sideways, and it shows at
        // most five lines.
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

        // This is the object the host stored before opening this fragment. The thumbnail click,
        // the Glide load and the text fields below all read from this one reference.
        captureVideoObject = ((NavDrawerBaseActivity)getActivity()).captureVideoObjectHolder;

        ImageView imageViewVideo = (ImageView) getActivity().findViewById(R.id.imageVideoThumbnail);
        imageViewVideo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                // The player receives only the file path, under the extra key "videoPath".
                videoIntent.putExtra("videoPath", captureVideoObject.getVideoPath());
                getActivity().startActivity(videoIntent);
            }
        });

        // Glide is given the local video file path and shows an image of that video in the
        // ImageView as the thumbnail.
        Glide.with(getActivity())
                .load(captureVideoObject.getVideoPath())
                .into(imageViewVideo);

        // setClipToOutline exists only from API 21 (Lollipop) onward. On older devices this step
        // is skipped and the thumbnail is drawn unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageViewVideo.setClipToOutline(true);
        }

        // The timestamp view id here is textVideoIconTimestamp, which differs from the id the text
        // editor uses.
        TextView textViewEditTimestamp = (TextView) getActivity().findViewById(R.id.textVideoIconTimestamp);
        textViewEditTimestamp.setText(captureVideoObject.getTimestamp());

        TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
        textViewEditTitle.setText(captureVideoObject.getTitle());

        TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);
        textViewEditDescription.setText(captureVideoObject.getDescription());

        appglobals = (ApplicationGlobals) getActivity().getApplication();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.textCaptureDelete:
            {
                captureVideoObject.deleteFiles(getActivity());
                // The host's holder still refers to the object until it is set to null at the end
                // of this case.
                captureVideoObject = null;
                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();

                // The file list is refreshed only when the host is a CollectionActivity.
                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).captureVideoObjectHolder = null;
            }
            break;
            case R.id.textCaptureSave:
            {
                TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
                TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);

                // Whatever is on screen, including empty text, overwrites the title and
                // description before saveExtraFields stores them.
                captureVideoObject.setTitle(textViewEditTitle.getText().toString());
                captureVideoObject.setDescription(textViewEditDescription.getText().toString());

                captureVideoObject.saveExtraFields(getActivity());

                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();
                // The success toast is shown after the tool fragment has been closed, still using
                // the host activity as its context.
                Toast.makeText(getActivity(), getString(R.string.save_succcess), Toast.LENGTH_LONG).show();

                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).captureVideoObjectHolder = null;
            }
            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
