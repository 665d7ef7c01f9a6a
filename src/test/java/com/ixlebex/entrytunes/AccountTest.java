/*
 * Robolectric tests that drive the account screens as a user would: they type into fields, click
 * views, and answer popups and pickers, using AppTest's launch, next, idle, waitUntil and server.
 * Account work needs server replies, so the tests poll with waitUntil until an activity finishes
 * or an alert shows, then pick up the next activity. The shared helpers at the bottom fill the
 * login and register forms, open toolbar menu rows, and read back field errors and the text of the
 * app's alert popups.
 */
package com.ixlebex.entrytunes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlebex.entrytunes.model.UserModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: sign in, register and activate, forgotten password, profile, log out. */
public class AccountTest extends AppTest {

    @Test
    public void signInSavesTheUserAndOpensHomeOnly() throws Exception {
        String phone = newAccount();
        // The account's number is in "+62..." form, so dropping its first three characters and
        // adding "0" gives the local form a user types, e.g. "+62812..." becomes "0812...". The
        // stored username must still come back in the full form.
        MainActivity main = signIn(launch(LoginActivity.class), "0" + phone.substring(3), PASSWORD);
        assertEquals(phone, new UserModel().getApiUserName(main));
        assertTrue(new UserModel().isUserExist(main, phone));
        // A successful call with the saved key shows the server accepts the key that sign-in
        // stored.
        assertTrue(post("showcase/list_banner", new UserModel().getApiKey(main)).getBoolean("status"));
        // Laid out as any toolbar may show it, the menu spinner must not open the profile by itself.
        main.findViewById(R.id.menu_spinner).setVisibility(View.VISIBLE);
        idle();
        // A non-zero width shows the spinner was really laid out, so any selection it fired on its
        // own would already have started an activity or moved the pager.
        assertTrue(main.findViewById(R.id.menu_spinner).getWidth() > 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void signInErrors() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        // An empty submit only marks both fields as required; no popup appears.
        login.findViewById(R.id.login_button).performClick();
        assertEquals(required(), error(login, R.id.phone_number_et));
        assertEquals(required(), error(login, R.id.password_et));
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.phone_number_et, newAccount());
        type(login, R.id.password_et, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // A known number with a wrong password gets an ERROR alert, and the login screen stays
        // open.
        assertEquals("ERROR: Wrong phone number or password", alert());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerActivateAndSignIn() throws Exception {
        // For a non-negative nanoTime the suffix is 10000000 + (0..89999999), which is always
        // eight digits, e.g. a remainder of 5 gives "081310000005". Each run therefore registers a
        // fresh number.
        String local = "0813" + (10000000 + System.nanoTime() % 90000000);
        RegisterActivity register = register(local);
        final VerificationActivity verification = next(register, VerificationActivity.class);
        // The verification screen shows the number converted from "0813..." to "+62813...", the
        // form the server texts.
        final String phone = "+62" + local.substring(1);
        assertEquals(phone, ((TextView) verification.findViewById(R.id.phone_number_tv)).getText().toString());
        waitUntil("activation code", new Callable<Boolean>() {
            public Boolean call() {
                return server.lastSms(phone) != null;
            }
        });

        // Verifying with an empty code is refused before any request is made.
        verification.findViewById(R.id.verify_button).performClick();
        assertEquals(required(), error(verification, R.id.activation_code_et));

        type(verification, R.id.activation_code_et, server.lastSms(phone));
        verification.findViewById(R.id.verify_button).performClick();
        // After activation the verification screen closes and the tabs open without another
        // sign-in, so activation also signs the user in.
        waitUntil("activation and sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return verification.isFinishing();
            }
        });
        MainActivity main = next(verification, MainActivity.class);
        UserModel user = UserModel.getCurrentUser(main);
        assertEquals(phone, user.getApiUserName());
        assertEquals("New User", user.getName());
        // These values come from register(): gender "f" from the female button, and the birth date
        // from the picker set to 1991, month index 2.
        assertEquals("f", user.getGender());
        assertEquals("1991-03-07", user.getBirthDate());
    }

    @Test
    public void registerChecks() {
        RegisterActivity register = launch(RegisterActivity.class);
        register.findViewById(R.id.register_button).performClick();
        // An empty submit flags all ten inputs, including the checkbox and both gender buttons.
        for (int id : new int[]{R.id.phone_number_et, R.id.password_et, R.id.re_password_et, R.id.name_et,
                R.id.day_et, R.id.month_et, R.id.year_et, R.id.agree_checkbox, R.id.male_button, R.id.female_button}) {
            assertEquals(required(), error(register, id));
        }

        type(register, R.id.password_et, PASSWORD);
        type(register, R.id.re_password_et, PASSWORD + "x");
        register.findViewById(R.id.register_button).performClick();
        assertEquals(register.getString(R.string.re_password_doesnt_match), error(register, R.id.re_password_et));
        // A mismatch stops the form locally: no next screen and no popup.
        assertNull(shadowOf(register).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forgottenPasswordIsSentBySmsAndSignsIn() throws Exception {
        String phone = newAccount();
        // The last SMS before the reset is the activation code. The reset must send a different
        // text, and that text then works as the password.
        String activationCode = server.lastSms(phone);
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.forget_password_ll).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.phone_number_et)).setText("0" + phone.substring(3));
        popup.findViewById(R.id.save_ll).performClick();
        // A successful reset closes the input popup before the info alert shows.
        assertFalse(popup.isShowing());
        assertEquals("INFO: your new password was send via sms", alert());

        assertFalse(activationCode.equals(server.lastSms(phone)));
        signIn(login, phone, server.lastSms(phone));
    }

    @Test
    public void numbersTypedWithoutPrefixGetPlus62() throws Exception {
        // Each screen that takes a phone number reads "812..." as "+62812...".
        String phone = newAccount();
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.forget_password_ll).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.phone_number_et)).setText(phone.substring(3));
        popup.findViewById(R.id.save_ll).performClick();
        assertEquals("INFO: your new password was send via sms", alert());
        MainActivity main = signIn(login, phone.substring(3), server.lastSms(phone));

        String newPhone = "+62857" + (10000000 + System.nanoTime() % 90000000);
        ProfileActivity profile = next(pickMenu(main, 0), ProfileActivity.class);
        profile.findViewById(R.id.edit_phone_number_ll).performClick();
        popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.phone_number_et)).setText(newPhone.substring(3));
        popup.findViewById(R.id.save_ll).performClick();
        assertEquals("INFO: Phone number has been changed", alert());
        // The profile screen also completes a bare number, and the stored username changes to the
        // full form.
        assertEquals(newPhone, new UserModel().getApiUserName(profile));

        String local = "813" + (10000000 + System.nanoTime() % 90000000);
        RegisterActivity register = register(local);
        // The number register() passes to verification in the "phone_number" extra must carry the
        // prefix.
        assertEquals("+62" + local, shadowOf(register).getNextStartedActivity().getStringExtra("phone_number"));
    }

    @Test
    public void profileChangesPhoneNumberAndPassword() throws Exception {
        MainActivity main = signIn();
        String newPhone = "+62857" + (10000000 + System.nanoTime() % 90000000);
        // Menu row 0 opens the profile screen.
        ProfileActivity profile = next(pickMenu(main, 0), ProfileActivity.class);

        profile.findViewById(R.id.edit_phone_number_ll).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.phone_number_et)).setText(newPhone);
        popup.findViewById(R.id.save_ll).performClick();
        assertEquals("INFO: Phone number has been changed", alert());
        assertEquals(newPhone, ((TextView) profile.findViewById(R.id.phone_number_tv)).getText().toString());
        assertEquals(newPhone, new UserModel().getApiUserName(profile));

        profile.findViewById(R.id.edit_password_ll).performClick();
        popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.old_password_et)).setText(PASSWORD);
        ((EditText) popup.findViewById(R.id.new_password_et)).setText("changed1");
        ((EditText) popup.findViewById(R.id.re_password_et)).setText("changed2");
        popup.findViewById(R.id.save_ll).performClick();
        assertEquals(profile.getString(R.string.re_password_doesnt_match),
                ((EditText) popup.findViewById(R.id.re_password_et)).getError().toString());
        // A mismatched new password leaves the popup open with the error on the re-type field.
        assertTrue(popup.isShowing());

        ((EditText) popup.findViewById(R.id.re_password_et)).setText("changed1");
        popup.findViewById(R.id.save_ll).performClick();
        assertEquals("INFO: Password has been changed", alert());
        // Asking the server for a key with the new number and password shows both changes reached
        // the server.
        assertTrue(post("key/request", null, "username", newPhone, "password", "changed1").getBoolean("status"));
    }

    @Test
    public void logoutWipesLocalDataAndReturnsToLogin() throws Exception {
        MainActivity main = signIn();
        String phone = new UserModel().getApiUserName(main);
        // These paths match the Song/ and Temp/ folders that SongUtilities clears, so the test can
        // check both are emptied.
        File song = new File(main.getFilesDir(), "Song/1.etunes");
        File temp = new File(main.getFilesDir(), "Temp/etunes_song.etunes");
        for (File file : new File[]{song, temp}) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
        }

        // Menu row 1 asks for confirmation before logging out.
        pickMenu(main, 1);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);
        // Logging out clears the saved username to an empty string and removes the user's row.
        assertEquals("", new UserModel().getApiUserName(main));
        assertFalse(song.exists() || temp.exists());
        assertFalse(new UserModel().isUserExist(main, phone));
    }

    /** Signs in through the login screen with what the user types; returns the tabs it opens. */
    private MainActivity signIn(final LoginActivity login, String phone, String password) throws Exception {
        type(login, R.id.phone_number_et, phone);
        type(login, R.id.password_et, password);
        login.findViewById(R.id.login_button).performClick();
        // The sign-in answer arrives later, so the test polls until the login screen finishes
        // before taking the next activity.
        waitUntil("sign-in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return next(login, MainActivity.class);
    }

    /** Opens the toolbar menu from its button and taps a row of it; returns the activity. */
    /** Fills the register form for "New User", born 1991-03-07, female, and waits for its answer. */
    private RegisterActivity register(String phone) throws Exception {
        final RegisterActivity register = launch(RegisterActivity.class);
        type(register, R.id.phone_number_et, phone);
        type(register, R.id.password_et, PASSWORD);
        type(register, R.id.re_password_et, PASSWORD);
        type(register, R.id.name_et, "New User");
        register.findViewById(R.id.day_et).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 2 is March and the stored date becomes "1991-03-07".
        picker.updateDate(1991, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        register.findViewById(R.id.female_button).performClick();
        register.findViewById(R.id.agree_checkbox).performClick();
        register.findViewById(R.id.register_button).performClick();
        waitUntil("register", new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the started intent queued, so callers can still take it with next()
                // or getNextStartedActivity().
                return shadowOf(register).peekNextStartedActivity() != null;
            }
        });
        return register;
    }

    private MainActivity pickMenu(MainActivity main, int row) {
        main.findViewById(R.id.menu_button).performClick();
        // Idling lets the menu dialog lay out its list, because getChildAt only returns rows that
        // have been laid out.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getChildAt(row).performClick();
        return main;
    }

    /** Waits for the app's AlertPopup and returns "TITLE: content". */
    private static String alert() throws Exception {
        waitUntil("alert popup", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only the app's alert has content_tv, so this check skips other dialogs such as
                // the popup that triggered the request.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.content_tv) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For example, this gives "INFO: Password has been changed".
        return ((TextView) dialog.findViewById(R.id.title_tv)).getText() + ": "
                + ((TextView) dialog.findViewById(R.id.content_tv)).getText();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        // Returning null when no error is set lets assertEquals report a missing error instead of
        // throwing.
        return error == null ? null : error.toString();
    }

    private static String required() {
        // Reading the message from resources keeps the assertions in step with the text the app
        // shows.
        return RuntimeEnvironment.getApplication().getString(R.string.this_field_required);
    }
}
