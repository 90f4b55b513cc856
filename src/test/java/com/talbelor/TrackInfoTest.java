/*
 * Checks that tapping a track in the player grid shows a progress dialog (id 3) while the info is
 * resolved, then an info dialog (id 2) whose message also fills the info panel or, on the other
 * screen, a notification. mp3 writes temporary files with an optional 128-byte trailing tag.
 * openTaggedThenPlain seeds the playlist through ShowScreen.open and records the expected messages
 * in infos. tap performs the click and waits for dialog 3 to go. resolve runs TrackInfoResolver
 * directly and records what its callback hears, covering padding, short files, a wrong marker and
 * an unreadable path.
 */
package com.talbelor;

import static com.talbelor.ShowScreen.open;
import static com.talbelor.ShowScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** a file of audioBytes, then the tag's parts ("TAG", title, artist, album, year) if given */
    private String mp3(int audioBytes, String... tag) throws Exception {
        // The tag is the last 128 bytes; for example, mp3(500, ...) writes 628 bytes with "TAG" at
        // byte 500.
        byte[] bytes = new byte[audioBytes + (tag.length > 0 ? 128 : 0)];
        // These are the ID3v1 field starts: marker 3 bytes, then title, artist and album of 30
        // bytes each, then year. Bytes that are never written stay zero, so short parts are NUL
        // padded.
        int[] offsets = {0, 3, 33, 63, 93};
        for (int i = 0; i < tag.length; i++) {
            // ISO-8859-1 gives one byte per character, so each part must fit its field or it runs
            // into the next one.
            byte[] part = tag[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(part, 0, bytes, audioBytes + offsets[i], part.length);
        }
        // The rule gives each file a unique name and deletes it after the test.
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /**
     * taps a track: dialog 3 shows until the resolver is heard; gives dialog 2's message and
     * presses its OK
     */
    private static String tap(Audioplayer_1597309517_2202f54d53 screen, int track)
            throws InterruptedException {
        ((ViewGroup) screen.findViewById(R.id.track_grid)).getChildAt(track).performClick();
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // removeDialog(3) ends the wait (Robolectric's removeDialog forgets, but does not dismiss)
        for (int i = 0; i < 500 && shadowOf(screen).getDialogById(3) != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(screen).getDialogById(3));
        AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        // A failing track shows a toast instead of dialog 2, so this returns null.
        if (info == null) {
            return null;
        }
        String message = shadowOf(info).getMessage().toString();
        // OK is pressed and the looper idled, after which the dialog must no longer show.
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());
        return message;
    }

    /** what a tap on each track of openTaggedThenPlain's screen shows */
    private String[] infos;

    /**
     * opens the screen on a tagged track, then an untagged one (title and location only), and
     * sets infos
     */
    private <T extends Activity> T openTaggedThenPlain(Class<T> screen) throws Exception {
        String tagged = mp3(500, "TAG", "Tag Title", "The Band", "Songs", "1999");
        String plain = mp3(500);
        // The title comes from the AudioItem ("Blue Sky"), not the tag's "Tag Title". It is
        // followed by the tag's artist, album and year, then the location. The untagged file gives
        // only the title and location.
        infos = new String[] {"Blue Sky\nThe Band\nSongs\n1999\n" + tagged, "Plain\n" + plain};
        // The order of the items is the grid order, so track 0 is the tagged file.
        return open(screen, new AudioItem("Blue Sky", tagged, null, null),
                new AudioItem("Plain", plain, null, null));
    }

    @Test
    public void eachTapShowsThatTracksInfoInTheDialogAndThePanel() throws Exception {
        Audioplayer_1597309517_2202f54d53 screen =
                openTaggedThenPlain(Audioplayer_1597309517_2202f54d53.class);
        for (int track = 0; track < infos.length; track++) {
            assertEquals(infos[track], tap(screen, track));
            // text() ends every visible TextView with a newline, so the panel's visible text must
            // be the message plus one final newline.
            assertEquals(infos[track] + "\n", text(screen.findViewById(R.id.track_info)));
        }
    }

    @Test
    public void trackWithoutAFileGivesTheToastAndKeepsAFailedLocation() throws Exception {
        // This path is inside the temporary folder but is never created.
        String missing = folder.getRoot() + "/missing.mp3";
        Audioplayer_1597309517_2202f54d53 screen = open(Audioplayer_1597309517_2202f54d53.class,
                new AudioItem("No Location", "", null, null),
                new AudioItem("Missing", missing, null, null));
        // An empty location gives one toast and leaves lastErrorUri null.
        assertNull(tap(screen, 0));
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(screen.lastErrorUri);
        // A missing file gives a second toast with this text and records its path in lastErrorUri.
        assertNull(tap(screen, 1));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(missing, screen.lastErrorUri);
    }

    @Test
    public void otherScreenShowsEachTapsInfoAsANotification() throws Exception {
        Audioplayer_1597309515_bc0e738256 screen =
                openTaggedThenPlain(Audioplayer_1597309515_bc0e738256.class);
        NotificationManager manager =
                (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int track = 0; track < infos.length; track++) {
            assertEquals(infos[track], tap(screen, track));
            Notification notification =
                    shadowOf(manager).getNotification(R.id.track_info_notification);
            // The notification carries the same message as its big text.
            assertEquals(infos[track], notification.extras.getString(Notification.EXTRA_BIG_TEXT));
            // The notification's channel must have been registered with the manager.
            assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        }
    }

    /** what the resolver tells its callback, one a line */
    private static String resolve(String location) {
        StringBuilder heard = new StringBuilder();
        // run() is called directly, so both callbacks happen on the test thread and heard is
        // complete when it returns.
        new TrackInfoResolver(location, new TrackInfoResolver.PlaybackCallback() {
            @Override
            public void onResolved(TrackInfo info) {
                // A null info appends the text "null".
                heard.append(info == null ? null : info.hasTag() ? info.tag.artist + "|"
                        + info.tag.album + "|" + info.tag.year : "no tag");
            }

            @Override
            public void onError(String uri, int errorCode) {
                // Errors end with a newline, so an error followed by onResolved(null) reads as
                // "code uri\nnull".
                heard.append(errorCode).append(' ').append(uri).append('\n');
            }
        }).run();
        return heard.toString();
    }

    @Test
    public void tagReaderTrimsPaddingAndReadsOnlyAWholeTag() throws Exception {
        // space padding after the artist, NUL padding after the album
        assertEquals("The Band|Songs|1999",
                resolve(mp3(10, "TAG", "T", String.format("%-30s", "The Band"), "Songs", "1999")));
        // shorter than a tag, and no "TAG": no tag
        File tooShort = folder.newFile();
        // These 12 bytes begin with "TAG" but are shorter than a 128-byte tag.
        Files.write(tooShort.toPath(), "TAG The Band".getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("no tag", resolve(tooShort.getPath()));
        // The file is full size, but the tag position holds "ID3" instead of "TAG".
        assertEquals("no tag", resolve(mp3(500, "ID3", "Title", "Band", "Songs", "1999")));
        String directory = folder.getRoot().getPath();
        // A directory cannot be read as a track, so the callback hears onError with -3 and the
        // path, then onResolved with null.
        assertEquals("-3 " + directory + "\nnull", resolve(directory));
    }
}
