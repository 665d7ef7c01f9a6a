/*
 * Launches the splash screen, taps its start button and checks which activity it starts next. With
 * no stored user it starts LoginActivity and leaves the splash running. Once a phone number has
 * been saved through UserModel before launch, it starts MainActivity and the splash finishes.
 */
package com.ixlebex.entrytunes;

import android.content.Context;

import com.ixlebex.entrytunes.model.UserModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starting the app: the launcher screen routes to sign-in, or to the tabs when a user is stored. */
public class StartTest extends AppTest {

    @Test
    public void letsStartOpensLoginWithoutStoredUser() {
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        splash.findViewById(R.id.lets_start_button).performClick();
        next(splash, LoginActivity.class);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void letsStartOpensMainWithStoredUser() {
        Context context = RuntimeEnvironment.getApplication();
        // The user is saved in the application context before the splash exists, so it is already
        // stored when the button is tapped.
        UserModel.saveUserNameAndPhoneNumber(context, "+628111111111");
        SplashScreenActivity splash = launch(SplashScreenActivity.class);
        splash.findViewById(R.id.lets_start_button).performClick();
        next(splash, MainActivity.class);
        assertTrue(splash.isFinishing());
    }
}
