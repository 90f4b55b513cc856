/*
 * Runs a player screen under Robolectric with native graphics, prints the text of its visible
 * views and renders the whole window to a PNG named after the screen. The open helper can seed a
 * saved playlist before the activity is built. It then drains every service intent the screen
 * started, running each through the playlist manager synchronously and idling the main looper, so
 * any results posted back have arrived before the test looks at the screen. TrackInfoTest reuses
 * open and text.
 */
package com.talbelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts a player screen as the host does, prints its text and draws it to target/SCREEN.png:
 * mvn -q -B test -Dtest=ShowScreen -Dscreen=Audioplayer_1597309515_bc0e738256
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowScreen {
    @Test
    public void show() throws Exception {
        // The property is a simple class name in com.talbelor, and this default is used when
        // -Dscreen is not given.
        String screen = System.getProperty("screen", "Audioplayer_1597309517_2202f54d53");
        Activity activity =
                open(Class.forName("com.talbelor." + screen).asSubclass(Activity.class));
        View decor = activity.getWindow().getDecorView();
        String text = text(decor);
        System.out.println(text);
        // The decor view was laid out by setup() under the qualifiers, so at xhdpi's scale of 2
        // the 360dp by 640dp screen gives a bitmap of 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The three words must come from consecutive visible TextViews in tree order, since text()
        // ends each one with a single newline.
        assertTrue(text.contains("Morning\nRiver\nEvening"));
    }

    /**
     * Builds the screen, with a saved playlist of the tracks if any are given, and runs the
     * playlist manager intents it starts, as the host does.
     */
    static <T extends Activity> T open(Class<T> screen, AudioItem... tracks) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no tracks, no file is written, and whatever playlist file already exists is left as
        // it is.
        if (tracks.length > 0) {
            Playlist saved = new Playlist("saved", "Saved");
            saved.tracks.addAll(Arrays.asList(tracks));
            // This is written before buildActivity, so the file is in place when setup() runs the
            // lifecycle.
            new Playlist.PlaylistLoader(saved).save(app,
                    Audioplayer_1597309517_2202f54d53.PLAYLIST_FILE);
        }
        T activity = Robolectric.buildActivity(screen).setup().get();
        // getNextStartedService removes each intent it returns, so intents started while one is
        // handled are picked up on later passes, and null ends the loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // handleIntent runs the IntentService's work on the test thread instead of a worker
            // thread.
            Robolectric.buildIntentService(Audioplayer_1597309517_2202f54d53_PlaylistManager.class,
                    intent).create().handleIntent();
            // Idling runs whatever the service posted to the main thread before the next intent is
            // handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** the text of the visible views, one a line */
    static String text(View view) {
        // A hidden or gone view drops its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Subclasses such as Button count too, and an empty TextView still adds a blank line.
        String text = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        // Children are visited depth first in child order, and for a view that is not a ViewGroup
        // the loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += text(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }
}
