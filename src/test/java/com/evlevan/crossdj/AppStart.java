/*
 * Runs the app end to end for two screen configurations, each test method passing a device label
 * to start. start registers the media provider and the remote API, builds the splash, clicks its
 * first Button, builds the main activity from the intent that click started, and saves a PNG of
 * each screen through save. findButton finds the button by depth-first search of the splash's view
 * tree.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evlevan.crossdj.providers.MediaLibraryStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app under Robolectric, the host here, with the stand-ins
 * of stubs/, from the splash through START to the main screen, on a phone and on a tablet, and
 * saves a PNG of each screen it shows under target/screens/. Not a test: surefire runs it only
 * when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tablet() throws Exception {
        start("tablet");
    }

    private void start(String device) throws Exception {
        // The provider is registered before any activity is built, so queries against the "media"
        // authority made during activity startup resolve to it.
        Robolectric.setupContentProvider(MediaLibraryStandIn.class, "media");
        RemoteApiStandIn.start(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so its views are laid out
        // before save draws them.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        save(splash, device + "-1-splash");
        // Takes the first Button in depth-first order; if the splash had none, findButton returns
        // null and performClick throws NullPointerException.
        Button start = findButton(splash.getWindow().getDecorView());
        start.performClick();
        // The click only records the intent it would start; the main activity is then built from
        // that intent by hand.
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<CrossDJActivity> main = Robolectric.buildActivity(CrossDJActivity.class, next).setup();
        // Runs the main-looper tasks queued during setup so the main screen settles before it is
        // captured.
        ShadowLooper.idleMainLooper();
        save(main.get(), device + "-2-main");
        System.out.println("Screens saved under target/screens/");
    }

    private static Button findButton(View v) {
        // Children are searched in index order, each subtree fully before the next, and the first
        // hit is returned.
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Each side is clamped to at least 1 because createBitmap rejects a zero width or height,
        // as for a decor view that has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The directory path is relative to the working directory, and the result of mkdirs is not
        // checked; if it already exists writing goes ahead.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
