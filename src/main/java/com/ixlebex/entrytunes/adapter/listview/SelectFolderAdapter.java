/*
 * Lists the music sources a playlist can take songs from as labelled rows, and on a tap passes the
 * playlist and the chosen source to the listener's onSwitchToAddMusicDetailFragment. Each row's
 * label comes from a fixed mapping of PlaylistFragment.SourceMusic values, and rows are recycled
 * through a holder kept in the view tag.
 */
package com.ixlebex.entrytunes.adapter.listview;

import android.annotation.SuppressLint;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.IPlaylistFragmentListener;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.ui.fragment.PlaylistFragment;

import java.util.List;

public class SelectFolderAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private FragmentActivity activity;
    private List<PlaylistFragment.SourceMusic> data;
    IPlaylistFragmentListener playlistFragmentListener;
    /**
     * The playlist that songs will be added to; every tap passes it on unchanged.
     */
    PlaylistModel playlistModel;

    public SelectFolderAdapter(FragmentActivity activity, List<PlaylistFragment.SourceMusic> data, PlaylistModel playlistModel, IPlaylistFragmentListener playlistFragmentListener) {
        this.activity = activity;
        this.inflater = this.activity.getLayoutInflater();
        this.playlistFragmentListener = playlistFragmentListener;
        this.playlistModel = playlistModel;
        this.data = data;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.custom_select_folder_lv, null);
            holder.rootLL = (LinearLayout) convertView.findViewById(R.id.root_ll);
            holder.folderNameTV = (RobotoTextView) convertView.findViewById(R.id.folder_name_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null source leaves the recycled row unchanged.
        final PlaylistFragment.SourceMusic p = data.get(position);
        if (p != null) {
            if (holder.folderNameTV != null) {
                // Starts empty, so any source not handled below shows a blank label.
                String folderName = "";
                // Collection, External and Internal each get a fixed label; the breaks stop the
                // next case from overwriting a label, and Internal, being last, needs none.
                switch (p) {
                    case Collection: {
                        folderName = "From My Collection";
                    }
                    break;
                    case External: {
                        folderName = "From SD Card Folder";
                    }
                    break;
                    case Internal: {
                        folderName = "From Internal Folder";
                    }
                }
                holder.folderNameTV.setText(folderName);
            }
            // The listener is set again on every bind, so a recycled row sends its current source
            // rather than the one it showed before.
            holder.rootLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playlistFragmentListener.onSwitchToAddMusicDetailFragment(playlistModel, p);
                }
            });
        }
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int location) {
        return data.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids.
        return position;
    }

    class ViewHolder {
        LinearLayout rootLL;
        RobotoTextView folderNameTV;
    }
}
