/*
 * Shows a modal dialog that asks for a phone number to start a password reset and passes the
 * number to a callback in +62 form. show runs on the UI thread and builds the dialog. It then
 * copies the dialog, the views, the callback and a single listener into static fields, which
 * CustomListener reads at click time, so show must have run before any click. Save normalizes the
 * entered text and calls the callback while the dialog is still open; cancel dismisses the dialog.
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

public class ForgetPasswordPopup {

    static LinearLayout cancelButton;
    static LinearLayout saveButton;
    static EditText phoneNumberET;
    static IForgetPasswordCallback forgetPasswordCallback;
    static CustomListener customListener;
    /**
     * Shared with CustomListener, which either passes it to the callback or dismisses it; each
     * call to show replaces it.
     */
    static Dialog dialog;
    static Activity currentActivity;

    public static void show(final Activity context, final IForgetPasswordCallback callback){

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_forget_password);

                initVar(dialog);
                initListener(dialog);
                setWidthDialog(dialog);

                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Back presses and outside touches don't close the dialog, so only cancel or the
                // callback can close it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            private void setWidthDialog(Dialog dialog) {
                Rect displayRectangle = new Rect();
                Window window = context.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                // The dialog is 80 percent as wide as the activity's visible frame, so a 720-pixel
                // frame gives 576.
                params.width = (int) (displayRectangle.width() * 0.8f);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(params);
            }

            private void initVar(Dialog dialog){
                phoneNumberET = (EditText) dialog.findViewById(R.id.phone_number_et);
                cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_ll);
                saveButton = (LinearLayout) dialog.findViewById(R.id.save_ll);
                forgetPasswordCallback = callback;
                customListener = new CustomListener();
                currentActivity = context;
            }

            private void initListener(final Dialog dialog){
                // One listener instance serves both buttons and tells them apart by view id.
                saveButton.setOnClickListener(customListener);
                cancelButton.setOnClickListener(customListener);
            }
        });
    }

    /**
     * Has no state of its own and works only with the static fields that show fills in.
     */
    public static class CustomListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.save_ll:
                    // Normalize the entered number to the +62 international form
                    String phoneNumber = "";
                    // The text is used exactly as typed, without trimming, so input with a leading
                    // space falls through to the last branch.
                    if (!phoneNumberET.getText().toString().startsWith("+62")){
                        // For example, "62811" becomes "+62811".
                        if (phoneNumberET.getText().toString().startsWith("62")){
                            phoneNumber = "+" + phoneNumberET.getText().toString();
                        } else if (phoneNumberET.getText().toString().startsWith("0")){
                            phoneNumber = "+62" + phoneNumberET.getText().toString().substring(1);
                        } else {
                            phoneNumber = "+62" + phoneNumberET.getText().toString();
                        }
                    } else {
                        phoneNumber = phoneNumberET.getText().toString();
                    }
                    // The callback receives the dialog so that it can dismiss it once the request
                    // is handled.
                    forgetPasswordCallback.onSubmitButton(dialog, phoneNumber);
                    break;
                case R.id.cancel_ll:
                    dialog.dismiss();
                    break;
            }
        }
    }

    public interface IForgetPasswordCallback{
        void onSubmitButton(Dialog dialog, String phoneNumber);
    }

}
