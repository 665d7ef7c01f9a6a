/*
 * Asks the user to confirm deleting one playlist, showing its name in quotes, and reports a save
 * tap to the callback with the dialog and that playlist. After the popup_delete views are looked
 * up into static fields, they are filled with playlist text. Cancel closes the dialog, but the
 * save handler does not. The dialog stays open until the callback dismisses the Dialog it
 * receives.
 */
package com.ixlebex.entrytunes.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlebex.entrytunes.R;
import com.ixlebex.entrytunes.model.PlaylistModel;

public class DeletePlaylistPopup {
    static LinearLayout cancelButton;
    static LinearLayout saveButton;
    static TextView titleTV;
    static TextView deleteText1TV;
    static TextView deleteText2TV;

    public static void show(final Activity context, final PlaylistModel playlistModel, final IDeletePlaylistCallback deletePlaylistCallback) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_delete);
                initVar(dialog);
                initListener(dialog);
                setWidthDialog(dialog);
                // setText writes into views that initVar found, so it must come after initVar.
                setText();
                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            private void setText() {
                // These labels are fixed literals, not string resources.
                titleTV.setText("Delete Playlist");
                deleteText1TV.setText("Hapus Playlist ");
                // Wraps the name in double quotes, so a playlist named Road Trip shows as "Road
                // Trip". A null name shows as "null" through string concatenation.
                deleteText2TV.setText("\"" + playlistModel.getPlaylistName() +"\"");
            }

            private void setWidthDialog(Dialog dialog){
                Rect displayRectangle = new Rect();
                Window window = context.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // 80% of the visible frame width, truncated; 1080 px gives 864.
                layoutParams.width = (int)(displayRectangle.width() * 0.8f);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes((WindowManager.LayoutParams)layoutParams);
            }

            private void initVar(Dialog dialog) {
                titleTV = (TextView)dialog.findViewById(R.id.title_tv);
                deleteText1TV = (TextView)dialog.findViewById(R.id.delete_text_1);
                deleteText2TV = (TextView)dialog.findViewById(R.id.delete_text_2);
                cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_ll);
                saveButton = (LinearLayout) dialog.findViewById(R.id.save_ll);
            }

            private void initListener(final Dialog dialog) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the callback runs here, and closing is left to it through the
                        // Dialog it receives.
                        deletePlaylistCallback.onSubmitButton(dialog, playlistModel);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel closes the dialog without calling the callback.
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public interface IDeletePlaylistCallback {
        void onSubmitButton(Dialog dialog, PlaylistModel playlistModel);
    }
}
