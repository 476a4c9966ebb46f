package com.cyvotro.adelaide_zoo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.cyvotro.adelaide_zoo.deployment_config.DeploymentConfig;
import com.cyvotro.adelaide_zoo.globals.ApplicationGlobals;
import com.cyvotro.adelaide_zoo.nav_drawer.NavDrawerBaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import contentserver.ContentServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stub content server on the sample data and points the app at it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

    protected ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(new File("stubs/data"), 0);
        DeploymentConfig.DEPLOYMENT_URL = server.url();
        ApplicationGlobals.cookies = "";
        // One Application per process on a device; each test gets a new one.
        NavDrawerBaseActivity.appglobals = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Restarts the server on a copy of the sample data with the given files replaced (null: removed). */
    protected Path serveData(String... pathsAndContents) throws Exception {
        server.stop();
        Path copy = Files.createTempDirectory("data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path file : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(file)) {
                    Path target = copy.resolve(Paths.get("stubs/data").relativize(file));
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target);
                }
        }
        for (int i = 0; i < pathsAndContents.length; i += 2)
            if (pathsAndContents[i + 1] == null)
                Files.delete(copy.resolve(pathsAndContents[i]));
            else
                Files.write(copy.resolve(pathsAndContents[i]), pathsAndContents[i + 1].getBytes("UTF-8"));
        server = ContentServer.start(copy.toFile(), 0);
        DeploymentConfig.DEPLOYMENT_URL = server.url();
        return copy;
    }

    /** Runs the main looper and the clock until condition holds, as the background work finishes. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** Taps a view of a drawer screen, waits while the load it starts runs, and returns the screen it opens. */
    protected static Intent tap(Activity screen, int id) throws Exception {
        shadowOf(screen).clearNextStartedActivities();
        screen.findViewById(id).performClick();
        waitFor(() -> screen.findViewById(R.id.pinboard_progress).getVisibility() != View.VISIBLE);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Draws view into target/<name>.png. */
    protected static File screenshot(View view, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
