/*
 * Builds TabletActivity with no box running and loads a three-song index through JNI. Each test
 * then posts messages straight to the activity's handler and checks the views and fields those
 * messages change. send runs the looper right after posting, so asserts see the result at once.
 * Tests that depend on delays or background work advance the looper clock or poll with Loop.until
 * instead. The index is released after every test, so each one starts from the same three songs.
 */
package com.smartkaraoke.remotelauncher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.DeviceCapabilities;
import unnamed.PlaybackState;
import unnamed.Song;
import unnamed.TabletMessageHandler;

// What TabletMessageHandler does to the screen for each message that the session posts.
@RunWith(RobolectricTestRunner.class)
public final class TabletMessageHandlerTest
{
    private ActivityController<TabletActivity> controller;
    private TabletActivity activity;

    @Before
    public void start() throws Exception
    {
        controller = Robolectric.buildActivity(TabletActivity.class).setup();
        activity = controller.get();
        // Three lines with ids 1 to 3 are handed to JNI with the line count and byte length.
        // Messages that refer to songs by id, such as what 15 and what 4, resolve against these.
        File index = File.createTempFile("data", ".idx");
        byte[] lines = "1\tMorning Light\tThe Example Band\n2\tPaper Boats\tLena Marsh\n3\tNeon Harbor\tThe Quiet Static\n".getBytes(StandardCharsets.UTF_8);
        Files.write(index.toPath(), lines);
        JNI.getInstance().initData(3, index.getPath(), lines.length);
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
        JNI.getInstance().releaseData();
    }

    /**
     * idle runs only the tasks due now. Delayed work still needs idleFor.
     */
    private void send(int what, int arg1, int arg2, Object obj)
    {
        activity.messageHandler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Song[] songs(String... lines)
    {
        Song[] songs = new Song[lines.length];
        for (int i = 0; i < lines.length; ++i)
        {
            songs[i] = new Song(lines[i]);
        }
        return songs;
    }

    /**
     * The cast assumes the cover is always set as a BitmapDrawable.
     */
    private Bitmap cover()
    {
        return ((BitmapDrawable) activity.nowPlayingImage.getDrawable()).getBitmap();
    }

    @Test
    public void noBoxFoundRescansFiveSecondsLater() throws Exception
    {
        // With no box, the scan ends and the scanner is cleared. Loop.until steps 20 ms at a time,
        // so the two checks below place the rescan between 4.9 s and about 5 s after that.
        Loop.until(() -> activity.deviceScanner == null, 8);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(activity.deviceScanner);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.deviceScanner.isAlive());
    }

    @Test
    public void queueShowsTheBoxListOrTheIndexSongsOfItsIds()
    {
        // what 25 takes Song objects from the box, and their ids fill songIds, here 5 and 6. A
        // null list clears the ids and shows a count of 0.
        send(25, 0, 0, songs("5\tA\tB", "6\tC\tD"));
        assertEquals("Up next (2)", activity.upNextText.getText().toString());
        assertArrayEquals(new int[] {5, 6}, activity.queueAdapter.songIds);
        send(25, 0, 0, null);
        assertNull(activity.queueAdapter.songIds);
        assertEquals("Up next (0)", activity.upNextText.getText().toString());
        // what 4 takes bare ids and looks each one up in the index in the given order, so 3 comes
        // first as Neon Harbor.
        send(4, 0, 0, new int[] {3, 1});
        assertEquals("Neon Harbor - The Quiet Static", activity.queueAdapter.getItem(0).toString());
        assertEquals("Up next (2)", activity.upNextText.getText().toString());
    }

    @Test
    public void nowPlayingShowsTheSongWithItsCover() throws Exception
    {
        // arg1 2 is looked up as index song 2.
        send(15, 2, 0, null);
        assertEquals("PAPER BOATS - LENA MARSH", activity.nowPlayingText.getText().toString());
        // Id 2000000 is not an index song, so the text comes from the Song itself. The
        // [SoundCloud] prefix selects the soundcloud cover.
        send(24, 0, 0, new Song("2000000\t[SoundCloud] Mix\tDJ"));
        assertEquals("[SOUNDCLOUD] MIX - DJ", activity.nowPlayingText.getText().toString());
        assertSame(ThisApplication.soundcloudCover, cover());
        // Ids below 1000000 are index songs.
        send(24, 0, 0, new Song("1\tOther\tName"));
        assertEquals("MORNING LIGHT - THE EXAMPLE BAND", activity.nowPlayingText.getText().toString());
        assertSame(ThisApplication.defaultCover, cover());
        // A cover URL is loaded on a thread and shown through MessageDispatcher.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/soundcloud_cover.png"));
        server.createContext("/cover.png", exchange ->
        {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try
        {
            send(24, 0, 0, new Song("2000001\tLive\tBand\thttp://127.0.0.1:" + server.getAddress().getPort() + "/cover.png"));
            // The load runs on its own thread, so the test polls until the cover differs from the
            // default.
            Loop.until(() -> cover() != ThisApplication.defaultCover, 5);
        }
        finally
        {
            server.stop(0);
        }
        // With no song, the placeholder text and the default cover come back.
        send(24, 0, 0, null);
        assertEquals("Please select a song", activity.nowPlayingText.getText().toString());
        assertSame(ThisApplication.defaultCover, cover());
    }

    @Test
    public void playStateAndProgressFollowTheBox()
    {
        // what 14 takes the play state in arg1: 1 is playing, 0 is paused.
        send(14, 1, 0, null);
        assertEquals("Pause", activity.playButton.getText().toString());
        assertTrue(activity.isPlaying);
        send(14, 0, 0, null);
        assertEquals("Play", activity.playButton.getText().toString());
        // what 39 takes the position and duration in ms. 61500 and 180000 become 61 and 180
        // seconds on the bar, and "1:01 | 3:00" as text.
        send(39, 61500, 180000, null);
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        assertEquals(180, activity.progressBar.getMax());
        assertEquals(61, activity.progressBar.getProgress());
        assertEquals("1:01 | 3:00", activity.progressText.getText().toString());
        // Dropped: past the end, in the first second, and while the user seeks.
        send(39, 181000, 180000, null);
        send(39, 500, 180000, null);
        activity.userSeeking = true;
        send(39, 90000, 180000, null);
        // After the three dropped updates, the bar still holds 61.
        assertEquals(61, activity.progressBar.getProgress());
    }

    @Test
    public void searchResultsOfIndexIdsGetTheImageBaseUrl()
    {
        // Id 42 is below 1000000, so its URL becomes "b/" + 42, replacing "old". Id 2000000 keeps
        // its own URL.
        activity.imageBaseUrl = "b/";
        send(26, 0, 0, songs("42\tT\tA\told", "2000000\tT\tA\tkeep"));
        assertEquals("b/42", activity.searchResults.get(0).imageUrl);
        assertEquals("keep", activity.searchResults.get(1).imageUrl);
        assertEquals(2, activity.searchResultList.getCount());
    }

    @Test
    public void topSongsShowEachListAndTheCacheKeepsTheFirst()
    {
        // The cache is cleared first so that the first list fills it. The second list is shown,
        // but assertSame proves the cache still holds the first array object.
        ThisApplication.cachedTopSongs = null;
        Song[] first = songs("1\tA\tB");
        send(36, 0, 0, first);
        send(36, 0, 0, songs("2\tC\tD", "3\tE\tF"));
        assertEquals(2, activity.topSongList.getCount());
        assertSame(first, ThisApplication.cachedTopSongs);
    }

    @Test
    public void tabsFollowTheBoxAndTheTabButtonsSwitchPages()
    {
        // After what 23 and 35, each with arg1 1, there are three tabs. what 56 with arg1 1 adds
        // the room tab while the room panel stays hidden.
        send(23, 1, 0, null);
        send(35, 1, 0, null);
        assertEquals(3, activity.tabCount);
        send(56, 1, 0, null);
        assertEquals(4, activity.tabCount);
        assertEquals(View.GONE, activity.roomPanel.getVisibility());
        // Only a change of the room control flag moves the count.
        send(56, 1, 1, null);
        assertEquals(4, activity.tabCount);
        // what 41 makes the second tab button visible.
        send(41, 0, 0, null);
        assertEquals(View.VISIBLE, activity.secondTabButton.getVisibility());
        // The click goes through TabSwitcher, and the flipper shows the page at the tab's index,
        // here 3.
        activity.fourthTabButton.performClick();
        assertEquals(3, activity.tabFlipper.getDisplayedChild());
        // Turning room control off leaves its tab.
        send(56, 0, 0, null);
        assertEquals(3, activity.tabCount);
        assertEquals(0, activity.currentTab);
        assertEquals(View.GONE, activity.fourthTabButton.getVisibility());
        // what 49 with arg1 1 drops another tab, and the flipper moves to page 1.
        send(49, 1, 0, null);
        assertEquals(2, activity.tabCount);
        assertEquals(1, activity.tabFlipper.getDisplayedChild());
        // The count never drops below 1.
        activity.tabCount = 1;
        send(56, 1, 0, null);
        activity.tabCount = 1;
        send(57, 0, 0, new DeviceCapabilities(false, false, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(1, activity.tabCount);
    }

    @Test
    public void roomControlsShowTheBoxValues()
    {
        // A level of -1 shows as "--". The other numbers are shown as given.
        send(57, 0, 0, new DeviceCapabilities(true, true, 2, -1, 60, 70, 1, 2, 3, 4, 5));
        assertEquals("2", activity.modeText.getText().toString());
        assertEquals("--", activity.firstLevelText.getText().toString());
        assertEquals("60", activity.secondLevelText.getText().toString());
        assertEquals("4", activity.fourthSettingText.getText().toString());
        assertEquals(View.VISIBLE, activity.roomPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.fourthTabButton.getVisibility());
        // With the first flag false, the mode and the settings read "--" whatever values come with
        // them.
        send(57, 0, 0, new DeviceCapabilities(false, true, 2, 50, 60, 70, 1, 2, 3, 4, 5));
        assertEquals("--", activity.modeText.getText().toString());
        assertEquals("--", activity.fifthSettingText.getText().toString());
    }

    @Test
    public void timerCountsDownAndAnEarlyStopIsDelayed()
    {
        // A running timer counts down once a second: 10 becomes 8 after two seconds.
        send(1000, 0, 0, new PlaybackState(10, true));
        assertEquals("10", activity.timerText.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("8", activity.timerText.getText().toString());
        // A stop is first shown with a trailing mark, and the plain value appears only after the
        // delay, within three seconds here.
        send(1000, 0, 0, new PlaybackState(10, false));
        assertEquals("10 …", activity.timerText.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("10", activity.timerText.getText().toString());
        // A stop within a second of the end shows at once.
        send(1000, 0, 0, new PlaybackState(1, true));
        send(1000, 0, 0, new PlaybackState(1, false));
        assertFalse(activity.timerStopPending);
        // No state at all shows "--".
        send(1000, 0, 0, null);
        assertEquals("--", activity.timerText.getText().toString());
    }

    @Test
    public void downloadStatusesShowProgressAndTheirResult()
    {
        // The download text is the message followed by the percent from arg1. arg2 is stored as
        // the download id.
        activity.downloadMessage = "Song";
        activity.downloadDialog.show();
        send(58, 40, 9, null);
        assertEquals("Song 40%", shadowOf(activity.downloadDialog).getMessage().toString());
        assertEquals(9, activity.downloadId);
        String[] messages = {"The box's storage is full.", "Another download is running, please wait.",
            "Too many downloads at once.", "The download failed."};
        // Statuses -4 to -1 each pick a message at status + 4: -4 gives the storage message. Each
        // one also closes the progress dialog.
        for (int status = -4; status <= -1; ++status)
        {
            send(58, status, 9, null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(messages[status + 4], shadowOf(dialog).getMessage().toString());
            assertFalse(activity.downloadDialog.isShowing());
            dialog.dismiss();
        }
        // Status 0 updates the id without opening a result dialog.
        send(58, 0, 11, null);
        assertEquals(11, activity.downloadId);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void languageIsSavedWhenItChanges()
    {
        // The language from arg1 is stored under key_language in the smart_karaoke_remote
        // preferences.
        send(16, 3, 0, null);
        assertEquals(3, activity.getSharedPreferences("smart_karaoke_remote", 0).getInt("key_language", 0));
    }

    @Test
    public void otherMessagesSetTheirState()
    {
        // what 7 sets statusCode, and what 45 with arg1 1 marks a connect request and closes the
        // connect dialog.
        send(7, 1, 0, null);
        assertEquals(1, activity.statusCode);
        send(45, 1, 0, null);
        assertTrue(ThisApplication.connectRequested);
        assertFalse(activity.connectDialog.isShowing());
        // what 46 checks the switch while its listener is off, so the change is not echoed back.
        send(46, 0, 0, null);
        assertTrue(activity.toggleSwitch.isChecked());
        assertFalse(activity.toggleListenerEnabled);
        // what 52 sets the suggestion list's top margin to twice the header padding plus the
        // header height.
        send(52, 0, 0, null);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.tablet_header_padding);
        assertEquals(padding * 2 + activity.header.getHeight(), ((RelativeLayout.LayoutParams) activity.suggestionList.getLayoutParams()).topMargin);
    }

    @Test
    public void disconnectShowsOneErrorDialogAndSessionCheckFailureDisconnects() throws Exception
    {
        ThisApplication.session = null;
        // The session check (what 28) fails with no session.
        activity.messageHandler.obtainMessage(28).sendToTarget();
        Loop.until(() -> activity.connectionErrorDialog != null, 5);
        AlertDialog dialog = activity.connectionErrorDialog;
        // A second disconnect while the dialog is open reuses it instead of stacking another one.
        send(3, 1, 0, null);
        assertSame(dialog, activity.connectionErrorDialog);
        dialog.dismiss();
        // Once the dialog is dismissed, the next disconnect opens a new dialog with the waiting
        // message.
        send(3, 1, 0, null);
        assertEquals("Please wait for the karaoke box to start.", shadowOf(activity.connectionErrorDialog).getMessage().toString());
    }

    @Test
    public void dialogModeForwardsClicksAndDismissals()
    {
        // what 45 with arg1 0 puts the connect dialog in its dialog mode, where the OK click
        // closes it.
        send(45, 0, 0, null);
        activity.connectDialog.show();
        activity.connectDialog.okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.connectDialog.isShowing());
        activity.connectDialog.show();
        // A separate TabletMessageHandler given what 1 with the dialog also dismisses it.
        new TabletMessageHandler().obtainMessage(1, activity.connectDialog).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.connectDialog.isShowing());
    }
}
