/*
 * Tests each helper class by calling it directly under Robolectric: the blur, the custom font,
 * corner clipping, the media controller, the share chooser filters and the near-me-now adapter.
 * Only the adapter test logs in, because it needs the beacon list that login loads. Images are
 * drawn into bitmaps so that results can be checked pixel by pixel.
 */
package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyvotro.adelaide_zoo.custom_text_view.CustomTextView;
import com.cyvotro.adelaide_zoo.custom_text_view.FontCache;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.helpers.BlurBuilder;
import com.cyvotro.adelaide_zoo.helpers.CustomChooserIntent;
import com.cyvotro.adelaide_zoo.helpers.MediaControllerAlwaysVisible;
import com.cyvotro.adelaide_zoo.helpers.NearMeNowAdapter;
import com.cyvotro.adelaide_zoo.helpers.RoundedCornerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helper classes, each through itself. */
public class HelpersTest extends AppTestBase {

    @Test
    public void blurGivesAHalfSizeBlurredCopy() {
        // A 40x20 image, black on its left half and white on its right, so a blur must mix the
        // colours at the middle.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        for (int y = 0; y < 20; y++)
            for (int x = 20; x < 40; x++)
                image.setPixel(x, y, Color.WHITE);
        Bitmap blurred = BlurBuilder.blur(RuntimeEnvironment.getApplication(), image);
        // The copy is half size: 40x20 becomes 20x10.
        assertEquals(20, blurred.getWidth());
        assertEquals(10, blurred.getHeight());
        // Pixel 10 sits on the black and white edge, so its value must fall strictly between the
        // two; the far columns stay pure.
        int edge = Color.red(blurred.getPixel(10, 5));
        assertTrue(edge > 0 && edge < 255);
        assertEquals(0, Color.red(blurred.getPixel(0, 5)));
        assertEquals(255, Color.red(blurred.getPixel(19, 5)));

        // The view overload blurs the view laid out at 40x20 and also halves it.
        View view = new View(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 40, 20);
        assertEquals(20, BlurBuilder.blur(view).getWidth());
    }

    @Test
    public void customTextViewAlwaysDrawsInItsFont() {
        CustomTextView text = new CustomTextView(RuntimeEnvironment.getApplication());
        // The bold typeface must be replaced by the cached font, the same instance that FontCache
        // returns.
        text.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        assertSame(FontCache.getFont(RuntimeEnvironment.getApplication(), "fonts/Essays1743.ttf"), text.getTypeface());
        assertNotEquals(android.graphics.Typeface.DEFAULT_BOLD, text.getTypeface());
    }

    @Test
    public void roundedCornerLayoutClipsItsCorners() {
        RoundedCornerLayout layout = new RoundedCornerLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        child.setBackgroundColor(Color.RED);
        layout.addView(child);
        // A red child filling 200x200; the corners must be transparent and the centre red.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 200, 200);
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(drawn));
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
        assertEquals(0, Color.alpha(drawn.getPixel(198, 198)));
        assertEquals(Color.RED, drawn.getPixel(100, 100));

        // Laid out again at 300, the clip follows the new size: the new corner is clear and (198,
        // 198), a corner before, is now red.
        layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 300, 300);
        Bitmap larger = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(larger));
        assertEquals(0, Color.alpha(larger.getPixel(298, 298)));
        assertEquals(Color.RED, larger.getPixel(198, 198));
    }

    @Test
    public void mediaControllerStaysUpUntilHideController() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        MediaControllerAlwaysVisible controller = new MediaControllerAlwaysVisible(activity);
        controller.setMediaPlayer(new VideoView(activity));
        controller.setAnchorView(activity.findViewById(android.R.id.content));
        // hide() alone must leave the controller showing; only hideController hides it.
        controller.show(0);
        controller.hide();
        assertTrue(controller.isShowing());
        controller.hideController();
        assertFalse(controller.isShowing());
    }

    /**
     * Registers a fake activity for ACTION_SEND with text/plain under the given package, with the
     * label set on both the ResolveInfo and its ActivityInfo.
     */
    private static void installSharer(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.nonLocalizedLabel = label;
        info.activityInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    @Test
    public void chooserKeepsOnlyWhitelistedAppsOrLeavesOutBlacklistedOnes() {
        installSharer("app.mail", "Mail");
        installSharer("app.chat", "Chat");
        installSharer("app.notes", "Notes");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi");

        // The main intent goes to app.mail even though app.notes is listed first, so results
        // follow the resolve order (mail, chat, notes); app.absent matches nothing, and the other
        // match goes into the initial intents.
        Intent white = CustomChooserIntent.createWithWhitelist(pm, send, "Share", Arrays.asList("app.notes", "app.mail", "app.absent"));
        assertEquals("app.mail", ((Intent) white.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        Parcelable[] others = white.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, others.length);
        assertEquals("app.notes", ((Intent) others[0]).getPackage());

        // Blacklisting app.chat leaves mail as the main target and notes as the one extra, and the
        // original EXTRA_TEXT is kept.
        Intent black = CustomChooserIntent.createWithBlacklist(pm, send, "Share", Collections.singletonList("app.chat"));
        assertEquals("app.mail", ((Intent) black.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
        assertEquals("hi", ((Intent) black.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("app.notes", ((Intent) black.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getPackage());
        assertEquals(1, black.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void nearMeNowAdapterShowsOneCellPerBeacon() throws Exception {
        StartTest.launchAndLogIn();
        ApplicationGlobals app = (ApplicationGlobals) RuntimeEnvironment.getApplication();
        // Beacons come from the site list filled at login; both are in the list before the adapter
        // is built.
        app.nearMeNowBeaconsList.add(app.siteBeaconList.get(BeaconTest.UUID + "12"));
        GridView grid = new GridView(app);
        app.nearMeNowBeaconsList.add(app.siteBeaconList.get(BeaconTest.UUID + "14"));
        NearMeNowAdapter adapter = new NearMeNowAdapter(app, app.nearMeNowBeaconsList);
        assertEquals(2, adapter.getCount());
        View cell = adapter.getView(0, null, grid);
        assertEquals("Trail Gate", ((TextView) cell.findViewById(R.id.text_name)).getText().toString());
        // The first cell is passed back as convertView and must show the second beacon's name.
        assertEquals("Penguin Beacon", ((TextView) adapter.getView(1, cell, grid).findViewById(R.id.text_name)).getText().toString());
    }
}
