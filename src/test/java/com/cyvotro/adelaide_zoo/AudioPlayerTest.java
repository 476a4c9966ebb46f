/*
 * Checks that the folder screen's audio player plays a clip from the stub server, pauses and
 * resumes, seeks, and returns to the start after playing to the end. Robolectric has no real
 * codecs, so the test first registers a fake AAC decoder. It then logs in, takes the first item of
 * topic 8, and opens it in a PinboardFolderViewActivity. Each step is driven through the screen's
 * buttons or the fragment's seek callback, and waitFor runs the looper until the player reaches
 * the expected state.
 */
package com.cyvotro.adelaide_zoo;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.View;
import android.widget.SeekBar;

import com.cyvotro.adelaide_zoo.item_models.ElockerItem;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The folder's audio player streams the clip from the server through ExoPlayer. */
public class AudioPlayerTest extends AppTestBase {

    /** The device's AAC decoder: hands on silence of the same size as each input buffer. */
    private static void installAacDecoder() {
        // The capabilities declare the AAC mime type for a decoder, so a lookup for an AAC decoder
        // matches this entry.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaCodecInfo.CodecCapabilities capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(false).build();
        // Adding the codec to the shadow codec list lets codec lookups through MediaCodecList find
        // it by name.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device.aac.decoder")
                .setIsEncoder(false).setCapabilities(capabilities).build());
        // The input buffers hold 4096 bytes and the output buffers 8192. Each call consumes n =
        // min(input left, output room) bytes and writes n zero bytes. For example, a full
        // 4096-byte input with 8192 bytes of room consumes the whole input and emits 4096 bytes of
        // silence. Advancing the input position marks those bytes as consumed.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 8192,
                (in, out) -> { int n = Math.min(in.remaining(), out.remaining()); in.position(in.position() + n); out.put(new byte[n]); }));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void playStreamsTheClipPausesSeeksAndResetsAtTheEnd() throws Exception {
        // Installed before the login and the activity, so the decoder already exists when playback
        // looks for one.
        installAacDecoder();
        StartTest.launchAndLogIn();
        // The Loader returns the intent that the topic's pinboard would start, and its "itemsList"
        // extra carries the loaded items.
        Intent list = new PinboardTest.Loader().load("topic", 8);
        ElockerItem lions = ((ArrayList<ElockerItem>) list.getSerializableExtra("itemsList")).get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinboardFolderViewActivity.class).putExtra("selectedItem", lions);
        final PinboardFolderViewActivity folder = Robolectric.buildActivity(PinboardFolderViewActivity.class, intent).setup().get();
        final SeekBar seekBar = (SeekBar) folder.findViewById(R.id.seekBar);

        folder.findViewById(R.id.buttonControllerPlay).performClick();
        // A seek bar maximum of 2000 shows that the clip has loaded. Progress uses the same units
        // as the player's position, as the seek to 1200 below shows.
        waitFor(() -> seekBar.getMax() == 2000);
        AudioPlayerFragment fragment = (AudioPlayerFragment) folder.getSupportFragmentManager().findFragmentById(R.id.audio_fragment_container);
        assertTrue(fragment.player.getPlayWhenReady());

        folder.findViewById(R.id.buttonControllerPause).performClick();
        assertFalse(fragment.player.getPlayWhenReady());
        assertEquals(View.VISIBLE, folder.findViewById(R.id.buttonControllerPlay).getVisibility());
        folder.findViewById(R.id.buttonControllerPlay).performClick();
        assertTrue(fragment.player.getPlayWhenReady());

        // Calls the listener directly with fromUser true, as a drag would, so the fragment seeks
        // the player.
        fragment.onProgressChanged(seekBar, 1200, true);
        waitFor(() -> fragment.player.getCurrentPosition() >= 1200);

        // Seeking to 2000, the maximum, runs the clip to its end. Afterwards the play button shows
        // again and the seek bar is back at 0.
        fragment.onProgressChanged(seekBar, 2000, true);
        waitFor(() -> folder.findViewById(R.id.buttonControllerPlay).getVisibility() == View.VISIBLE);
        assertEquals(0, seekBar.getProgress());

        // Play after the end starts over: the player is ready again and its position moves past 0.
        folder.findViewById(R.id.buttonControllerPlay).performClick();
        waitFor(() -> fragment.player.getPlaybackState() == Player.STATE_READY && fragment.player.getCurrentPosition() > 0);
    }
}
