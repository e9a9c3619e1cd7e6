/*
 * Runs the whole program once, outside the normal test run: a KaraokeBox serves stubs/songs.txt
 * and TabletActivity connects to it. The main looper is advanced 50 ms at a time in step with real
 * time. When time is up, the test prints the shown screen and, if one is open, the latest dialog.
 * The activity is destroyed before the box stops, and the finally block stops the box even if the
 * run throws.
 */
package com.smartkaraoke.remotelauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.KaraokeBox;

/**
 * The program's start: the stand-in box on stubs/songs.txt and the tablet screen, the main looper
 * kept in step with real time for -Drun.seconds, then what the screen shows is printed. Its name
 * keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public final class TabletRun
{
    @Test
    public void run() throws Exception
    {
        KaraokeBox box = new KaraokeBox("stubs/songs.txt", null);
        box.start();
        try
        {
            ActivityController<TabletActivity> controller = Robolectric.buildActivity(TabletActivity.class).setup();
            // Integer.getInteger reads the run.seconds system property and uses 15 when it is
            // unset or not a number.
            long end = System.currentTimeMillis() + Integer.getInteger("run.seconds", 15) * 1000L;
            while (System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
                // Real sleeps let the box and the background threads work, while idleFor runs the
                // looper tasks due in the same 50 ms.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            print(controller.get().getWindow().getDecorView(), "");
            // Only the most recent dialog is checked, and only if it is still showing.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
            {
                System.out.println("Dialog:");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            controller.pause().stop().destroy();
        }
        finally
        {
            box.stop();
        }
    }

    // Prints the texts of the views shown and the rows of the lists shown.
    private static void print(View view, String indent)
    {
        // A hidden view is skipped along with everything inside it.
        if (!view.isShown())
        {
            return;
        }
        // A ListView is also a ViewGroup, but it is caught first, so its rows print once through
        // the adapter rather than through its child views.
        if (view instanceof ListView)
        {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); ++i)
            {
                System.out.println(indent + "  row: " + list.getItemAtPosition(i));
            }
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(indent + ((TextView) view).getText());
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
