package com.ixlebex.entrytunes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlebex.entrytunes.model.UserModel;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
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
 * Phone activation after registration. It asks the server to send a code by SMS, posts the code
 * the user types, and on success logs the user in with the phone number and password passed by
 * RegisterActivity.
 */
public class VerificationActivity extends Activity implements View.OnClickListener {

    /**
     * object reference of current activity context
     */
    Activity currentActivity = this;

    /**
     * view reference of variable
     */
    LinearLayout backLL;
    TextView phoneNumberTV;
    EditText activationCodeET;
    Button verifyButton;
    LinearLayout resendCodeLL;

    /**
     * extras from RegisterActivity, the phone number already in +62 form
     */
    String phoneNumber;
    String password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verification);

        phoneNumber = getIntent().getStringExtra("phone_number");
        password = getIntent().getStringExtra("password");

        initVar();

        initListener();

        phoneNumberTV.setText(phoneNumber);
        sendCode(phoneNumber);
    }

    /**
     * method to init variable
     */
    private void initVar() {
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        phoneNumberTV = (TextView) findViewById(R.id.phone_number_tv);
        activationCodeET = (EditText) findViewById(R.id.activation_code_et);
        verifyButton = (Button) findViewById(R.id.verify_button);
        resendCodeLL = (LinearLayout) findViewById(R.id.resend_code_ll);
    }

    /**
     * method to init listener
     */
    private void initListener() {
        backLL.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
        resendCodeLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verify_button:
                if (activationCodeET.getText().toString().equalsIgnoreCase("")) {
                    activationCodeET.setError(getResources().getString(R.string.this_field_required));
                } else {
                    activate(phoneNumber, activationCodeET.getText().toString());
                }
                break;
            case R.id.resend_code_ll:
                sendCode(phoneNumber);
                break;
            case R.id.back_ll:
                onBackPressed();
                break;
        }
    }

    /**
     * method to ask the server to send the activation code via sms
     * @param phoneNumber user phone number
     */
    private void sendCode(String phoneNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("phone_number", phoneNumber);

        post(ApiConfig.URL_VERIFICATION_PHONE_NUMBER, "req_send_code", params, null);
    }

    /**
     * method to activate the user with the code, then log in
     * @param phoneNumber user phone number
     * @param code activation code from the sms
     */
    private void activate(final String phoneNumber, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("phone_number", phoneNumber);
        params.put("activation_code", code);

        post(ApiConfig.URL_ACTIVATE_USER, "req_activate_user", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                login(phoneNumber, password);
            }
        });
    }

    /**
     * method to login with request, the same steps as the success branch of LoginActivity.login
     * (private there, so it cannot be called from here)
     * @param phoneNumber user phone number
     * @param password user password
     */
    private void login(String phoneNumber, String password) {
        Map<String, String> params = new HashMap<>();
        params.put("username", phoneNumber);
        params.put("password", password);

        post(ApiConfig.URL_LOGIN, "req_login", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jObj) {
                try {
                    /** getting user data from response */
                    UserModel userModel = new UserModel();
                    JSONObject dataObj = new JSONObject(jObj.getString("data"));
                    String apiKey = dataObj.getString("api_key");
                    userModel.setApiId(dataObj.getString("id"));
                    userModel.setUserName(dataObj.getString("username"));
                    userModel.setName(dataObj.getString("name"));
                    userModel.setPhone(dataObj.getString("phone_number"));
                    userModel.setGender(dataObj.getString("gender"));
                    userModel.setBirthDate(dataObj.getString("birth_date"));

                    userModel.saveLoginData(currentActivity, apiKey);

                    /** Inserting user in database if not exist */
                    if (! new UserModel().isUserExist(currentActivity, userModel.getApiUserName())) {
                        new UserModel().insertData(currentActivity, userModel);
                    }

                    MainActivity.firstLoadHome = true;
                    MainActivity.firstLoadNews = true;
                    MainActivity.firstLoadPlaylist = true;

                    // Launch main activity; the flags also drop RegisterActivity from the back stack
                    Intent mainAct = new Intent(getBaseContext(), MainActivity.class);
                    mainAct.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(mainAct);
                    finish();
                } catch (JSONException | SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * method to post params to url with request, as LoginActivity does: no X-API-KEY, a
     * {status, message} response, an ERROR popup when status is false and a toast on a request
     * error. onSuccess, if any, gets the parsed response when status is true.
     */
    private void post(String url, String tag_string_req, final Map<String, String> params, final Response.Listener<JSONObject> onSuccess) {
        if (!CheckNetworkConnection.isConnectionAvailable(currentActivity)) {
            AlertPopup.show(currentActivity, "ERROR", "No connection available");
            return;
        }

        final ProgressDialog pDialog = new ProgressDialog(currentActivity);
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Wait...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Helper.hideDialog(pDialog);

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean isSuccess = jObj.getBoolean("status");

                    if (isSuccess) {
                        if (onSuccess != null)
                            onSuccess.onResponse(jObj);
                    }
                    else {
                        // Error in response, get the error message
                        String errorMsg = jObj.getString("message");
                        AlertPopup.show(currentActivity, "ERROR", errorMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Verification Error: " + error.getMessage());
                Toast.makeText(
                        getApplicationContext(),
                        "Please try again", Toast.LENGTH_LONG
                ).show();
                Helper.hideDialog(pDialog);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

}
