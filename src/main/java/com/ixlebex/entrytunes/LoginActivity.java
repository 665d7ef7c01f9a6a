/*
 * Login screen that checks the phone and password fields, turns the phone number into +62 form and
 * POSTs both through the shared Volley queue. On success it stores the returned user and opens
 * MainActivity as the only activity in a fresh task. The register button opens RegisterActivity,
 * and the forget-password link opens a popup whose phone number is POSTed to a second endpoint.
 * Each request creates its own ProgressDialog, which both its success listener and its error
 * listener hide. onCreate must call initVar before initListener, because initListener uses the
 * views that initVar looks up.
 */
package com.ixlebex.entrytunes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.ui.popup.ForgetPasswordPopup;
import com.ixlebex.entrytunes.utilities.AppController;
import com.ixlebex.entrytunes.utilities.Helper;
import com.ixlebex.entrytunes.utilities.config.ApiConfig;
import com.ixlebex.entrytunes.utilities.connection.CheckNetworkConnection;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class LoginActivity is screen to login for user
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * object reference of current activity context
     */
    Activity currentActivity = this;

    /**
     * view reference of variable
     */
    EditText phoneNumberET;
    EditText passwordET;
    Button loginButton;
    Button registerButton;
    LinearLayout forgetPasswordLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initVar, or every findViewById call would return null.
        setContentView(R.layout.activity_login);

        initVar();

        // Runs after initVar because it sets listeners on the fields that initVar fills.
        initListener();
    }

    /**
     * method to init variable
     */
    private void initVar() {
        phoneNumberET = (EditText) findViewById(R.id.phone_number_et);
        passwordET = (EditText) findViewById(R.id.password_et);
        loginButton = (Button) findViewById(R.id.login_button);
        registerButton = (Button) findViewById(R.id.register_button);
        forgetPasswordLL = (LinearLayout) findViewById(R.id.forget_password_ll);
    }

    /**
     * method to init listener
     */
    private void initListener() {
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        forgetPasswordLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three clickable views, so the action is chosen by the id of the
        // clicked view.
        int id = v.getId();

        switch (id) {
            case R.id.login_button:
                // Fields are checked before the network, so a user offline with empty fields sees
                // the field errors and no popup.
                if (requiredFieldNotNull()) {
                    if (CheckNetworkConnection.isConnectionAvailable(currentActivity)) {
                        // Input is turned into +62 form. "+628123" is kept as it is, "628123"
                        // becomes "+628123", "08123" becomes "+628123" and input with any other
                        // start, such as "8123", gets the +62 prefix.
                        String phoneNumber = "";
                        if (!phoneNumberET.getText().toString().startsWith("+62")) {
                            if (phoneNumberET.getText().toString().startsWith("62")) {
                                phoneNumber = "+" + phoneNumberET.getText().toString();
                            } else if (phoneNumberET.getText().toString().startsWith("0")) {
                                phoneNumber = "+62" + phoneNumberET.getText().toString().substring(1);
                            } else {
                                phoneNumber = "+62" + phoneNumberET.getText().toString();
                            }
                        } else {
                            phoneNumber = phoneNumberET.getText().toString();
                        }
                        // The password is sent exactly as typed, with no trimming.
                        login(phoneNumber, passwordET.getText().toString());
                    } else {
                        AlertPopup.show(currentActivity, "ERROR", "No connection available");
                    }
                }
                break;
            case R.id.register_button:
                // This screen is not finished, so Back from registration returns here.
                Intent registrationIntent = new Intent(getBaseContext(), RegisterActivity.class);
                startActivity(registrationIntent);
                break;
            case R.id.forget_password_ll:
                ForgetPasswordPopup.show(currentActivity, new ForgetPasswordPopup.IForgetPasswordCallback() {
                    @Override
                    public void onSubmitButton(Dialog dialog, String phoneNumber) {
                        // The popup is closed first, so the progress dialog or the error popup
                        // that follows is not stacked on it.
                        dialog.dismiss();

                        if (CheckNetworkConnection.isConnectionAvailable(currentActivity)) {
                            // Unlike login, this number is sent exactly as entered, with no +62
                            // conversion.
                            forgetPassword(phoneNumber);
                        } else {
                            AlertPopup.show(currentActivity, "ERROR", "No connection available");
                        }
                    }
                });
                break;
        }
    }

    /**
     * method to check all required field not null
     */
    private boolean requiredFieldNotNull() {
        // Both checks always run, with no early return, so each empty field gets its own error
        // marker. Only a truly empty string fails: "  " counts as filled.
        boolean isValid = true;

        if (phoneNumberET.getText().toString().equalsIgnoreCase("")) {
            isValid = false;
            phoneNumberET.setError(getResources().getString(R.string.this_field_required));
        }

        if (passwordET.getText().toString().equalsIgnoreCase("")) {
            isValid = false;
            passwordET.setError(getResources().getString(R.string.this_field_required));
        }

        return isValid;
    }

    /**
     * method to send forget password using sms with request
     * @param phoneNumber user phone number
     */
    private void forgetPassword(final String phoneNumber) {
        // Tag of the request in the request queue
        String tag_string_req = "req_forget_password";

        // A new dialog for each request; the final local lets both listeners below hide this same
        // instance.
        final ProgressDialog pDialog = new ProgressDialog(currentActivity);
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Wait...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST , ApiConfig.URL_FORGET_PASSWORD, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Login Response: " + response.toString());
                // Hidden before parsing, so the dialog closes even when the body is not valid
                // JSON.
                Helper.hideDialog(pDialog);

                try {
                    // A missing or non-boolean "status" throws JSONException. The catch prints
                    // it and asks the user to try again, and the dialog is already hidden.
                    JSONObject jObj = new JSONObject(response);
                    boolean isSuccess = jObj.getBoolean("status");

                    if (isSuccess) {
                        AlertPopup.show(currentActivity , "INFO", "your new password was send via sms");
                    }
                    else {
                        AlertPopup.show(currentActivity, "ERROR", "sent sms failed, please try again!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());
                Toast.makeText(
                        getApplicationContext(),
                        "Please try again", Toast.LENGTH_LONG
                ).show();
                // The error path must hide the dialog too, or it would stay on screen after a
                // timeout or a network failure.
                Helper.hideDialog(pDialog);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to forget password url
                Map<String, String> params = new HashMap<>();
                params.put("phone_number", phoneNumber);

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Under the retry policy just set, the first attempt waits 5000 ms and one retry is
        // allowed. With the default backoff multiplier of 1, the retry waits 5000 + 5000 × 1 =
        // 10000 ms, so about 15 s can pass before onErrorResponse runs.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * method to login with request
     * @param phoneNumber user phone number
     * @param password user password
     */
    private void login(final String phoneNumber, final String password) {
        // Tag of the request in the request queue
        String tag_string_req = "req_login";

        final ProgressDialog pDialog = new ProgressDialog(currentActivity);
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Logging in ...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST, ApiConfig.URL_LOGIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // the response body holds the api key, so it is not logged
                Log.d("DEBUG", "Login Response received");
                // Hidden before anything else, so every JSON or database failure below still
                // leaves the dialog closed.
                Helper.hideDialog(pDialog);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing or non-boolean "status" throws JSONException, which ends in the
                    // "Please try again" toast.
                    boolean isSuccess = jObj.getBoolean("status");

                    if (isSuccess) {
                        /** getting user data from response */
                        UserModel userModel = new UserModel();
                        // "data" is read as a string and parsed again. A nested object is returned
                        // by getString as its JSON text, so this works whether the server sends an
                        // object or a JSON-encoded string. Every field read below is required: if
                        // any is missing, JSONException is thrown before saveLoginData, so nothing
                        // is stored.
                        JSONObject dataObj = new JSONObject(jObj.getString("data"));
                        String apiKey = dataObj.getString("api_key");
                        userModel.setApiId(dataObj.getString("id"));
                        userModel.setUserName(dataObj.getString("username"));
                        userModel.setName(dataObj.getString("name"));
                        userModel.setPhone(dataObj.getString("phone_number"));
                        userModel.setGender(dataObj.getString("gender"));
                        userModel.setBirthDate(dataObj.getString("birth_date"));

                        // Login data is saved before the database step. An SQLException from the
                        // next lines therefore leaves it saved, but the user stays on this screen.
                        userModel.saveLoginData(LoginActivity.this, apiKey);

                        /** Inserting user in database if not exist */
                        if (! new UserModel().isUserExist(currentActivity, userModel.getApiUserName())) {
                            // A row is inserted only when isUserExist returns false, so logging in
                            // again as the same user adds no second row.
                            new UserModel().insertData(currentActivity, userModel);
                        }

                        hideKeyboard();

                        // The three static flags are set before startActivity, so they are already
                        // true when MainActivity starts.
                        MainActivity.firstLoadHome = true;
                        MainActivity.firstLoadNews = true;
                        MainActivity.firstLoadPlaylist = true;

                        // Launch main activity
                        Intent mainAct = new Intent(getBaseContext(), MainActivity.class);
                        // NEW_TASK with CLEAR_TASK clears the current task, so MainActivity
                        // becomes its root and Back cannot return to the login screen. finish()
                        // also ends this instance.
                        mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainAct);
                        finish();
                    }
                    else {
                        // Error in response, get the error message
                        String errorMsg = jObj.getString("message");
                        // On status false the server's "message" is shown. If it is missing,
                        // getString throws and the toast appears instead.
                        AlertPopup.show(currentActivity, "ERROR", errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                } catch (SQLException e) {
                    // A database failure is only printed. The user gets no popup or toast, and the
                    // dialog is already hidden.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs for network errors, server error codes and timeouts once the single retry
                // is used up.
                Log.e("DEBUG", "Login Error: " + error.getMessage());
                Toast.makeText(
                        getApplicationContext(),
                        "Please try again", Toast.LENGTH_LONG
                ).show();
                Helper.hideDialog(pDialog);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to login url
                Map<String, String> params = new HashMap<String, String>();
                // The normalized phone number goes to the server under the key "username", not
                // "phone_number".
                params.put("username", phoneNumber);
                params.put("password", password);

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * method to hide keyboard in this activity
     */
    private void hideKeyboard() {
        try {
            // getCurrentFocus returns null when no view has focus, and then there is no window
            // token to hide the keyboard from.
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            // Any failure here is only printed, so the move to MainActivity still goes ahead.
            ex.printStackTrace();
        }
    }

}
