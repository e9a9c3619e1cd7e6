/*
 * Turns a click into the index of the tab whose button was pressed. selectTab then records that
 * index as the activity's current tab, recolours all four buttons and asks the activity to
 * refresh. Calling selectTab directly has the same effect as a click.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import com.smartkaraoke.remotelauncher.R;
import com.smartkaraoke.remotelauncher.TabletActivity;

/**
 * The tab buttons' click listener. The selected tab's button is coloured primary with white text,
 * the others light with black text, as a disconnect leaves them.
 */
public final class TabSwitcher implements View.OnClickListener
{
    public final TabletActivity activity;

    public TabSwitcher(TabletActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view)
    {
        // Buttons are matched by identity, so a view that is none of the four changes nothing.
        Button[] buttons = buttons();
        for (int i = 0; i < buttons.length; ++i)
        {
            if (buttons[i] == view)
            {
                selectTab(i);
            }
        }
    }

    public final void selectTab(int index)
    {
        // This is set before refreshTab so that the refresh sees the new tab.
        activity.currentTab = index;
        Button[] buttons = buttons();
        for (int i = 0; i < buttons.length; ++i)
        {
            ViewColors.tintBackground(activity, i == index ? R.color.colorPrimary : R.color.light, buttons[i]);
            buttons[i].setTextColor(activity.getResources().getColor(i == index ? R.color.white : R.color.black));
        }
        TabletActivity.refreshTab(activity);
    }

    private Button[] buttons()
    {
        // Rebuilt on every call, so it always reads the activity's current button fields.
        return new Button[] {activity.firstTabButton, activity.secondTabButton, activity.thirdTabButton, activity.fourthTabButton};
    }
}
