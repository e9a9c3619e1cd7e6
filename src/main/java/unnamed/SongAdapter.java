/*
 * Feeds a list from one of two sources chosen once, at construction. One is JNI's loaded index,
 * read afresh on every call. The other is the songs array, which is set from outside.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.smartkaraoke.remotelauncher.JNI;

/**
 * The rows of the song index (from JNI) when index is set, else the songs given, with their ids in
 * songIds.
 */
public final class SongAdapter extends BaseAdapter
{
    public final Context context;
    public final boolean index;
    public Song[] songs;
    public int[] songIds;

    public SongAdapter(Context context, boolean index)
    {
        this.context = context;
        this.index = index;
    }

    @Override
    public final int getCount()
    {
        if (index)
        {
            return JNI.getInstance().getCount();
        }
        // A null array counts as empty, so the list shows no rows before songs are set.
        return songs == null ? 0 : songs.length;
    }

    @Override
    public final Object getItem(int position)
    {
        // In index mode the row is fetched from JNI by its position, not by song id.
        return index ? JNI.getInstance().get(position) : songs[position];
    }

    @Override
    public final long getItemId(int position)
    {
        // The position doubles as the id, so ids shift whenever the source changes.
        return position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            // The root of simple_list_item_1 is a TextView, which the cast below relies on.
            // Recycled views skip inflation.
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) view).setText(getItem(position).toString());
        return view;
    }
}
