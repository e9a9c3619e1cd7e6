/*
 * Handles numbered messages on the thread whose Looper it was created on, turning them into either
 * dialog button calls or UI and state changes on a TabletActivity. A handler built with no
 * argument (kind 0) forwards dialog clicks to a dialog held weakly in target. A handler built with
 * an activity (kind 1) reads and writes many of that activity's public fields, starts
 * ActivityTask, CallbackTask and DownloadTask threads, and schedules delayed messages on itself or
 * on the activity's messageHandler. What 1 sets up a connection and starts repeating work: what 2
 * every 15 seconds and, in hotspot mode, the what 34 check every 5 seconds. What 3 tears the
 * connection down, shows a retry dialog and queues a device scan (what 9) three seconds later. The
 * other cases take their data from arg1, arg2 and obj and apply it to the screen.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.smartkaraoke.remotelauncher.JNI;
import com.smartkaraoke.remotelauncher.R;
import com.smartkaraoke.remotelauncher.TabletActivity;
import com.smartkaraoke.remotelauncher.ThisApplication;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Both the class and handleMessage are final, so behaviour depends only on the kind chosen at
 * construction.
 */
public final class TabletMessageHandler extends Handler {
    /**
     * Holds a TabletActivity in kind 1 and is cast to WeakReference in kind 0. The no-argument
     * constructor leaves it null, so a button message reaching kind 0 before it is assigned fails
     * with a NullPointerException on get().
     */
    public Object target;
    /**
     * Fixed at construction. Only 0 selects dialog forwarding; any other value goes to the
     * switch's default branch, and the activity constructor uses 1.
     */
    public final int kind;

    /**
     * The implicit no-Looper Handler constructor attaches to the calling thread's Looper, so this
     * must be built on a thread that has one, such as the UI thread.
     */
    public TabletMessageHandler(TabletActivity tabletActivity) {
        kind = 1;
        target = tabletActivity;
    }

    /**
     * Dialog-forwarding mode; target stays null here until something assigns it.
     */
    public TabletMessageHandler() {
        kind = 0;
    }

    /**
     * Dispatches first by kind, then by msg.what; unknown what values have no effect. Some cases
     * end with break and some with return; both behave the same here because nothing follows the
     * switch.
     */
    @Override
    public final void handleMessage(Message msg) {
        // Only the hotspot check (what 34) fills hotspotAddress.
        String hotspotAddress = "";
        switch (kind) {
            case 0:
                // Dialog mode: target holds a weak reference to the dialog
                switch (msg.what) {
                    // The dialog passed on comes from the weak reference and is null once it has
                    // been collected.
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_POSITIVE:
                        ((DialogInterface.OnClickListener) msg.obj).onClick((DialogInterface) ((WeakReference) target).get(), msg.what);
                        break;
                    // The DialogInterface button constants are negative (-1, -2, -3), so the
                    // positive what 1 cannot clash with them. This case dismisses the dialog
                    // carried in msg.obj, not the weakly held one, so msg.obj must be a
                    // DialogInterface.
                    case 1:
                        ((DialogInterface) msg.obj).dismiss();
                        break;
                }
                // Ends kind 0 handling without reaching the activity branch; other what values are
                // ignored here.
                return;
            default:
                // Every case below relies on this cast, so target must be a TabletActivity
                // whenever kind is not 0.
                TabletActivity activity = (TabletActivity) target;
                switch (msg.what) {
                    case 1:
                        // Runs only when JNI reports a connection for this activity. If
                        // checkConnect returns false, no state changes and no follow-up messages
                        // are scheduled.
                        if (JNI.getInstance().checkConnect(activity)) {
                            activity.resetState();
                            // What 9 and what 32 act only while connectionState is 0, so they do
                            // nothing from here on until what 3 sets it back to 0.
                            activity.connectionState = 2;

                            if (activity.connectingDialog != null && activity.connectingDialog.isShowing()) {
                                activity.connectingDialog.dismiss();
                            }
                            // The filter text is cleared and the empty value passed to JNI before
                            // the count is read, so songCount is taken after an empty filter has
                            // been applied.
                            activity.filterText = "";
                            JNI.getInstance().filter("", activity.filterText);
                            activity.songCount = JNI.getInstance().getCount();

                            // When what 49 has removed the song list tab, its adapter is not
                            // refreshed.
                            if (!activity.songListTabRemoved) {
                                activity.songAdapter.notifyDataSetChanged();
                            }
                            activity.upNextText.setText(activity.getString(R.string.up_next) + " (" + activity.queueAdapter.getCount() + ")");
                            activity.searchInput.setText("");
                            // ActivityTask codes 4 and 3 start at once on separate threads; code 3
                            // is started once more two seconds later through what 55.
                            new Thread(new ActivityTask(activity, 4)).start();
                            new Thread(new ActivityTask(activity, 3)).start();

                            // What 55 and what 41 go to the activity's messageHandler, while what
                            // 2 and what 34 go to this handler. What 55 and what 41 both fire 2000
                            // ms after the connect.
                            Handler handler = activity.messageHandler;
                            handler.sendMessageDelayed(handler.obtainMessage(55), 2000);
                            new Thread(new ActivityTask(activity, 5)).start();
                            new Thread(new ActivityTask(activity, 7)).start();

                            // The first what 2 fires after 3 seconds and then re-arms itself every
                            // 15 seconds, for example at 3 s, 18 s and 33 s after connect.
                            sendMessageDelayed(obtainMessage(2), 3000);
                            // The hotspot check is scheduled only in hotspot mode, first 5 seconds
                            // after connect, and it then keeps re-arming itself.
                            if (activity.hotspotMode) {
                                sendMessageDelayed(obtainMessage(34), 5000);
                            }
                            handler = activity.messageHandler;
                            handler.sendMessageDelayed(handler.obtainMessage(41), 2000);
                            break;
                        }
                        break;

                    case 2:
                        // Starts ActivityTask 12. It then removes pending what 2 messages from the
                        // activity's messageHandler and posts the next what 2 on this handler 15
                        // seconds later.
                        new Thread(new ActivityTask(activity, 12)).start();
                        activity.messageHandler.removeMessages(2);
                        sendMessageDelayed(obtainMessage(2), 15000);
                        break;

                    case 3:
                        // Disconnect path: it clears flags, restores the first tab's look,
                        // releases JNI data, drops the session, queues a rescan and shows the
                        // error dialog. Setting tabCount back to 1 undoes the increments made by
                        // what 23, 35, 56 and 57.
                        activity.songCount = 0;
                        activity.isPlaying = false;
                        activity.firstExtraTabEnabled = false;
                        activity.secondExtraTabEnabled = false;
                        activity.roomControlEnabled = false;
                        activity.roomPanelVisible = false;
                        activity.songListTabRemoved = false;
                        ThisApplication.connectRequested = false;
                        activity.tabCount = 1;
                        activity.hotspotMode = false;

                        activity.resetState();
                        // Setting 0 here lets the scan (what 9) and loading (what 32) cases act
                        // again.
                        activity.connectionState = 0;

                        if (activity.connectingDialog != null && activity.connectingDialog.isShowing()) {
                            activity.connectingDialog.dismiss();
                        }
                        // Hides the keyboard for the search input of the current tab. A tab index
                        // other than 0, 1 or 2 hides nothing. What 50 uses the same rule.
                        if (activity.currentTab == 0) {
                            activity.hideKeyboard(activity.searchInput);
                        } else if (activity.currentTab == 1) {
                            activity.hideKeyboard(activity.secondSearchInput);
                        } else if (activity.currentTab == 2) {
                            activity.hideKeyboard(activity.thirdSearchInput);
                        }
                        activity.secondSearchPending = false;
                        activity.thirdSearchPending = false;
                        activity.searchPending = false;
                        // What 46 sets this to false before it checks the switch; the disconnect
                        // sets it back to true.
                        activity.toggleListenerEnabled = true;

                        activity.secondSearchInput.setText("");
                        activity.thirdSearchInput.setText("");
                        activity.suggestionList.setVisibility(View.GONE);

                        if (activity.menuPopup != null) {
                            activity.menuPopup.dismiss();
                        }
                        // The first tab button gets the primary color with white text, and the
                        // other three get the light color with black text. This matches the switch
                        // to tab 0 a few lines below.
                        ViewColors.tintBackground(activity, R.color.colorPrimary, activity.firstTabButton);
                        ViewColors.tintBackground(activity, R.color.light, activity.secondTabButton);
                        ViewColors.tintBackground(activity, R.color.light, activity.thirdTabButton);
                        ViewColors.tintBackground(activity, R.color.light, activity.fourthTabButton);
                        activity.firstTabButton.setTextColor(activity.getResources().getColor(R.color.white));
                        activity.secondTabButton.setTextColor(activity.getResources().getColor(R.color.black));
                        activity.thirdTabButton.setTextColor(activity.getResources().getColor(R.color.black));
                        activity.fourthTabButton.setTextColor(activity.getResources().getColor(R.color.black));

                        activity.clearRoomControls();
                        activity.currentTab = 0;
                        activity.tabSwitcher.selectTab(0);

                        // What 26 puts this base in front of song ids when it builds image URLs,
                        // so it is cleared along with the connection.
                        activity.imageBaseUrl = null;
                        JNI.getInstance().releaseData();
                        activity.songAdapter.notifyDataSetChanged();
                        // The session's handler is cleared under the session's lock, then
                        // CallbackTask 7 is started with the session, and the static reference is
                        // set to null.
                        if (ThisApplication.session != null) {
                            synchronized (ThisApplication.session.lock) {
                                ThisApplication.session.handler = null;
                            }
                            new Thread(new CallbackTask(7, ThisApplication.session)).start();
                            ThisApplication.session = null;
                        }
                        // Queues a device scan (what 9) on the activity's messageHandler 3 seconds
                        // after the disconnect.
                        activity.messageHandler.sendMessageDelayed(activity.messageHandler.obtainMessage(9), 3000);

                        // A repeated what 3 while the error dialog is still showing does not stack
                        // a second dialog; the rest of the teardown above has already run.
                        if (activity.connectionErrorDialog == null || !activity.connectionErrorDialog.isShowing()) {
                            String message = activity.getString(R.string.connection_error_msg);
                            // arg1 == 1 switches to the wait-for-app-start message; any other
                            // value keeps the connection error text.
                            if (msg.arg1 == 1) {
                                message = activity.getString(R.string.wait_app_start);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // Retry is wired to DialogButtonListener code 0 on this handler; the
                            // settings button uses code 1.
                            builder.setMessage(message).setTitle(R.string.connection_error).setPositiveButton(R.string.retry, new
                                    DialogButtonListener(this, 0));
                            // The settings button is left out on devices whose model starts with "st"
                            if (!Build.MODEL.toLowerCase().replace(" ", "").startsWith("st")) {
                                builder.setNegativeButton(R.string.settings, new DialogButtonListener(this, 1));
                            }
                            activity.connectionErrorDialog = builder.create();
                            // Neither the back key nor an outside touch closes it, so it stays
                            // until one of its buttons is pressed.
                            activity.connectionErrorDialog.setCancelable(false);
                            activity.connectionErrorDialog.setCanceledOnTouchOutside(false);
                            activity.connectionErrorDialog.show();
                            break;
                        }
                        break;

                    case 4:
                        // When present, msg.obj must be an int[] of queue ids. A null obj is
                        // passed on as null.
                        if (msg.obj != null) {
                            activity.updateQueueIds((int[]) msg.obj);
                        } else {
                            activity.updateQueueIds(null);
                        }
                        break;

                    case 7:
                        // Stores arg1 unchanged; nothing else is updated here.
                        activity.statusCode = msg.arg1;
                        break;

                    case 9:
                        Log.d("SMART_KARAOKE_REMOTE", "SCAN");
                        // Scans only while disconnected. Any current scanner is told to stop and
                        // is dropped before a new DeviceScanner starts, so the field refers to at
                        // most one scanner.
                        if (activity.connectionState == 0) {
                            if (activity.deviceScanner != null) {
                                activity.deviceScanner.running = false;
                                activity.deviceScanner = null;
                            }
                            activity.deviceScanner = new DeviceScanner(activity);
                            activity.deviceScanner.start();
                        }
                        break;

                    case 14:
                        // Only arg1 == 1 shows the pause icon and text and marks the activity as
                        // playing; any other value shows play.
                        if (msg.arg1 == 1) {
                            activity.isPlaying = true;

                            activity.playButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(activity, R.drawable
                                    .ic_pause_tablet), null, null);
                            activity.playButton.setText(R.string.btn_pause_text);
                            break;
                        }
                        activity.isPlaying = false;
                        activity.playButton.setCompoundDrawablesWithIntrinsicBounds(null, DrawableUtils.getDrawable(activity, R.drawable
                                .ic_play_tablet), null, null);
                        activity.playButton.setText(R.string.btn_play_text);
                        break;

                    case 15:
                        // arg1 is passed to showSong as a song id.
                        activity.showSong(msg.arg1);
                        break;

                    case 16:
                        if (msg.arg1 != activity.language) {
                            activity.language = msg.arg1;
                            // The language is saved only when it changes, and commit() writes
                            // synchronously on this thread.
                            SharedPreferences.Editor editor = ThisApplication.appContext.getSharedPreferences("smart_karaoke_remote", Context.MODE_PRIVATE).edit();
                            editor.putInt("key_language", msg.arg1);
                            editor.commit();
                        }
                        break;

                    case 23:
                        // Only arg1 == 1 enables the tab and raises tabCount. Repeated messages
                        // keep raising it, and only what 3 resets it to 1.
                        if (msg.arg1 == 1) {
                            activity.firstExtraTabEnabled = true;
                            activity.tabCount++;
                            break;
                        }
                        break;

                    case 24:
                        Song song = (Song) msg.obj;
                        // The progress row is hidden but keeps its space.
                        activity.progressLayout.setVisibility(View.INVISIBLE);
                        // A null song resets the now-playing area to the default cover and the
                        // select-a-song prompt.
                        if (song != null) {
                            String title = song.title;
                            int id = song.id;
                            // Ids below 1000000 are shown through the activity's own song lookup
                            if (id < 1000000) {
                                activity.showSong(id);
                                break;
                            }
                            // Title and artist are joined with " - " and upper-cased; for example,
                            // title "a" and artist "b" show as "A - B".
                            activity.nowPlayingText.setText((title + " - " + song.artist).toUpperCase());
                            // Titles that start with [soundcloud], in any letter case, get the
                            // shared soundcloud cover. Otherwise the image loads from imageUrl
                            // only when it is non-empty; when it is empty, the previous image
                            // stays.
                            if (title.toLowerCase().startsWith("[soundcloud]")) {
                                activity.nowPlayingImage.setImageBitmap(ThisApplication.soundcloudCover);
                            } else if (!StringUtils.isEmpty(song.imageUrl)) {
                                ImageLoader.load(ThisApplication.appContext, activity.nowPlayingImage, song.imageUrl);
                            }
                            break;
                        } else {
                            activity.nowPlayingImage.setImageBitmap(ThisApplication.defaultCover);
                            activity.nowPlayingText.setText(R.string.please_select_song);
                            break;
                        }

                    case 25:
                        Song[] queue = (Song[]) msg.obj;
                        SongAdapter queueAdapter = activity.queueAdapter;
                        // songIds is cleared before the new songs are set, so a null or empty
                        // queue leaves the adapter with no ids.
                        queueAdapter.songIds = null;
                        queueAdapter.songs = queue;
                        int count = 0;

                        if (queue != null && queue.length > 0) {
                            // Ids are copied in queue order, one per song; for example, songs with
                            // ids 7 and 9 give songIds {7, 9}. Every entry must be non-null or
                            // this loop throws.
                            queueAdapter.songIds = new int[queue.length];
                            while (count < queue.length) {
                                queueAdapter.songIds[count] = queue[count].id;
                                count++;
                            }
                        }
                        queueAdapter.notifyDataSetChanged();

                        // The count is read after the adapter refresh, so the label reflects the
                        // new queue.
                        activity.upNextText.setText(activity.getString(R.string.up_next) + " (" + activity.queueAdapter.getCount() + ")");
                        break;

                    case 26:
                        // Search results: the loading dialog is hidden if it is showing, the old
                        // results are cleared, and the new ones are added in order.
                        if (activity.loadingDialog != null && activity.loadingDialog.dialog != null && activity.loadingDialog.dialog.isShowing()) {
                            activity.loadingDialog.hide();
                        }
                        activity.searchResults.clear();
                        if (msg.obj != null) {
                            Song[] data = (Song[]) msg.obj;
                            if (data.length > 0) {
                                for (int i = 0; i < data.length; i++) {
                                    // Only ids from 0 to 999999 get an image URL, made by
                                    // appending the id to imageBaseUrl; for example, base "x/" and
                                    // id 42 give "x/42". Other ids keep their existing imageUrl.
                                    if (data[i].id >= 0 && data[i].id < 1000000) {
                                        data[i].imageUrl = activity.imageBaseUrl + data[i].id;
                                    }
                                    activity.searchResults.add(data[i]);
                                }
                            }
                        }
                        activity.searchResultAdapter.notifyDataSetChanged();

                        if (activity.loadingDialog != null) {
                            activity.loadingDialog.hide();
                        }
                        // Scrolls back to the top only when the list has entries.
                        if (activity.searchResultList.getCount() > 0) {
                            activity.searchResultList.smoothScrollToPosition(0);
                            break;
                        }
                        break;

                    case 28:
                        // Starts CallbackTask 12 with this handler.
                        new Thread(new CallbackTask(12, this)).start();
                        break;

                    case 32:
                        // While disconnected, starts loading with the string in msg.obj; once
                        // connected, the message is ignored.
                        if (activity.connectionState == 0) {
                            TabletActivity.startLoading(activity, (String) msg.obj);
                            return;
                        }
                        break;

                    case 33:
                        Log.d("SMART_KARAOKE_REMOTE", "STOP FIND DEVICE");
                        // Stops any scanner, removes queued scans and queues a single new scan 5
                        // seconds later, so a burst of what 33 messages leaves just one pending
                        // scan from this path.
                        if (activity.deviceScanner != null) {
                            activity.deviceScanner.running = false;
                            activity.deviceScanner = null;
                        }
                        activity.messageHandler.removeMessages(9);
                        activity.messageHandler.sendMessageDelayed(activity.messageHandler.obtainMessage(9), 5000);
                        break;

                    case 34:
                        if (activity.hotspotMode) {
                            // Look for a local IPv4 address in the 192.168.43.x hotspot range
                            try {
                                ArrayList<String> ips = new ArrayList<>();
                                // Every non-loopback IPv4 address of every interface is collected
                                // first; IPv6 addresses are skipped.
                                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                    for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                                        if (!address.isLoopbackAddress() && (address instanceof Inet4Address)) {
                                            ips.add(address.getHostAddress().toUpperCase());
                                        }
                                    }
                                }
                                if (ips.size() > 0) {
                                    // The first collected address that begins with the prefix is
                                    // used, and the break ends the search at that match.
                                    for (String ip : ips) {
                                        if (ip.startsWith("192.168.43.")) {
                                            hotspotAddress = ip;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // If no 192.168.43.x address is found, or enumeration throws and is
                            // caught above, hotspotAddress stays empty and what 3 disconnects at
                            // once.
                            if (StringUtils.isEmpty(hotspotAddress)) {
                                activity.messageHandler.obtainMessage(3).sendToTarget();
                            }
                        }
                        // Re-armed every 5 seconds on the activity's messageHandler even when
                        // hotspotMode is false, in which case each check only re-arms. It is also
                        // re-armed after a what 3 has just been sent.
                        activity.messageHandler.sendMessageDelayed(activity.messageHandler.obtainMessage(34), 5000);

                        break;

                    case 35:
                        // Same rule as what 23: only arg1 == 1 raises tabCount, and each such
                        // message raises it again.
                        if (msg.arg1 == 1) {
                            activity.secondExtraTabEnabled = true;
                            activity.tabCount++;
                        }
                        break;

                    case 36:
                        // Top songs: the visible list always takes the latest array. The static
                        // cache keeps only the first non-empty array it receives and is not
                        // replaced later.
                        if (activity.loadingDialog != null && activity.loadingDialog.dialog != null && activity.loadingDialog.dialog.isShowing()) {
                            activity.loadingDialog.hide();
                        }
                        activity.topSongs.clear();
                        if (msg.obj != null) {
                            Song[] songs = (Song[]) msg.obj;
                            if (songs.length > 0) {
                                if (ThisApplication.cachedTopSongs == null) {
                                    ThisApplication.cachedTopSongs = songs;
                                }
                                for (int i = 0; i < songs.length; i++) {
                                    activity.topSongs.add(songs[i]);
                                }
                            }
                        }
                        activity.topSongAdapter.notifyDataSetChanged();

                        // Scrolls to the top only when the list is not empty.
                        if (activity.topSongList.getCount() > 0) {
                            activity.topSongList.smoothScrollToPosition(0);
                        }
                        break;

                    case 39:
                        if (!activity.userSeeking) {
                            // arg1 and arg2 are divided by 1000 for the bar, while the text is
                            // formatted from the raw values. For example, arg1 65000 and arg2
                            // 180000 give progress 65 of max 180. Nothing updates while the user
                            // is seeking, when either value is below 1000, or when the position
                            // exceeds the duration.
                            final int position = msg.arg1 / 1000;
                            int duration = msg.arg2 / 1000;
                            if (position > 0 && duration > 0 && position <= duration) {
                                final String timeText = StringUtils.formatTime(msg.arg1) + " | " + StringUtils.formatTime(msg.arg2);
                                // Shows the progress row, which what 24 hides, on the first valid
                                // update.
                                if (activity.progressLayout.getVisibility() == View.INVISIBLE) {
                                    activity.progressLayout.setVisibility(View.VISIBLE);
                                }
                                // Sets the maximum only when the duration has changed.
                                if (activity.progressBar.getMax() != duration) {
                                    activity.progressBar.setMax(duration);
                                }
                                activity.progressBar.setProgress(position);
                                activity.progressText.setText(timeText);
                            }
                        }
                        break;

                    case 41:
                        // Refreshes the layout once the connection setup has settled, two seconds
                        // after what 1.
                        TabletActivity.updateLayout(activity);
                        break;

                    case 45:
                        // arg1 == 1 also sets the static connectRequested flag, which what 3
                        // clears. A new ConnectDialog is built on every message, but it is not
                        // shown here.
                        if (msg.arg1 == 1) {
                            ThisApplication.connectRequested = true;
                        }
                        activity.connectDialog = new ConnectDialog(activity);
                        activity.connectDialog.setCancelable(true);
                        activity.connectDialog.setCanceledOnTouchOutside(true);
                        break;

                    case 46:
                        // The listener flag is set to false before the switch is checked; what 3
                        // sets it back to true.
                        activity.toggleListenerEnabled = false;
                        activity.toggleSwitch.setChecked(true);
                        break;

                    case 49:
                        // Only arg1 == 1 removes the song list tab: tabCount drops by one and tab
                        // 1 is selected. After that, what 1 stops refreshing the song adapter.
                        if (msg.arg1 == 1) {
                            activity.songListTabRemoved = true;
                            activity.tabCount--;
                            activity.tabSwitcher.selectTab(1);
                            break;
                        }
                        break;

                    case 50:
                        // Hides the keyboard of the current tab's search input, using the same tab
                        // rule as what 3.
                        if (activity.currentTab == 0) {
                            activity.hideKeyboard(activity.searchInput);
                            return;
                        } else if (activity.currentTab == 1) {
                            activity.hideKeyboard(activity.secondSearchInput);
                            return;
                        } else if (activity.currentTab == 2) {
                            activity.hideKeyboard(activity.thirdSearchInput);
                            return;
                        } else {
                            return;
                        }
                    case 51:
                        // Starts a DownloadTask with the string in msg.obj and the value in arg1.
                        new Thread(new DownloadTask((String) msg.obj, msg.arg1)).start();
                        return;
                    case 52:
                        // Place the suggestion list right below the header
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(activity.header.getWidth(), activity.getResources().getDimensionPixelSize(R.dimen.suggestion_height));
                        int padding = activity.getResources().getDimensionPixelSize(R.dimen.tablet_header_padding);
                        // The top margin is twice the padding plus the header height; for example,
                        // padding 8 px and header 100 px give 116 px. Width and height are read
                        // from the header now, so it must already be laid out or they read as 0.
                        lp.setMargins(padding, (padding * 2) + activity.header.getHeight(), 0, 0);
                        activity.suggestionList.setLayoutParams(lp);
                        return;
                    case 55:
                        new Thread(new ActivityTask(activity, 3)).start();
                        return;
                    case 56:
                        // roomControlEnabled comes from arg1 == 1 and panel visibility from arg2
                        // == 1. tabCount rises by one only on a false-to-true change and falls
                        // only on a true-to-false change while above 1, so repeating the same
                        // value leaves it unchanged.
                        boolean wasEnabled = activity.roomControlEnabled;
                        activity.roomControlEnabled = msg.arg1 == 1;
                        if (activity.roomControlEnabled && !wasEnabled) {
                            activity.tabCount++;
                        } else if (!activity.roomControlEnabled && wasEnabled && activity.tabCount > 1) {
                            activity.tabCount--;
                        }

                        activity.roomPanelVisible = msg.arg2 == 1;

                        // When enabled, the controls are refreshed; otherwise they are hidden.
                        if (activity.roomControlEnabled) {
                            activity.refreshControls();
                        } else {
                            activity.hideRoomControls();
                        }

                        // Layout, panel visibility and tab are refreshed only after both flags
                        // have been updated.
                        TabletActivity.updateLayout(activity);
                        activity.roomPanel.setVisibility(activity.roomPanelVisible ? View.VISIBLE : View.GONE);
                        TabletActivity.refreshTab(activity);
                        return;
                    case 57:
                        // Uses the same tabCount rule as what 56, but the values come from a
                        // DeviceCapabilities object in msg.obj, which must not be null.
                        DeviceCapabilities capabilities = (DeviceCapabilities) msg.obj;
                        boolean wasRoomControlEnabled = activity.roomControlEnabled;
                        activity.roomControlEnabled = capabilities.enabled;
                        if (activity.roomControlEnabled && !wasRoomControlEnabled) {
                            activity.tabCount++;
                        } else if (!activity.roomControlEnabled && wasRoomControlEnabled && activity.tabCount > 1) {
                            activity.tabCount--;
                        }

                        activity.roomPanelVisible = capabilities.panelVisible;

                        // When disabled, the room controls are both hidden and cleared. When
                        // enabled, mode, levels and five settings are applied from the object, and
                        // the panel visibility is set.
                        if (!activity.roomControlEnabled) {
                            activity.hideRoomControls();
                        }
                        if (!capabilities.enabled) {
                            activity.clearRoomControls();
                        } else {
                            activity.applyMode(capabilities.mode);

                            // Negative levels are shown as "--"
                            activity.firstLevelText.setText(capabilities.firstLevel < 0 ? "--" : String.valueOf(capabilities.firstLevel));
                            activity.secondLevelText.setText(capabilities.secondLevel < 0 ? "--" : String.valueOf(capabilities.secondLevel));
                            activity.thirdLevelText.setText(capabilities.thirdLevel < 0 ? "--" : String.valueOf(capabilities.thirdLevel));

                            activity.applyFirstSetting(capabilities.firstSetting);
                            activity.applySecondSetting(capabilities.secondSetting);
                            activity.applyThirdSetting(capabilities.thirdSetting);

                            activity.roomPanel.setVisibility(activity.roomPanelVisible ? View.VISIBLE : View.GONE);
                            activity.applyFourthSetting(capabilities.fourthSetting);
                            activity.applyFifthSetting(capabilities.fifthSetting);
                        }

                        // Layout and tab are refreshed in both branches, after the room controls
                        // have been updated.
                        TabletActivity.updateLayout(activity);
                        TabletActivity.refreshTab(activity);
                        return;
                    case 58:
                        // arg2 is always stored as downloadId, and arg1 selects the outcome.
                        // Values -4, -3, -2 and -1 close the progress dialog and show an error
                        // dialog with DialogClickListener codes 4, 5, 6 and 7 in that order. 100
                        // shows a success dialog wired to this handler, 1 to 99 updates the
                        // progress text, and any other value does nothing.
                        activity.downloadId = msg.arg2;
                        if (msg.arg1 == -4) {
                            activity.downloadDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.youtube_download);
                            builder.setMessage(activity.getString(R.string.youtube_download_storage_full));
                            builder.setPositiveButton(R.string.ok, new DialogClickListener(4));
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            return;
                        } else if (msg.arg1 == -3) {
                            activity.downloadDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.youtube_download);
                            builder.setMessage(activity.getString(R.string.youtube_download_please_wait));
                            builder.setPositiveButton(R.string.ok, new DialogClickListener(5));
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            return;
                        } else if (msg.arg1 == -2) {
                            activity.downloadDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.youtube_download);
                            builder.setMessage(activity.getString(R.string.youtube_download_maximum_error));
                            builder.setPositiveButton(R.string.ok, new DialogClickListener(6));
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            return;
                        } else if (msg.arg1 == -1) {
                            activity.downloadDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.youtube_download);
                            builder.setMessage(activity.getString(R.string.youtube_download_error));
                            builder.setPositiveButton(R.string.ok, new DialogClickListener(7));
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            return;
                        } else if (msg.arg1 == 100) {
                            activity.downloadDialog.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setCancelable(true);
                            builder.setTitle(R.string.youtube_download);
                            builder.setMessage(activity.getString(R.string.youtube_download_success));
                            // Unlike the error dialogs, the success button goes to
                            // DialogButtonListener code 2 on this handler.
                            builder.setPositiveButton(R.string.ok, new DialogButtonListener(this, 2));
                            AlertDialog dialog = builder.create();
                            dialog.setCancelable(false);
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                            return;
                        } else if (msg.arg1 > 0 && msg.arg1 < 100) {
                            // The percentage is added after the stored message; for example, arg1
                            // 42 shows downloadMessage followed by " 42%".
                            activity.downloadDialog.setMessage(activity.downloadMessage + " " + msg.arg1 + "%");
                            return;
                        } else {
                            return;
                        }
                    case 1000:
                        // Timer state: a null state or a negative value turns the timer off,
                        // resets its value to 15 and clears the end time. Otherwise value and
                        // running are copied from the state.
                        PlaybackState state = (PlaybackState) msg.obj;
                        // The previous running flag and end time are captured before they are
                        // changed, so a stop can be measured against the old end time.
                        final boolean wasRunning = activity.timerRunning;
                        final long oldEndTime = activity.timerEndTime;
                        activity.timerActive = state != null && state.value >= 0;

                        if (!activity.timerActive) {
                            activity.timerRunning = false;
                            activity.timerStopPending = false;
                            activity.timerValue = 15;
                            activity.timerEndTime = 0L;
                            activity.resetTimer();
                            activity.refreshControls();
                            return;
                        }
                        activity.timerValue = state.value;
                        activity.timerRunning = state.running;
                        // A running state cancels any pending delayed stop and starts the timer.
                        if (activity.timerRunning) {
                            activity.timerStopPending = false;
                            activity.startTimer();
                            activity.refreshControls();
                            return;
                        }
                        if (activity.messageHandler != null) {
                            // A stopped state removes the queued timerTask and clears the end time
                            // before checking whether a delayed stop is due.
                            activity.messageHandler.removeCallbacks(activity.timerTask);
                            activity.timerEndTime = 0L;
                            // A timer stopped more than a second before its end gets a delayed stop
                            if (wasRunning && oldEndTime > 0L) {
                                // Example: if the old end is 5000 ms after elapsedRealtime, then
                                // now + 1000 is before the end, so timerStopPending is set and
                                // stopTimerTask runs 3000 ms later. If the end is only 500 ms
                                // away, the controls refresh right away.
                                if (SystemClock.elapsedRealtime() + 1000L < oldEndTime) {
                                    if (activity.messageHandler == null) {
                                        return;
                                    }
                                    activity.timerStopPending = true;
                                    // Any earlier stopTimerTask is removed first, so only one
                                    // delayed stop is pending.
                                    activity.messageHandler.removeCallbacks(activity.stopTimerTask);
                                    activity.messageHandler.postDelayed(activity.stopTimerTask, 3000L);
                                    activity.refreshControls();
                                    return;
                                }
                            }
                        }
                        activity.refreshControls();
                        return;
                    default:
                        return;
                }
        }
    }
}
