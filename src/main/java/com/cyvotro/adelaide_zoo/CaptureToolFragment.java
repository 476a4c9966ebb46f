/*
 * Shows a menu with four capture buttons (photo, video, audio and text). Each capture is tied to a
 * challenge filename taken from the fragment arguments. Photo and video first check for camera
 * permission and then start an outside camera app for a result. The matching capture object is
 * created and stored in the host NavDrawerBaseActivity's holder before that app starts.
 * onActivityResult either hands the capture on to the host's edit step or deletes its files and
 * closes the tool. Audio and text close the menu, create their file, store the object in the
 * holder and ask the host to open the editor. A challengeTypeId argument from 1 to 4 clicks the
 * matching button automatically.
 */
package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_zoo.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureTextObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureVideoObject;
import com.cyvotro.adelaide_zoo.language.LanguageHandler;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CaptureToolFragment extends Fragment implements View.OnClickListener {

    ApplicationGlobals appglobals;

    protected ImageButton buttonCapturePhoto;
    protected ImageButton buttonCaptureVideo;
    protected ImageButton buttonCaptureAudio;
    protected ImageButton buttonCaptureText;

    /**
     * Permission request codes come back in onRequestPermissionsResult. checkCameraPermissions
     * asks with the code of the button's capture, so a grant continues with that capture.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1;
    private static final int PERMISSION_REQUEST_VIDEO = 2;
    private static final int PERMISSION_REQUEST_AUDIO = 3;

    /**
     * These are request codes for startActivityForResult. onActivityResult uses them to tell a
     * photo result from a video result.
     */
    private static final int CURRENT_CAPTURE_PHOTO = 1111;
    private static final int CURRENT_CAPTURE_VIDEO = 2222;

    private static final int FILE_EXTRA_TYPE_PHOTO = 11;
    private static final int FILE_EXTRA_TYPE_VIDEO = 22;
    private static final int FILE_EXTRA_TYPE_AUDIO = 33;
    private static final int FILE_EXTRA_TYPE_TEXT = 44;

    /**
     * These flags are read right after the check methods return. When the explanation dialog is
     * shown instead, a flag stays false and the capture waits for onRequestPermissionsResult. Only
     * a denied result sets a flag back to false.
     */
    private boolean cameraAccessible = false;
    private boolean audioAccessible = false;

    /**
     * The defaults apply when no arguments arrive: type 0 opens nothing automatically, and an
     * empty filename is passed to every create*File call.
     */
    private int challengeTypeId = 0;
    private String filename = "";

    private CapturePhotoObject capturePhotoObject = null;
    private CaptureVideoObject captureVideoObject = null;
    private CaptureTextObject captureTextObject = null;
    private CaptureAudioObject captureAudioObject = null;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);

        new LanguageHandler().setAppLanguage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get any arguments from the calling activity
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            // Get the challenge type ID
            challengeTypeId = bundle.getInt("challengeTypeId", 0);

            // Get the challenge filename for associating files with this challenge
            filename = bundle.getString("filename", "");
        }

        appglobals = (ApplicationGlobals) getActivity().getApplication();

        View rootView = inflater.inflate(R.layout.capture_tool_menu_layout, container, false);

        buttonCapturePhoto = (ImageButton) rootView.findViewById(R.id.buttonCapturePhoto);
        buttonCapturePhoto.setOnClickListener(this);

        buttonCaptureVideo = (ImageButton) rootView.findViewById(R.id.buttonCaptureVideo);
        buttonCaptureVideo.setOnClickListener(this);

        buttonCaptureAudio = (ImageButton) rootView.findViewById(R.id.buttonCaptureAudio);
        buttonCaptureAudio.setOnClickListener(this);

        buttonCaptureText = (ImageButton) rootView.findViewById(R.id.buttonCaptureText);
        buttonCaptureText.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Open the capture tool matching the challenge type, if any
        switch (challengeTypeId)
        {
            case 0:
                break;
            case 1:
            {
                // Photo and video are clicked right away. They start an outside activity instead
                // of replacing this fragment.
                buttonCapturePhoto.callOnClick();
            }
                break;
            case 2:
            {
                buttonCaptureVideo.callOnClick();
            }
                break;
            case 3:
            {
                // Posted: the audio and text tools replace this fragment, which cannot happen
                // while the transaction showing it is still running.
                buttonCaptureAudio.post(() -> buttonCaptureAudio.callOnClick());
            }
                break;
            case 4:
            {
                buttonCaptureText.post(() -> buttonCaptureText.callOnClick());
            }
                break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.buttonCapturePhoto:
            {
                // If the Android version is lower than Marshmallow
                // or the camera is already accessible
                // take the picture
                checkCameraPermissions(PERMISSION_REQUEST_CAMERA);

                if (cameraAccessible) {
                    dispatchTakePictureIntent();
                }
            }
            break;
            case R.id.buttonCaptureVideo:
            {
                // If the Android version is lower than Marshmallow
                // or the camera is already accessible
                // take the video
                checkCameraPermissions(PERMISSION_REQUEST_VIDEO);

                // This works the same way as the photo case. When the dialog path runs,
                // dispatchTakeVideoIntent is called later from onRequestPermissionsResult.
                if (cameraAccessible) {
                    dispatchTakeVideoIntent();
                }
            }
            break;
            case R.id.buttonCaptureAudio:
            {
                // If the Android version is lower than Marshmallow
                // or the microphone is already accessible
                // record the audio
                checkAudioPermissions();

                // When permission is not yet granted, openAudioCaptureFragment is reached through
                // onRequestPermissionsResult instead of here.
                if (audioAccessible) {
                    openAudioCaptureFragment();
                }
            }
            break;
            case R.id.buttonCaptureText:
            {
                ((NavDrawerBaseActivity)getActivity()).closeToolFragment();

                captureTextObject = new CaptureTextObject();

                // Create text file
                File textFile = null;
                try {
                    // Where to create the TXT
                    textFile = captureTextObject.createTextFile(getActivity(), filename);
                } catch (IOException ex) {
                    // Error occurred while creating the text File
                    Toast.makeText(getActivity(), getString(R.string.error_text_file), Toast.LENGTH_SHORT).show();
                }

                if (textFile != null) {

                    ((NavDrawerBaseActivity)getActivity()).captureTextObjectHolder = captureTextObject;
                    ((NavDrawerBaseActivity)getActivity()).editTextItem(filename);
                }
            }
            break;
        }
    }

    /*
     * Camera/Video intent setup functions
     */


    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            capturePhotoObject = new CapturePhotoObject();

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // Where to create the photo
                photoFile = capturePhotoObject.createImageFile(getActivity(), filename);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getActivity(), getString(R.string.error_photo_file), Toast.LENGTH_SHORT).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {

                ((NavDrawerBaseActivity)getActivity()).capturePhotoObjectHolder = capturePhotoObject;

                // FileProvider turns the file into a content URI under this authority, which the
                // camera app can write to. The authority has to match a provider declared for the
                // app, or getUriForFile throws IllegalArgumentException.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.cyvotro.adelaide_zoo.provider",
                        photoFile);
                // With EXTRA_OUTPUT set, the camera app writes the full image into the capture
                // file. That is why the photo branch of onActivityResult never reads the returned
                // Intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                startActivityForResult(takePictureIntent, CURRENT_CAPTURE_PHOTO);
            }
        }
    }

    private void dispatchTakeVideoIntent() {

        // Unlike the photo intent, no EXTRA_OUTPUT is set. The recorder picks where to save, and
        // onActivityResult copies the returned URI's content into the video file.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {

            captureVideoObject = new CaptureVideoObject();

            // Create the File where the video should go
            File videoFile = null;
            try {
                  // Where to create the video
                videoFile = captureVideoObject.createVideoFile(getActivity(),filename);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getActivity(), getString(R.string.error_video_file), Toast.LENGTH_SHORT).show();
            }

            // Continue only if the File was successfully created
            if (videoFile != null) {

                ((NavDrawerBaseActivity)getActivity()).captureVideoObjectHolder = captureVideoObject;
                startActivityForResult(takeVideoIntent, CURRENT_CAPTURE_VIDEO);
            }
        }
    }

    private void openAudioCaptureFragment() {

        ((NavDrawerBaseActivity)getActivity()).closeToolFragment();

        // As with text, the menu closes first. The host's editAudioItem opens the recorder only
        // once the file exists.
        captureAudioObject = new CaptureAudioObject();

        // Create the File where the audio should go
        File audioFile = null;
        try {
            // Where to create the audio
            audioFile = captureAudioObject.createAudioFile(getActivity(), filename);
        } catch (IOException ex) {
            // Error occurred while creating the File
            Toast.makeText(getActivity(), getString(R.string.error_audio_file), Toast.LENGTH_SHORT).show();
        }

        if (audioFile != null) {

            ((NavDrawerBaseActivity)getActivity()).captureAudioObjectHolder = captureAudioObject;

            ((NavDrawerBaseActivity)getActivity()).editAudioItem(filename);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // The app language is applied again on return from the camera app, before the host's edit
        // or close methods run.
        LanguageHandler languageHandler = new LanguageHandler();
        languageHandler.setAppLanguage(getActivity());

        // For a photo, RESULT_OK compresses the image and opens the editor. Any other result, such
        // as a cancel, falls to the else branch.
        if (requestCode == CURRENT_CAPTURE_PHOTO && resultCode == Activity.RESULT_OK) {

            capturePhotoObject.compressCapturedImage(getActivity());

            ((NavDrawerBaseActivity)getActivity()).editCapturedPhoto(filename);
        }
        else {
            // The else branch is also reached for every video request, so this inner check limits
            // the delete and close to photo requests.
            if (requestCode == CURRENT_CAPTURE_PHOTO) {
                // Delete the capture file
                capturePhotoObject.deleteFiles(getActivity());
                capturePhotoObject = null;
                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();
            }
        }

        if (requestCode == CURRENT_CAPTURE_VIDEO && resultCode == Activity.RESULT_OK) {

            // When no Intent comes back, nothing is copied and the editor opens on the capture
            // file as it already is.
            if (data != null) {

                String src;

                // A file: URI gives the path directly. Any other URI is resolved through the
                // MediaStore DATA column, or read through the content resolver when that gives no
                // path.
                if (data.getData().toString().contains("file:/")) {
                    src = data.getData().getPath();
                } else {
                    src = getFilePathFromContentUri(Uri.parse(data.getData().toString()), getActivity().getContentResolver());
                }

                // Copy the recorded video into the capture file
                FileChannel outChannel = null;
                FileChannel inChannel = null;
                try {

                    // FileOutputStream creates or truncates the capture file. The input comes from
                    // the resolved path, or, when src is null, from a read-only file descriptor
                    // opened on the returned URI.
                    outChannel = new FileOutputStream(captureVideoObject.getVideoPath()).getChannel();
                    inChannel = src != null ? new FileInputStream(src).getChannel() : new ParcelFileDescriptor.AutoCloseInputStream(
                            getActivity().getContentResolver().openFileDescriptor(data.getData(), "r")).getChannel();
                    // The copy starts at position 0 and asks for the full size of the input, for
                    // example 0 to 1048576 for a 1 MiB recording.
                    inChannel.transferTo(0, inChannel.size(), outChannel);
                    inChannel.close();

                    ((NavDrawerBaseActivity)getActivity()).editCapturedVideo(filename);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inChannel != null) {
                            inChannel.close();
                        }
                        if (outChannel != null) {
                            outChannel.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                ((NavDrawerBaseActivity)getActivity()).editCapturedVideo(filename);
            }
        }
        else {
            // A video request with any result other than RESULT_OK deletes the prepared files and
            // closes the tool.
            if (requestCode == CURRENT_CAPTURE_VIDEO)
            {
                // Delete the capture file
                captureVideoObject.deleteFiles(getActivity());
                captureVideoObject = null;
                ((NavDrawerBaseActivity) getActivity()).closeToolFragment();
            }
        }
    }


    /**
     * Looks up the file path stored in the MediaStore DATA column for the given URI. It returns
     * null when the provider has no such column, and the caller then reads through a file
     * descriptor instead.
     */
    private String getFilePathFromContentUri(Uri uri,ContentResolver contentResolver) {

        String filePath;
        String[] filePathColumn = {MediaStore.Video.Media.DATA};

        Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);

        try {
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.moveToFirst();
            // getColumnIndex returns -1 when the column is missing from the result. That case
            // gives null instead of reading a column.
            filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filePath;
    }


    /*
     * Permission requesting methods
     */


    private void checkCameraPermissions(final int requestCode) {

        // Below API 23 (Marshmallow), permissions are granted at install, so the flag is set
        // directly and the capture goes ahead in onClick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Show a prompt to the user asking for permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.camera_access_title));
                builder.setMessage(getString(R.string.camera_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                // The system prompt is requested only when the dialog is dismissed, whether by OK
                // or by back. So the explanation always comes first, and it is shown again on
                // every tap until permission is granted.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Calling the fragment's own requestPermissions sends the answer to this
                        // fragment's onRequestPermissionsResult, carrying the photo or video code
                        // it was given.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode);
                    }
                });
                builder.show();
            }
            else {
                // Permisssion is granted
                cameraAccessible = true;
            }
        }
        else {
            // Build is running older version than Marshmallow
            // Permissions are granted upon installation
            cameraAccessible = true;
        }
    }


    private void checkAudioPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Show a prompt to the user asking for permission
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.audio_access_title));
                builder.setMessage(getString(R.string.audio_access_body));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Audio always uses PERMISSION_REQUEST_AUDIO, because only one action
                        // waits on the microphone.
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_AUDIO);
                    }
                });
                builder.show();
            }
            else {
                // Permisssion is granted
                audioAccessible = true;
            }
        }
        else {
            // Build is running older version than Marshmallow
            // Permissions are granted upon installation
            audioAccessible = true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
            case PERMISSION_REQUEST_VIDEO:
            {
                // An empty grantResults array, which is what an interrupted request returns, is
                // treated like a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Camera permissions granted
                    cameraAccessible = true;
                    // The code the request carried decides which capture resumes: VIDEO relaunches
                    // the video capture, and CAMERA relaunches the photo capture.
                    if (requestCode == PERMISSION_REQUEST_VIDEO) {
                        dispatchTakeVideoIntent();
                    } else {
                        dispatchTakePictureIntent();
                    }
                }
                else {
                    // Camera permissions denied
                    cameraAccessible = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.camera_access_denied_title));
                    builder.setMessage(getString(R.string.camera_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                break;
            }
            case PERMISSION_REQUEST_AUDIO:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Audio permissions granted
                    audioAccessible = true;
                    // Granting the microphone goes straight on to creating the audio file and
                    // opening the recorder.
                    openAudioCaptureFragment();
                }
                else {
                    // Audio permissions denied
                    audioAccessible = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.audio_access_denied_title));
                    builder.setMessage(getString(R.string.audio_access_denied_body));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
                break;
            }
        }
    }


    @Override
    public void onResume() {
        // The language is set before super.onResume runs, so it is in place every time the
        // fragment comes back to the foreground.
        LanguageHandler languageHandler = new LanguageHandler();
        languageHandler.setAppLanguage(getActivity());

        super.onResume();
    }
}
