/*
 * Shows a start screen whose button sets MainActivity.firstLoadHome and then sends the user to
 * MainActivity if an API user name is stored, or to LoginActivity otherwise.
 */
package com.ixlebex.entrytunes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ixlebex.entrytunes.model.UserModel;

public class SplashScreenActivity extends Activity implements View.OnClickListener{

    Button letsStartButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        
        initVar();
        initListener();
    }

    private void initVar()
    {
        letsStartButton = (Button) findViewById(R.id.lets_start_button);
    }

    private void initListener()
    {
        letsStartButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.lets_start_button:
                // The static flag is set before either path, so MainActivity sees it whether it
                // opens now or after login.
                MainActivity.firstLoadHome = true;

                String username = new UserModel().getApiUserName(this);
                // A null or empty stored name counts as not signed in.
                if (username != null && username.length() > 0)
                {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    startActivity(intent);
                    // Finishing the splash removes it from the back stack, so Back from
                    // MainActivity does not return here.
                    finish();
                }
                else
                {
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    // The splash is not finished here, so Back from the login screen returns to
                    // it.
                    startActivity(intent);
                }
                break;
        }

    }
}
