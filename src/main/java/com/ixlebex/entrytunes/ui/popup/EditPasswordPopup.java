/*
 * Collects the old password, a new one and a confirmation, and validates them when save is tapped.
 * If all checks pass, it gives the callback the phone from the given UserModel plus the old and
 * new passwords. Each failed check shows its error on the field itself, and the callback is then
 * not called. Cancel dismisses the dialog. A valid save leaves it open, so the callback gets the
 * Dialog to close. Each call replaces the static view fields and the stored activity.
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

public class EditPasswordPopup {
    static LinearLayout cancelButton;
    static LinearLayout saveButton;
    static EditText      oldPasswordET;
    static EditText      newPasswordET;
    static EditText      reNewPasswordET;
    static Activity      currentActivity;

    public static void show(final Activity context, final UserModel userModel, final IEditPasswordCallback editPasswordCallback) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(context);
                dialog.setCanceledOnTouchOutside(false);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.popup_edit_password);
                // initListener and requiredDataNotEmpty read the EditTexts stored here, so initVar
                // must run first.
                initVar(dialog);
                initListener(dialog);
                setWidthDialog(dialog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                // Back and outside taps are disabled, so only cancel or the callback can close the
                // dialog.
                dialog.setCancelable(false);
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
                // Width is 80% of the visible frame width, truncated; 1080 px gives 864, and
                // height wraps content.
                dialog.getWindow().setAttributes((WindowManager.LayoutParams)layoutParams);
            }

            private void initVar(Dialog dialog) {
                oldPasswordET = (EditText)dialog.findViewById(R.id.old_password_et);
                newPasswordET = (EditText)dialog.findViewById(R.id.new_password_et);
                reNewPasswordET = (EditText)dialog.findViewById(R.id.re_password_et);
                cancelButton = (LinearLayout) dialog.findViewById(R.id.cancel_ll);
                saveButton = (LinearLayout) dialog.findViewById(R.id.save_ll);
                currentActivity = context;
            }

            private void initListener(final Dialog dialog) {
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The fields are read only after validation passes. The confirmation field
                        // is checked but not passed to the callback.
                        if (requiredDataNotEmpty()){
                            // The phone comes from the UserModel given to show(), not from any
                            // field in this dialog.
                            editPasswordCallback.onSubmitButton(dialog, userModel.getPhone(), oldPasswordET.getText().toString(), newPasswordET.getText().toString());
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

            // Runs every check without returning early, so each bad field gets its error at the
            // same moment. It returns true only when no check failed.
            private boolean requiredDataNotEmpty() {
                boolean isForwardAble = true;
                // equalsIgnoreCase("") is true only for empty text, so a field of spaces passes
                // this check.
                if (oldPasswordET.getText().toString().equalsIgnoreCase("")){
                    isForwardAble = false;
                    oldPasswordET.setError(context.getResources().getString(R.string.this_field_required));
                }

                if (newPasswordET.getText().toString().equalsIgnoreCase("")){
                    isForwardAble = false;
                    newPasswordET.setError(context.getResources().getString(R.string.this_field_required));
                }

                if (reNewPasswordET.getText().toString().equalsIgnoreCase("")){
                    isForwardAble = false;
                    reNewPasswordET.setError(context.getResources().getString(R.string.this_field_required));
                }

                // The comparison is case-sensitive, so "Abc" and "abc" fail. If new is "abc" and
                // confirm is empty, setError replaces the confirm field's required message with
                // the mismatch message. Two empty fields match here, but the checks above have
                // already failed them.
                if (!newPasswordET.getText().toString().equals(reNewPasswordET.getText().toString())) {
                    isForwardAble = false;
                    reNewPasswordET.setError(context.getResources().getString(R.string.re_password_doesnt_match));
                }

                return isForwardAble;
            }
        });
    }

    public interface IEditPasswordCallback {
        void onSubmitButton(Dialog dialog, String phone, String oldPassword, String newPassword);
    }
}
