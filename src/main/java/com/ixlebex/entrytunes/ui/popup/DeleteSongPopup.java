/*
 * Asks the user to confirm removing one song, showing the song's name in quotes in the
 * popup_delete layout. On save, it hands the dialog and the song to the callback. Views are found
 * into static fields after setContentView, and listeners and text are set before the dialog is
 * shown. Cancel closes the dialog, while save leaves it open for the callback to dismiss.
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
import com.ixlebex.entrytunes.model.SongModel;

public class DeleteSongPopup {
    static LinearLayout cancelButton;
    static LinearLayout saveButton;
    static TextView titleTV;
    static TextView deleteText1TV;
    static TextView deleteText2TV;

    public static void show(final Activity context, final SongModel songModel, final IDeleteSongCallback deleteSongCallback) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_delete);
                initVar(dialog);
                initListener(dialog);
                setWidthDialog(dialog);
                // setText needs the views stored by initVar, so it must run after it.
                setText();
                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Back and outside taps are disabled; only the two buttons respond.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            private void setText() {
                titleTV.setText("Delete This Song");
                // Set to empty so this line of the layout shows nothing; only the title and the
                // quoted song name carry text.
                deleteText1TV.setText("");
                // A song named Hello shows as "Hello"; a null name shows as "null".
                deleteText2TV.setText("\"" + songModel.getSongName() +"\"");
            }

            private void setWidthDialog(Dialog dialog){
                Rect displayRectangle = new Rect();
                Window window = context.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = (int)(displayRectangle.width() * 0.8f);
                // 80% of the visible frame width, truncated; a 1080 px frame gives 864.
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
                        // Only the callback runs, and the dialog stays visible unless the callback
                        // dismisses the Dialog it is given.
                        deleteSongCallback.onSubmitButton(dialog, songModel);
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel dismisses without telling the callback.
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    public interface IDeleteSongCallback {
        void onSubmitButton(Dialog dialog, SongModel songModel);
    }
}
