/*
 * Lists the current user's playlists in a dialog. When one is tapped, it passes that playlist and
 * the song given to show() to the callback, then closes. The playlists come from PlaylistModel,
 * looked up by the user id that UserModel resolves from the stored API username. The same list
 * backs both the adapter and the tap handler. The view, adapter and list sit in static fields that
 * each call overwrites. This popup sets no cancel flags, so back and outside taps follow Dialog
 * defaults.
 */
package com.ixlebex.entrytunes.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.adapter.listview.AddToPlaylistAdapter;
import com.ixlebex.entrytunes.model.PlaylistModel;
import com.ixlebex.entrytunes.model.SongModel;
import com.ixlebex.entrytunes.model.UserModel;

import java.sql.SQLException;
import java.util.ArrayList;

public class AddToPlaylistPopup {
    static ListView listMain;
    static AddToPlaylistAdapter adapter;
    static ArrayList<PlaylistModel> playlistModels;

    public static void show(final Activity context, final SongModel songModel, final IAddToPlaylistCallback addToPlaylistCallback) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_add_to_playlist);
                // initVar fills the list and sets the adapter on listMain before initListener
                // hooks item clicks on it, so this order is required.
                initVar(dialog);
                initListener(dialog);
                setWidthDialog(dialog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // The dialog appears only after the playlists have been loaded synchronously in
                // initVar, on the UI thread.
                dialog.show();
            }

            private void setWidthDialog(Dialog dialog){
                Rect displayRectangle = new Rect();
                Window window = context.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = (int)(displayRectangle.width() * 0.8f);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes((WindowManager.LayoutParams)layoutParams);
            }

            private void initVar(Dialog dialog) {
                listMain = (ListView) dialog.findViewById(R.id.list_main);
                // Each call starts with a fresh list. If either the user id or the playlist lookup
                // throws SQLException, addAll is never reached and the dialog shows an empty list.
                playlistModels = new ArrayList<>();
                try {
                    playlistModels.addAll(new PlaylistModel().getPlaylistModels(context, new UserModel().getUserId(context, getUsername())));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The cast throws ClassCastException unless the activity given to show() is a
                // FragmentActivity. The callback also goes to the adapter, not only to the click
                // handler below.
                adapter = new AddToPlaylistAdapter((FragmentActivity) context, playlistModels, addToPlaylistCallback);
                listMain.setAdapter(adapter);
            }

            private void initListener(final Dialog dialog) {
                listMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same playlistModels list the adapter was built
                        // from, so the tapped row and the reported playlist come from one source.
                        addToPlaylistCallback.onSubmitButton(dialog, playlistModels.get(position), songModel);
                        dialog.dismiss();
                    }
                });
            }

            // Supplies the name that initVar turns into a user id.
            private String getUsername(){
                return new UserModel().getApiUserName(context);
            }
        });
    }

    public interface IAddToPlaylistCallback {
        void onSubmitButton(Dialog dialog, PlaylistModel playlistModel, SongModel songModel);
    }
}
