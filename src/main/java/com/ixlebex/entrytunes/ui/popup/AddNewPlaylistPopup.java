/*
 * Shows a modal dialog where the user types a playlist name. On save, it builds an empty playlist
 * from that text, hands it to the caller's callback, and closes the dialog. show() posts its work
 * to the UI thread, where the dialog is inflated, its views are looked up into static fields,
 * listeners are attached and the width is fixed before it appears. Every call shares the static
 * fields, so each show() replaces them with the newest dialog's views, and the click handlers read
 * those fields when tapped.
 */
package com.ixlebex.entrytunes.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.PlaylistModel;

import java.util.ArrayList;

public class AddNewPlaylistPopup {
    static LinearLayout cancelButton;
    static LinearLayout saveButton;
    static EditText newPlaylistET;

    static PlaylistModel playlistModel;

    public static void show(final Activity context, final INewPlaylistCallback newPlaylistCallback) {
        // runOnUiThread lets callers use show() from a background thread; on the UI thread the
        // Runnable runs at once.
        context.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                // requestWindowFeature must come before setContentView or the platform throws.
                // setContentView must come before initVar, whose findViewById calls need the
                // inflated layout.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_add_new_playlist);
                initVar(dialog);
                // initListener attaches to the buttons that initVar stored, so swapping these two
                // calls would leave the listeners on null or stale views.
                initListener(dialog);
                setWidthDialog(dialog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // With both cancel flags off, the back key and outside taps do nothing, so only
                // the save and cancel buttons close the dialog.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            // Sets the width to 80% of the activity's visible frame width, truncated to int. A
            // 1080 px frame gives 864, and a 1081 px frame gives 864.8, cut to 864. Height follows
            // the content.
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
                newPlaylistET = (EditText)dialog.findViewById(R.id.new_playlist_et);
                cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_ll);
                saveButton = (LinearLayout) dialog.findViewById(R.id.save_ll);
            }

            private void initListener(final Dialog dialog) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playlistModel = new PlaylistModel();
                        // The name is used exactly as typed, so an empty field still produces a
                        // playlist whose name is empty.
                        playlistModel.setPlaylistName(newPlaylistET.getText().toString());
                        // A new playlist starts with a count of 0 and an empty song list, so the
                        // two stay consistent.
                        playlistModel.setTotalSong(0);
                        playlistModel.setPlaylistSongs(new ArrayList<>());
                        // The callback runs before dismiss, so it receives the dialog while it is
                        // still showing.
                        newPlaylistCallback.onSubmitButton(dialog, playlistModel);
                        dialog.dismiss();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public interface INewPlaylistCallback {
        void onSubmitButton(Dialog dialog, PlaylistModel playlistModel);
    }
}
