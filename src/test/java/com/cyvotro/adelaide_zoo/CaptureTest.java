/*
 * Tests the capture tool opened from the menu's tool bar and from a challenge, and the photo,
 * video, audio and text editors it leads to. openMenu logs in, opens MenuActivity, and registers a
 * fake camera activity for the image and video capture intents so that those intents resolve.
 * tool() runs the looper and returns the fragment currently in the tools container, or null if
 * there is none. grantWhenAsked plays the user's part in the notice dialog and the permission
 * request. Camera results go straight to the capture fragment's onActivityResult, with request
 * code 1111 for a photo and 2222 for a video. The item being captured is read from the menu's
 * holder fields.
 */
package com.cyvotro.adelaide_zoo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.cyvotro.adelaide_zoo.item_models.CaptureAudioObject;
import com.cyvotro.adelaide_zoo.item_models.CapturePhotoObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureTextObject;
import com.cyvotro.adelaide_zoo.item_models.CaptureVideoObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The capture tool from the tool bar and from a challenge, and the editors it opens. */
public class CaptureTest extends AppTestBase {

    private MenuActivity menu;

    @Before
    public void openMenu() throws Exception {
        StartTest.launchAndLogIn();
        menu = Robolectric.setupActivity(MenuActivity.class);
        // Without a ResolveInfo for each action, the package manager would report no activity able
        // to handle that capture intent.
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "device.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        }
    }

    private Fragment tool() {
        // Idling first commits any pending fragment transaction, so the fragment returned is the
        // one currently shown.
        shadowOf(Looper.getMainLooper()).idle();
        return menu.getSupportFragmentManager().findFragmentById(R.id.tools_fragment_container);
    }

    /** The user reads the notice, then grants what the tool asks for; the answer goes back through the menu. */
    private void grantWhenAsked(String permission) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();
        // Running the looper after the dialog is dismissed lets the permission request that
        // follows it be made.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(menu).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        // Takes the system permission screen off the queue of started activities. Without this,
        // the test's next call to getNextStartedActivityForResult would return that screen instead
        // of the camera intent.
        shadowOf(menu).getNextStartedActivityForResult(); // the system's permission screen
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The result is delivered through the menu, which passes it on to the tool, just as the
        // system would deliver it to the activity.
        menu.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void photoIsTakenTurnedUprightAndEdited() throws Exception {
        menu.findViewById(R.id.imageCapture).performClick();
        Fragment capture = tool();
        assertTrue(capture instanceof CaptureToolFragment);
        capture.getView().findViewById(R.id.buttonCapturePhoto).performClick();
        grantWhenAsked(Manifest.permission.CAMERA);

        Intent camera = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is given a content URI from the app's file provider rather than a file path.
        assertEquals("com.cyvotro.adelaide_zoo.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        // The camera writes a sideways 400x200 photo into the prepared file.
        CapturePhotoObject photo = menu.capturePhotoObjectHolder;
        // The photo is 400 wide and 200 high. EXIF orientation 6 marks it as needing a 90°
        // clockwise turn, so upright it is 200 × 400.
        Bitmap sideways = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo.getPhotoPath())) {
            sideways.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPhotoPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // Data is null because the camera wrote its result into the EXTRA_OUTPUT file instead of
        // returning it.
        capture.onActivityResult(1111, Activity.RESULT_OK, null);

        // inJustDecodeBounds reads only the width and height. Height greater than width shows that
        // the saved file was rotated upright.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPhotoPath(), bounds);
        assertTrue(bounds.outHeight > bounds.outWidth);
        Fragment editor = tool();
        assertTrue(editor instanceof CaptureEditPhotoFragment);
        assertEquals(photo.getTimestamp(), text(editor, R.id.textPhotoIconTimestamp));

        ((TextView) editor.getView().findViewById(R.id.textCaptureEditTitle)).setText("Yawn");
        editor.getView().findViewById(R.id.textCaptureSave).performClick();
        assertEquals(menu.getString(R.string.save_succcess), ShadowToast.getTextOfLatestToast());
        // A new object read back from the photo file carries the title, which shows the title was
        // written with the file.
        assertEquals("Yawn", new CapturePhotoObject(menu, new File(photo.getPhotoPath())).getTitle());
    }

    @Test
    public void cancelledCameraDeletesThePreparedFiles() throws Exception {
        // Granting the permission beforehand skips the notice and the request, so the tap goes
        // straight to preparing the video file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu.findViewById(R.id.imageCapture).performClick();
        Fragment capture = tool();
        capture.getView().findViewById(R.id.buttonCaptureVideo).performClick();
        // The video file is created when the button is tapped, before the camera returns.
        File prepared = new File(menu.captureVideoObjectHolder.getVideoPath());
        assertTrue(prepared.exists());
        capture.onActivityResult(2222, Activity.RESULT_CANCELED, null);
        assertFalse(prepared.exists());
        // Cancelling removes the video and also its Data/<name>.fav file, and leaves no fragment
        // in the tools container.
        assertFalse(new File(prepared.getParentFile(), "Data/" + prepared.getName() + ".fav").exists());
        assertNull(tool());
    }

    @Test
    public void recordedVideoIsCopiedInAndPlaysFromTheEditor() throws Exception {
        menu.findViewById(R.id.imageCapture).performClick();
        Fragment capture = tool();
        capture.getView().findViewById(R.id.buttonCaptureVideo).performClick();
        grantWhenAsked(Manifest.permission.CAMERA);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
        CaptureVideoObject video = menu.captureVideoObjectHolder;
        File recorded = new File("stubs/data/files/feeding.mp4");
        // The camera result is a file URI, whose contents are copied into the prepared file; equal
        // lengths show the whole file was copied.
        capture.onActivityResult(2222, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded.getAbsoluteFile())));

        assertEquals(recorded.length(), new File(video.getVideoPath()).length());
        Fragment editor = tool();
        assertTrue(editor instanceof CaptureEditVideoFragment);
        editor.getView().findViewById(R.id.imageVideoThumbnail).performClick();
        // Tapping the thumbnail starts VideoPlayerActivity, passing the prepared file's path in
        // "videoPath".
        Intent player = shadowOf(menu).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(video.getVideoPath(), player.getStringExtra("videoPath"));

        editor.getView().findViewById(R.id.textCaptureDelete).performClick();
        assertFalse(new File(video.getVideoPath()).exists());
    }

    /** A camera app's provider that gives its recording's content but no file path. */
    public static class RecordingProvider extends ContentProvider {
        /**
         * Whatever URI is asked for, openFile returns this stub recording opened read-only.
         */
        static final String RECORDING = "stubs/data/files/feeding.mp4";

        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has a display-name column but no rows, so a query yields nothing, including
         * no file path.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(new File(RECORDING), ParcelFileDescriptor.MODE_READ_ONLY); }
        @Override public String getType(Uri uri) { return "video/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aRecordedVideoWithoutAFilePathIsReadThroughItsContentUri() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu.findViewById(R.id.imageCapture).performClick();
        Fragment capture = tool();
        capture.getView().findViewById(R.id.buttonCaptureVideo).performClick();
        // The provider is registered under the "recorder" authority before the result arrives, so
        // the content URI below resolves to it.
        Robolectric.setupContentProvider(RecordingProvider.class, "recorder");
        capture.onActivityResult(2222, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://recorder/video/1")));

        // The copy made through the content URI is as long as the recording.
        assertEquals(new File(RecordingProvider.RECORDING).length(), new File(menu.captureVideoObjectHolder.getVideoPath()).length());
        assertTrue(tool() instanceof CaptureEditVideoFragment);
    }

    @Test
    public void audioRecordsIntoANewFileAndSaves() throws Exception {
        menu.findViewById(R.id.imageCapture).performClick();
        Fragment capture = tool();
        capture.getView().findViewById(R.id.buttonCaptureAudio).performClick();
        grantWhenAsked(Manifest.permission.RECORD_AUDIO);
        Fragment editor = tool();
        assertTrue(editor instanceof CaptureEditAudioFragment);
        CaptureAudioObject audio = menu.captureAudioObjectHolder;
        // Audio files are named "Audio_" followed by something and ending in ".m4a".
        assertTrue(audio.getAudioName().startsWith("Audio_") && audio.getAudioName().endsWith(".m4a"));

        editor.getView().findViewById(R.id.imageAudioRecord).performClick();
        editor.getView().findViewById(R.id.imageAudioRecord).performClick();
        ((TextView) editor.getView().findViewById(R.id.textCaptureEditDescription)).setText("A roar");
        editor.getView().findViewById(R.id.textCaptureSave).performClick();
        assertEquals(menu.getString(R.string.save_succcess), ShadowToast.getTextOfLatestToast());
        // Reading the saved file back into a new audio object returns the description.
        assertEquals("A roar", new CaptureAudioObject(menu, new File(audio.getAudioPath())).getDescription());
    }

    @Test
    public void challengeTextIsNamedAndTitledAfterTheItem() throws Exception {
        // A challenge opens the text editor directly, with the item name "Lions" used in both the
        // file name and the title.
        menu.openCaptureFragmentForChallenge(4, "Lions");
        Fragment editor = tool();
        assertTrue(editor instanceof CaptureEditTextFragment);
        CaptureTextObject text = menu.captureTextObjectHolder;
        assertTrue(text.getTextfileName().startsWith("Challenge - Lions_"));
        assertEquals("Challenge - Lions", text(editor, R.id.textCaptureEditTitle));

        ((TextView) editor.getView().findViewById(R.id.textCaptureEditDescription)).setText("Big and sleepy");
        editor.getView().findViewById(R.id.textCaptureSave).performClick();
        String saved = new String(Files.readAllBytes(new File(text.getTextfilePath()).toPath()));
        // The text file holds title, description and timestamp joined by "-=!AZ!=-", for example
        // "Challenge - Lions-=!AZ!=-Big and sleepy-=!AZ!=-" followed by the timestamp.
        assertEquals("Challenge - Lions-=!AZ!=-Big and sleepy-=!AZ!=-" + text.getTimestamp(), saved);
    }
}
