/*
 * Shows a one-button message dialog with the title as plain text and the body parsed as HTML.
 * show() runs on the UI thread: it finds the three views into static fields, wires OK to dismiss,
 * fills in the text, then sizes and shows the dialog. Nothing reports back to the caller when the
 * dialog closes.
 */
package com.ixlebex.entrytunes.ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlebex.entrytunes.R;

public class AlertPopup {
    static LinearLayout okButton;
    static TextView titleTV;
    static TextView contentTV;

    public static void show(final Activity context, final String title, final String content) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_alert);
                initVar(dialog);
                initListener(dialog);
                // initValue writes into titleTV and contentTV, so it must follow initVar.
                initValue();
                setWidthDialog(dialog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // The back key and outside taps are disabled, which leaves OK as the only way to
                // close.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            private void setWidthDialog(Dialog dialog){
                Rect displayRectangle = new Rect();
                Window window = context.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                // 80% of the visible frame width, truncated; a 720 px frame gives 576.
                layoutParams.width = (int)(displayRectangle.width() * 0.8f);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes((WindowManager.LayoutParams)layoutParams);
            }

            private void initVar(Dialog dialog) {
                okButton = (LinearLayout) dialog.findViewById(R.id.ok_ll);
                titleTV = (TextView)dialog.findViewById(R.id.title_tv);
                contentTV = (TextView) dialog.findViewById(R.id.content_tv);
            }

            private void initListener(final Dialog dialog) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }

            private void initValue(){
                titleTV.setText(title);
                // Html.fromHtml turns markup in content into styled text, so "<b>Hi</b>" shows as
                // a bold Hi and any literal angle brackets are read as tags.
                contentTV.setText(Html.fromHtml(content));
            }
        });
    }
    
}
