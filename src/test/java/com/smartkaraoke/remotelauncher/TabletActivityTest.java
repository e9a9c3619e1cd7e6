/*
 * Each test starts a KaraokeBox serving stubs/songs.txt and builds TabletActivity through its full
 * lifecycle. It then waits until the activity is connected, holds ten top songs and knows that
 * playback is on. From that common start, each test reads the views, posts a message to the
 * activity's handler, stops the box or fakes a network loss. It then polls with Loop.until for the
 * state that action should reach. Teardown destroys the activity before stopping the box.
 */
package com.smartkaraoke.remotelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.KaraokeBox;

// The jobs that run between the tablet and the stand-in box, from the program's own start.
@RunWith(RobolectricTestRunner.class)
public final class TabletActivityTest
{
    private KaraokeBox box;
    private ActivityController<TabletActivity> controller;
    private TabletActivity activity;

    @Before
    public void startConnected() throws Exception
    {
        // The box must be running before the wait below, whose connection condition depends on it.
        box = new KaraokeBox("stubs/songs.txt", null);
        box.start();
        controller = Robolectric.buildActivity(TabletActivity.class).setup();
        activity = controller.get();
        // connectionState 2 is the connected value these tests wait for, and 0 is the disconnected
        // one. The 20-second limit covers the scan and the index load.
        Loop.until(() -> activity.connectionState == 2 && activity.topSongs.size() == 10 && activity.isPlaying, 20);
    }

    @After
    public void stop()
    {
        controller.pause().stop().destroy();
        box.stop();
    }

    @Test
    public void startFindsTheBoxLoadsItsIndexAndShowsWhatItReports() throws Exception
    {
        // The timer report can arrive after setup returns, hence the extra wait before reading it.
        Loop.until(() -> "30".equals(activity.timerText.getText().toString()), 5);
        // In index mode the adapter counts JNI's entries, here 12 songs.
        assertEquals(12, activity.songAdapter.getCount());
        assertEquals("Up next (3)", activity.upNextText.getText().toString());
        // The now-playing line is upper-cased, while Song.toString on the next lines keeps the
        // original case.
        assertEquals("MORNING LIGHT - THE EXAMPLE BAND", activity.nowPlayingText.getText().toString());
        assertEquals("Pause", activity.playButton.getText().toString());
        assertEquals("Morning Light - The Example Band", activity.topSongs.get(0).toString());
        // Two handshake tabs and the room controls join the song list tab.
        assertEquals(4, activity.tabCount);
        assertEquals(View.VISIBLE, activity.fourthTabButton.getVisibility());
        // The mode and levels come from the values the box reports.
        assertEquals("1", activity.modeText.getText().toString());
        assertEquals("70", activity.thirdLevelText.getText().toString());
        assertEquals("5", activity.fifthSettingText.getText().toString());
    }

    @Test
    public void searchInputFiltersTheSongList()
    {
        // No looper step follows, so the filter must apply within setText for the count below to
        // be 1.
        activity.searchInput.setText("GLASS");
        assertEquals(1, activity.songAdapter.getCount());
        assertEquals("Glass Garden - The Pale Lanterns", activity.songAdapter.getItem(0).toString());
    }

    @Test
    public void offeredDownloadIsRequestedAndItsProgressAndResultShown() throws Exception
    {
        // what 51 carries the download id in arg1 and the offer text in obj. The loop waits until
        // the dialog's message shows the box has reported the download done.
        activity.messageHandler.obtainMessage(51, 7, 0, "New song").sendToTarget();
        Loop.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && "The download is done.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 5);
        assertEquals(7, activity.downloadId);
        assertEquals("New song", activity.downloadMessage);
    }

    @Test
    public void boxGoneShowsTheErrorDialogAndScansAgain() throws Exception
    {
        // Stopping the box should clear the index, drop the session, open the retry dialog and
        // start a new scan.
        box.stop();
        Loop.until(() -> activity.connectionState == 0, 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(0, JNI.getInstance().getCount());
        assertNull(ThisApplication.session);
        // Clearing the scanner and waiting for a new one shows that a further scan is started on
        // its own.
        activity.deviceScanner = null;
        Loop.until(() -> activity.deviceScanner != null, 5);
        // Settings opens the Wi-Fi settings.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click's work is queued, so the looper must run before the started intent can be
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, intent.getAction());
    }

    @Test
    public void networkLostWhileConnectedDisconnects() throws Exception
    {
        // The broadcast below would go unheard before the receiver is registered.
        Loop.until(() -> activity.connectivityMonitor.registered, 5);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network info makes the next connectivity broadcast report the
        // network as lost.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Loop.until(() -> activity.connectionState == 0, 5);
    }
}
