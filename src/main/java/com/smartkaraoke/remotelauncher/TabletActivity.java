/*
 * The tablet screen: onCreate binds views, adapters and listeners, then starts a scan for the box.
 * The scan, the session and the connectivity monitor report back as messages to messageHandler,
 * which updates the public fields and calls the helpers here. The song list reads the JNI index,
 * and the queue and now-playing helpers look songs up in that index by id. The timer is kept as an
 * end time on the elapsedRealtime clock and redrawn by ActivityTask ticks. Fields are public and
 * several helpers are static and take the activity, so the handler and the tasks read and write
 * this screen's state directly.
 */
package com.smartkaraoke.remotelauncher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.InetAddress;
import java.util.ArrayList;

import unnamed.ActivityTask;
import unnamed.CallbackTask;
import unnamed.ConnectDialog;
import unnamed.ConnectivityMonitor;
import unnamed.DeviceScanner;
import unnamed.LoadingDialog;
import unnamed.Song;
import unnamed.SongAdapter;
import unnamed.SongListReceiver;
import unnamed.TabSwitcher;
import unnamed.TabletMessageHandler;

/**
 * The tablet screen. TabletMessageHandler drives it from what the box reports; connectionState is
 * 0 while disconnected, 1 while loading and 2 when connected.
 */
public final class TabletActivity extends Activity implements TextWatcher, ConnectivityMonitor.Listener
{
    public TabletMessageHandler messageHandler;
    public ConnectivityMonitor connectivityMonitor;
    public DeviceScanner deviceScanner;
    public int connectionState;
    /**
     * True when startLoading was given an address in 192.168.43.x.
     */
    public boolean hotspotMode;
    public int statusCode;
    public int language;

    public View header;
    public Button firstTabButton;
    public Button secondTabButton;
    public Button thirdTabButton;
    public Button fourthTabButton;
    public Switch toggleSwitch;
    public boolean toggleListenerEnabled = true;
    public ViewFlipper tabFlipper;
    public TabSwitcher tabSwitcher;
    /**
     * Index of the shown ViewFlipper child; 3 is the room tab.
     */
    public int currentTab;
    public int tabCount = 1;
    /**
     * Hides the first tab button and makes tab 1 the fallback when the room tab is left.
     */
    public boolean songListTabRemoved;
    public boolean firstExtraTabEnabled;
    public boolean secondExtraTabEnabled;
    public PopupMenu menuPopup;

    public EditText searchInput;
    public EditText secondSearchInput;
    public EditText thirdSearchInput;
    public boolean searchPending;
    public boolean secondSearchPending;
    public boolean thirdSearchPending;
    /**
     * The text last typed into searchInput and last passed to the index filter.
     */
    public String filterText = "";
    public int songCount;
    public SongAdapter songAdapter;
    public SongAdapter queueAdapter;
    /**
     * Backing lists of the two ArrayAdapters below; after changing them, notifyDataSetChanged must
     * be called for the list views to follow.
     */
    public final ArrayList<Song> searchResults = new ArrayList<Song>();
    public final ArrayList<Song> topSongs = new ArrayList<Song>();
    public ArrayAdapter<Song> searchResultAdapter;
    public ArrayAdapter<Song> topSongAdapter;
    public ListView searchResultList;
    public ListView topSongList;
    public ListView suggestionList;
    public TextView upNextText;
    public String imageBaseUrl;

    public ImageView nowPlayingImage;
    public TextView nowPlayingText;
    public Button playButton;
    public boolean isPlaying;
    public View progressLayout;
    public SeekBar progressBar;
    public TextView progressText;
    public boolean userSeeking;

    public boolean roomControlEnabled;
    public boolean roomPanelVisible;
    public View roomPanel;
    public TextView modeText;
    public TextView firstLevelText;
    public TextView secondLevelText;
    public TextView thirdLevelText;
    public TextView firstSettingText;
    public TextView secondSettingText;
    public TextView thirdSettingText;
    public TextView fourthSettingText;
    public TextView fifthSettingText;
    public TextView timerText;
    public boolean timerActive;
    public boolean timerRunning;
    public boolean timerStopPending;
    /**
     * Timer length in seconds; 15 puts the end time 15000 ms ahead in startTimer.
     */
    public int timerValue = 15;
    /**
     * End instant in milliseconds on the elapsedRealtime clock, and 0 after resetTimer.
     */
    public long timerEndTime;
    /**
     * Built once, so removeCallbacks is given the same objects that were posted.
     */
    public ActivityTask timerTask;
    public ActivityTask stopTimerTask;

    public ProgressDialog connectingDialog;
    public AlertDialog connectionErrorDialog;
    public ConnectDialog connectDialog;
    public LoadingDialog loadingDialog;
    public ProgressDialog downloadDialog;
    /**
     * ActivityTask kind 6 reads these when it shows the download dialog, and DownloadTask sets
     * both before posting that task.
     */
    public String downloadMessage;
    public int downloadId;

    @Override
    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tablet);
        header = findViewById(R.id.header);
        firstTabButton = findViewById(R.id.firstTabButton);
        secondTabButton = findViewById(R.id.secondTabButton);
        thirdTabButton = findViewById(R.id.thirdTabButton);
        fourthTabButton = findViewById(R.id.fourthTabButton);
        toggleSwitch = findViewById(R.id.toggleSwitch);
        tabFlipper = findViewById(R.id.tabFlipper);
        searchInput = findViewById(R.id.searchInput);
        secondSearchInput = findViewById(R.id.secondSearchInput);
        thirdSearchInput = findViewById(R.id.thirdSearchInput);
        searchResultList = findViewById(R.id.searchResultList);
        topSongList = findViewById(R.id.topSongList);
        suggestionList = findViewById(R.id.suggestionList);
        upNextText = findViewById(R.id.upNextText);
        nowPlayingImage = findViewById(R.id.nowPlayingImage);
        nowPlayingText = findViewById(R.id.nowPlayingText);
        playButton = findViewById(R.id.playButton);
        progressLayout = findViewById(R.id.progressLayout);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        roomPanel = findViewById(R.id.roomPanel);
        modeText = findViewById(R.id.modeText);
        firstLevelText = findViewById(R.id.firstLevelText);
        secondLevelText = findViewById(R.id.secondLevelText);
        thirdLevelText = findViewById(R.id.thirdLevelText);
        firstSettingText = findViewById(R.id.firstSettingText);
        secondSettingText = findViewById(R.id.secondSettingText);
        thirdSettingText = findViewById(R.id.thirdSettingText);
        fourthSettingText = findViewById(R.id.fourthSettingText);
        fifthSettingText = findViewById(R.id.fifthSettingText);
        timerText = findViewById(R.id.timerText);

        // The saved language index from private preferences, or 0 when none has been saved.
        language = getSharedPreferences("smart_karaoke_remote", MODE_PRIVATE).getInt("key_language", 0);
        // The handler is created before the tasks that use it and before resetState, which sends
        // messages through it directly.
        messageHandler = new TabletMessageHandler(this);

        // The song list and the queue use the same SongAdapter class, told apart by the flag.
        songAdapter = new SongAdapter(this, true);
        ((ListView) findViewById(R.id.songList)).setAdapter(songAdapter);
        queueAdapter = new SongAdapter(this, false);
        ((ListView) findViewById(R.id.queueList)).setAdapter(queueAdapter);
        searchResultAdapter = new ArrayAdapter<Song>(this, android.R.layout.simple_list_item_1, searchResults);
        searchResultList.setAdapter(searchResultAdapter);
        topSongAdapter = new ArrayAdapter<Song>(this, android.R.layout.simple_list_item_1, topSongs);
        topSongList.setAdapter(topSongAdapter);
        // Only the first search box drives the index filter; the other two get no watcher here.
        searchInput.addTextChangedListener(this);

        tabSwitcher = new TabSwitcher(this);
        firstTabButton.setOnClickListener(tabSwitcher);
        secondTabButton.setOnClickListener(tabSwitcher);
        thirdTabButton.setOnClickListener(tabSwitcher);
        fourthTabButton.setOnClickListener(tabSwitcher);

        loadingDialog = new LoadingDialog(this);
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setTitle(R.string.youtube_download);
        timerTask = new ActivityTask(this, 1);
        stopTimerTask = new ActivityTask(this, 2);
        // Registration is queued on the monitor's executor, so it may finish after onCreate
        // returns.
        connectivityMonitor = new ConnectivityMonitor(this, this);
        connectivityMonitor.register();

        // These calls run last because they need every view and adapter. With all tab flags false,
        // only the first tab button starts visible, tab 0 is shown and all box state starts
        // cleared.
        updateLayout(this);
        tabSwitcher.selectTab(0);
        resetState();
        // Scanning for the box starts with the screen.
        messageHandler.obtainMessage(9).sendToTarget();
    }

    @Override
    protected final void onDestroy()
    {
        connectivityMonitor.unregister();
        if (deviceScanner != null)
        {
            // Once running is false, the scanner ends within a second and posts nothing.
            deviceScanner.running = false;
        }
        if (ThisApplication.session != null)
        {
            // As in a disconnect, the session may post nothing more to this screen.
            synchronized (ThisApplication.session.lock)
            {
                ThisApplication.session.handler = null;
            }
            // The closing gets its own thread and the session object itself, because the next line
            // clears the shared field.
            new Thread(new CallbackTask(7, ThisApplication.session)).start();
            ThisApplication.session = null;
        }
        // null removes every pending message and runnable, such as timer ticks and a delayed stop,
        // so none of them runs against a destroyed screen.
        messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Starts the session with the box at address. An address in 192.168.43.x is the tablet's own
     * hotspot; an address that cannot be used disconnects at once (what 3).
     */
    public static void startLoading(TabletActivity activity, String address)
    {
        activity.connectionState = 1;
        // The progress dialog is created once and reused on later attempts.
        if (activity.connectingDialog == null)
        {
            activity.connectingDialog = new ProgressDialog(activity);
            activity.connectingDialog.setMessage(activity.getString(R.string.connecting));
        }
        activity.connectingDialog.show();
        activity.hotspotMode = address.startsWith("192.168.43.");
        try
        {
            // Messages from the session go to this screen's handler; any failure to resolve the
            // address or start the session falls to the catch.
            ThisApplication.session = new SongListReceiver(InetAddress.getByName(address), activity.messageHandler);
            ThisApplication.session.start();
        }
        catch (Exception e)
        {
            activity.messageHandler.obtainMessage(3).sendToTarget();
        }
    }

    // Shows the tab buttons of the tabs that the box has turned on.
    public static void updateLayout(TabletActivity activity)
    {
        activity.firstTabButton.setVisibility(activity.songListTabRemoved ? View.GONE : View.VISIBLE);
        activity.secondTabButton.setVisibility(activity.firstExtraTabEnabled ? View.VISIBLE : View.GONE);
        activity.thirdTabButton.setVisibility(activity.secondExtraTabEnabled ? View.VISIBLE : View.GONE);
        activity.fourthTabButton.setVisibility(activity.roomControlEnabled ? View.VISIBLE : View.GONE);
    }

    public static void refreshTab(TabletActivity activity)
    {
        // currentTab is used directly as the ViewFlipper child index.
        activity.tabFlipper.setDisplayedChild(activity.currentTab);
    }

    // Clears what the box reported: queue, now playing, search results, top songs, progress, timer.
    public final void resetState()
    {
        // handleMessage is called directly, here and below, so the updates happen at once on the
        // calling thread instead of being queued; null through message 25 empties the queue
        // display.
        updateQueueIds(null);
        nowPlayingText.setText(R.string.please_select_song);
        nowPlayingImage.setImageBitmap(ThisApplication.defaultCover);
        searchResults.clear();
        searchResultAdapter.notifyDataSetChanged();
        topSongs.clear();
        topSongAdapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.INVISIBLE);
        // The timer goes back to idle as what 1000 without a timer leaves it.
        messageHandler.handleMessage(messageHandler.obtainMessage(1000));
        // Cancels a delayed timer stop that is still waiting in the handler.
        messageHandler.removeCallbacks(stopTimerTask);
    }

    /**
     * Hides the soft keyboard of the window that view belongs to.
     */
    public final void hideKeyboard(View view)
    {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // The queue becomes the index songs with those ids, shown as what 25 shows a queue; null
    // empties it.
    public final void updateQueueIds(int[] ids)
    {
        ArrayList<Song> songs = new ArrayList<Song>();
        // Ids missing from the index are skipped: ids {5, 99, 7} with no song 99 give songs 5 and
        // 7, in that order.
        for (int i = 0; ids != null && i < ids.length; ++i)
        {
            Song song = JNI.getInstance().find(ids[i]);
            if (song != null)
            {
                songs.add(song);
            }
        }
        // An empty result is sent as null, so a list of only unknown ids clears the queue just as
        // null does.
        messageHandler.handleMessage(messageHandler.obtainMessage(25, songs.isEmpty() ? null : songs.toArray(new Song[0])));
    }

    // Shows the index song with that id as now playing, with the default cover.
    public final void showSong(int id)
    {
        Song song = JNI.getInstance().find(id);
        // An id that is not in the index leaves the current display as it is.
        if (song != null)
        {
            nowPlayingText.setText(song.toString().toUpperCase());
            nowPlayingImage.setImageBitmap(ThisApplication.defaultCover);
        }
    }

    /**
     * Puts the "--" placeholder into the mode view, the three level views and the five setting
     * views.
     */
    public final void clearRoomControls()
    {
        for (TextView view : new TextView[] {modeText, firstLevelText, secondLevelText, thirdLevelText, firstSettingText,
            secondSettingText, thirdSettingText, fourthSettingText, fifthSettingText})
        {
            view.setText("--");
        }
    }

    public final void applyMode(int value)
    {
        modeText.setText(String.valueOf(value));
    }

    public final void applyFirstSetting(int value)
    {
        firstSettingText.setText(String.valueOf(value));
    }

    public final void applySecondSetting(int value)
    {
        secondSettingText.setText(String.valueOf(value));
    }

    public final void applyThirdSetting(int value)
    {
        thirdSettingText.setText(String.valueOf(value));
    }

    public final void applyFourthSetting(int value)
    {
        fourthSettingText.setText(String.valueOf(value));
    }

    public final void applyFifthSetting(int value)
    {
        fifthSettingText.setText(String.valueOf(value));
    }

    // Leaves the room tab when it is the current one.
    public final void hideRoomControls()
    {
        // Tab 3 is the room tab; the fallback is tab 1 when the song-list tab is removed, and tab
        // 0 otherwise.
        if (currentTab == 3)
        {
            tabSwitcher.selectTab(songListTabRemoved ? 1 : 0);
        }
    }

    /**
     * Shows the timer: "--" with no timer, the seconds left while it runs, its value with a
     * pending mark while a stop is delayed, else its value.
     */
    public final void refreshControls()
    {
        if (!timerActive)
        {
            timerText.setText("--");
        }
        else if (timerRunning)
        {
            // Whole seconds left, truncated and never below zero: 7400 ms left shows 7, 900 ms
            // shows 0, and an end already passed also shows 0.
            timerText.setText(String.valueOf(Math.max(0L, (timerEndTime - SystemClock.elapsedRealtime()) / 1000L)));
        }
        else if (timerStopPending)
        {
            // Shows, for example, "15 …" until stopTimerTask clears timerStopPending.
            timerText.setText(timerValue + " …");
        }
        else
        {
            timerText.setText(String.valueOf(timerValue));
        }
    }

    // The timer ends timerValue seconds from now and ticks each second.
    public final void startTimer()
    {
        // elapsedRealtime is not moved by wall-clock changes, so the countdown keeps its length.
        timerEndTime = SystemClock.elapsedRealtime() + timerValue * 1000L;
        // Removing first keeps a single tick chain when the timer restarts. The chain ends by
        // itself at any tick where timerRunning is false, so callers must set it for the ticks to
        // go on.
        messageHandler.removeCallbacks(timerTask);
        messageHandler.post(timerTask);
    }

    public final void resetTimer()
    {
        // Ends the tick chain; refreshControls is not called here, so the text changes at the next
        // refresh.
        messageHandler.removeCallbacks(timerTask);
        timerEndTime = 0L;
    }

    // A network lost while connected or loading disconnects.
    @Override
    public final void onConnectivityChanged(boolean connected)
    {
        // This arrives through ConnectivityChangeTask; a lost network is ignored when the screen
        // is already disconnected.
        if (!connected && connectionState != 0)
        {
            messageHandler.obtainMessage(3).sendToTarget();
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence text, int start, int count, int after)
    {
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int before, int count)
    {
    }

    // The song list keeps the index songs whose title contains the search text.
    @Override
    public final void afterTextChanged(Editable text)
    {
        // The empty artist text matches every artist, so only the title narrows the list; typing
        // "LOVE" keeps titles that contain "love" in any case.
        filterText = text.toString();
        JNI.getInstance().filter("", filterText);
        songAdapter.notifyDataSetChanged();
    }
}
