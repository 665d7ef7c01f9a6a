/*
 * Shows a modal dialog for renaming a playlist and hands the edited model back to the caller. show
 * posts all work to the UI thread, where the dialog is inflated, its views are stored in static
 * fields, listeners are attached, the width is set and the current name is filled in. That order
 * matters because each later step reads the fields that initVar fills. Save writes the field's
 * text into the given model and passes the dialog and model to the callback without closing the
 * dialog; cancel only dismisses it.
 */
package com.ixlebex.entrytunes.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.PlaylistModel;

public class EditPlaylistPopup {

    /**
     * These hold the views of the most recently built dialog, and the click listeners read them at
     * click time rather than when they are attached.
     */
    static EditText playlistET;
    static LinearLayout cancelButton;
    static LinearLayout saveButton;

    public static void show(final Activity context, final PlaylistModel playlistModel, final IEditPlaylistModelCallback editPlaylistModelCallback){

        // show may be called from any thread, but the dialog is built later on the UI thread, so
        // show can return before the dialog appears.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_edit_playlist);

                initVar(dialog);
                initListener(dialog);
                setWidthDialog(dialog);
                setText();

                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                // Keeps the keyboard hidden when the dialog opens, even though the field is
                // already filled in.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Back presses and outside touches are ignored, so the dialog closes only through
                // cancel or whatever the callback does with the dialog it receives.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            private void setText() {
                playlistET.setText(playlistModel.getPlaylistName());
                // Puts the caret after the last character, so for the name "Chill" the selection
                // index is 5.
                playlistET.setSelection(playlistET.getText().length());
            }

            private void setWidthDialog(Dialog dialog) {
                Rect displayRectangle = new Rect();
                Window window = context.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // Takes 80 percent of the activity's visible frame width, truncated to an int, so
                // a 1080-pixel frame gives 864.
                params.width = (int) (displayRectangle.width() * 0.8f);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(params);
            }

            private void initVar(Dialog dialog){
                playlistET = (EditText) dialog.findViewById(R.id.playlist_et);
                cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_ll);
                saveButton = (LinearLayout) dialog.findViewById(R.id.save_ll);
            }

            private void initListener(final Dialog dialog){
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The model passed to show is changed in place, so the caller's own
                        // reference sees the new name even if the callback does nothing with it.
                        playlistModel.setPlaylistName(playlistET.getText().toString());
                        // The dialog stays open here, and the callback decides whether to dismiss
                        // it.
                        editPlaylistModelCallback.onSubmitButton(dialog, playlistModel);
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

    public interface IEditPlaylistModelCallback{
        void onSubmitButton(Dialog dialog, PlaylistModel playlistModel);
    }

}
