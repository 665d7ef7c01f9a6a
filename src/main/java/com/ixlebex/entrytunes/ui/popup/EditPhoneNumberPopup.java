/*
 * Lets the user enter a new phone number, rejects an empty field, and rewrites the number so it
 * starts with +62. It then gives the callback the current phone from the UserModel and the new
 * number. Cancel dismisses the dialog. Save does not, leaving the callback to close the Dialog it
 * gets. Each show() call replaces the static view fields, which the click handler reads when
 * tapped.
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
import com.ixlebex.entrytunes.model.UserModel;

public class EditPhoneNumberPopup {
    static LinearLayout cancelButton;
    static LinearLayout saveButton;
    static EditText      phoneNumberET;

    public static void show(final Activity context, final UserModel userModel, final IEditPhoneNumberCallback editPhoneNumberCallback) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_edit_phone_number);
                initVar(dialog);
                // The listeners use the views that initVar stored, so this call must follow
                // initVar.
                initListener(dialog);
                setWidthDialog(dialog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dialog.setCancelable(false);
                // Back and outside taps are disabled; only the buttons react.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            private void setWidthDialog(Dialog dialog){
                Rect displayRectangle = new Rect();
                Window window = context.getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
                ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.width = (int)(displayRectangle.width() * 0.8f);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Width is 80% of the visible frame width, truncated; 720 px gives 576.
                dialog.getWindow().setAttributes((WindowManager.LayoutParams)layoutParams);
            }

            private void initVar(Dialog dialog) {
                phoneNumberET = (EditText)dialog.findViewById(R.id.phone_number_et);
                cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_ll);
                saveButton = (LinearLayout) dialog.findViewById(R.id.save_ll);
            }

            private void initListener(final Dialog dialog) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (requiredDataNotEmpty()){
                            String phoneNumber = "";
                            // The prefixes are tested in this order: +62, then 62, then 0. So
                            // "+62811" passes unchanged and "62811" becomes "+62811". Only the
                            // start of the text is examined, so spaces or dashes later in the
                            // number are kept as typed.
                            if (phoneNumberET.getText().toString().startsWith("+62")) phoneNumber = phoneNumberET.getText().toString();
                            else {
                                // 08123 becomes +628123. Input with any other start, such as 8123,
                                // gets the +62 prefix.
                                if (phoneNumberET.getText().toString().startsWith("62")) phoneNumber = "+"+phoneNumberET.getText().toString();
                                else if (phoneNumberET.getText().toString().startsWith("0")) phoneNumber = "+62"+phoneNumberET.getText().toString().substring(1);
                                else phoneNumber = "+62"+phoneNumberET.getText().toString();
                            }
                            // The old number is read from the UserModel given to show(), and the
                            // new one is the normalised text.
                            editPhoneNumberCallback.onSubmitButton(dialog, userModel.getPhone(), phoneNumber);
                        }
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

            // Only emptiness is checked. Any non-empty text, digits or not, goes on to the prefix
            // rewrite. A field of spaces is not empty, so it passes.
            private boolean requiredDataNotEmpty() {
                boolean isForwardAble = true;
                if (phoneNumberET.getText().toString().equalsIgnoreCase("")){
                    isForwardAble = false;
                    phoneNumberET.setError(context.getResources().getString(R.string.this_field_required));
                }
                return isForwardAble;
            }
        });
    }

    public interface IEditPhoneNumberCallback {
        void onSubmitButton(Dialog dialog, String oldPhoneNumber, String newPhoneNumber);
    }
}
