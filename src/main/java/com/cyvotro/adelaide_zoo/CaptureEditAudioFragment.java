/*
 * Records, plays back, saves or deletes one audio capture. onActivityCreated takes the capture
 * from the host activity's holder and fills the timestamp, title and description views, and
 * onClick then routes the record, play, save and delete taps. The recorder and player live in
 * fields, at most one of each, and each action first releases whichever one would clash with it.
 * onPause releases both. Save and delete both close the tool fragment and clear the holder, so the
 * next edit screen needs a fresh holder value.
 */
package com.cyvotro.adelaide_zoo;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

import java.io.IOException;

/**
 * Edit screen for an audio capture: it records into the prepared file and plays it back. It edits
 * the object the host NavDrawerBaseActivity keeps in captureAudioObjectHolder.
 */
public class CaptureEditAudioFragment extends Fragment implements View.OnClickListener {

    ApplicationGlobals appglobals;

    protected TextView textCaptureSave;
    protected TextView textCaptureDelete;

    /**
     * Null until onActivityCreated copies the holder, and null again after delete.
     */
    private CaptureAudioObject captureAudioObject = null;
    /**
     * Non-null only while a recording is running; the record case tests this to choose between
     * start and stop.
     */
    private MediaRecorder recorder = null;
    /**
     * Non-null from a play tap until the next stopPlaying. It is not reset when playback ends on
     * its own, so it is released by the next action or by onPause.
     */
    private MediaPlayer player = null;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        new LanguageHandler().setAppLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appglobals = (ApplicationGlobals) getActivity().getApplication();
        (new LanguageHandler()).setAppLanguage(getActivity());
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.capture_audio_edit_layout, container, false);

        final EditText editText = (EditText) rootView.findViewById(R.id.textCaptureEditDescription);
        // Lets the description wrap onto up to five lines instead of scrolling sideways.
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
        captureAudioObject = ((NavDrawerBaseActivity)getActivity()).captureAudioObjectHolder;

        // Views are found through the activity rather than rootView, which works because the
        // fragment's view is already in the activity's hierarchy by this point.
        getActivity().findViewById(R.id.imageAudioRecord).setOnClickListener(this);
        getActivity().findViewById(R.id.imageAudioPlay).setOnClickListener(this);

        TextView textViewEditTimestamp = (TextView) getActivity().findViewById(R.id.textAudioIconTimestamp);
        textViewEditTimestamp.setText(captureAudioObject.getTimestamp());

        TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
        textViewEditTitle.setText(captureAudioObject.getTitle());

        TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);
        textViewEditDescription.setText(captureAudioObject.getDescription());

        appglobals = (ApplicationGlobals) getActivity().getApplication();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            // The record icon starts recording into the prepared file and stops it on the next tap.
            case R.id.imageAudioRecord:
            {
                // Playback is released first so the player and the recorder are never open on the
                // same file together.
                stopPlaying();
                if (recorder == null) {
                    recorder = new MediaRecorder();
                    // Source, output format, encoder and output file must be set in this order
                    // before prepare. MPEG-4 with AAC matches the .m4a name CaptureAudioObject
                    // gives the file.
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(captureAudioObject.getAudioPath());
                    try {
                        recorder.prepare();
                        recorder.start();
                    } catch (IOException | RuntimeException e) {
                        // A failed prepare or start releases the recorder and nulls it, so the
                        // next tap starts a new recording instead of trying to stop this one.
                        recorder.release();
                        recorder = null;
                        Toast.makeText(getActivity(), getString(R.string.error_audio_file), Toast.LENGTH_LONG).show();
                    }
                } else {
                    stopRecording();
                }
            }
            break;
            case R.id.imageAudioPlay:
            {
                // Recording is stopped first so the file is complete before it is read. A new
                // player is made for each tap, so a second tap restarts playback from the
                // beginning.
                stopRecording();
                stopPlaying();
                player = new MediaPlayer();
                try {
                    player.setDataSource(captureAudioObject.getAudioPath());
                    player.prepare();
                    player.start();
                } catch (IOException | RuntimeException e) {
                    // Releasing the half-built player leaves player null, the same state as when
                    // nothing is playing.
                    stopPlaying();
                    Toast.makeText(getActivity(), getString(R.string.media_error), Toast.LENGTH_LONG).show();
                }
            }
            break;
            // Delete removes the capture's files, closes the screen and refreshes the list when
            // the host shows one. The holder is cleared last.
            case R.id.textCaptureDelete:
            {
                // Both media objects are released before their file is deleted.
                stopRecording();
                stopPlaying();
                captureAudioObject.deleteFiles(getActivity());
                captureAudioObject = null;
                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();

                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).captureAudioObjectHolder = null;
            }
            break;
            case R.id.textCaptureSave:
            {
                // Only recording is stopped here; a clip that is playing keeps going until onPause
                // or another action releases it.
                stopRecording();
                TextView textViewEditTitle = (TextView) getActivity().findViewById(R.id.textCaptureEditTitle);
                TextView textViewEditDescription = (TextView) getActivity().findViewById(R.id.textCaptureEditDescription);

                // The edited text goes into the shared object, and saveExtraFields then writes it
                // to the sidecar file.
                captureAudioObject.setTitle(textViewEditTitle.getText().toString());
                captureAudioObject.setDescription(textViewEditDescription.getText().toString());

                captureAudioObject.saveExtraFields(getActivity());

                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();
                Toast.makeText(getActivity(), getString(R.string.save_succcess), Toast.LENGTH_LONG).show();

                if (getActivity() instanceof CollectionActivity) {
                    ((CollectionActivity)getActivity()).updateFileList();
                }

                ((NavDrawerBaseActivity)getActivity()).captureAudioObjectHolder = null;
            }
            break;
        }
    }

    @Override
    public void onPause() {
        // Both calls do nothing when their field is already null, so pausing with nothing active
        // is harmless.
        stopRecording();
        stopPlaying();
        super.onPause();
    }

    private void stopRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any audio was captured: the file stays empty.
            }
            // The recorder is released and nulled whether or not stop threw, so the field never
            // keeps a stopped recorder.
            recorder.release();
            recorder = null;
        }
    }

    private void stopPlaying() {
        if (player != null) {
            // release alone ends playback, so no stop call is needed first.
            player.release();
            player = null;
        }
    }

}
