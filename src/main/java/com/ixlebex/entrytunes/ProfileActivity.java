/*
 * Shows the signed-in user's name and phone number, and lets the user change the password or phone
 * number through popups. onCreate draws the masked password. initVar then loads the current user
 * from UserModel into the header views, and initListener routes the back and edit rows to onClick.
 * A popup submit calls changePassword or changePhoneNumber. Each one shows a progress dialog,
 * posts a form with an X-API-KEY header through the app's Volley queue, and reports the JSON
 * status in an alert. The userModel field is shared: the popups read it, and a successful phone
 * change updates it.
 */
package com.ixlebex.entrytunes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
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
import com.ixlebex.entrytunes.ui.popup.EditPasswordPopup;
import com.ixlebex.entrytunes.ui.popup.EditPhoneNumberPopup;
import com.ixlebex.entrytunes.utilities.AppController;
import com.ixlebex.entrytunes.utilities.Helper;
import com.ixlebex.entrytunes.utilities.config.ApiConfig;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity implements View.OnClickListener {

    /**
     * Holds this activity so the anonymous listener classes below can pass it where an Activity is
     * needed.
     */
    Activity currentActivity = this;
    /**
     * Set in initVar from the stored current user. onClick hands it to both edit popups, and
     * changePhoneNumber updates it in place.
     */
    UserModel userModel;

    LinearLayout backLL;
    TextView nameTV;
    TextView phoneNumberTV;
    LinearLayout editPasswordLL;
    LinearLayout editPhoneNumberLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        TextView passwordTV = (TextView) findViewById(R.id.password_tv);
        // Copies the layout's placeholder text into a builder so that image spans can be attached
        // to single characters.
        SpannableStringBuilder ssb = new SpannableStringBuilder(passwordTV.getText().toString());
        Bitmap circle = BitmapFactory.decodeResource(getResources(), R.drawable.ic_circle);
        for (int i = 0; i < 6; i++)
        {
            // Each span draws the circle bitmap over one character, at offsets 0, 3, 6, 9, 12 and
            // 15 (i = 5 covers 15 to 16). The password_tv text must therefore be at least 16
            // characters long, or setSpan throws.
            ssb.setSpan(new ImageSpan(circle), i * 3, i * 3 + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            passwordTV.setText(ssb, TextView.BufferType.SPANNABLE);
        }

        // initVar must run before initListener, because onClick passes userModel to the popups and
        // it would still be null otherwise.
        initVar();
        initListener();
    }

    private void initVar()
    {
        backLL = (LinearLayout) findViewById(R.id.back_button_ll);
        editPasswordLL = (LinearLayout) findViewById(R.id.edit_password_ll);
        editPhoneNumberLL = (LinearLayout) findViewById(R.id.edit_phone_number_ll);
        nameTV = (TextView) findViewById(R.id.name_tv);
        phoneNumberTV = (TextView) findViewById(R.id.phone_number_tv);

        // The name and phone views are filled once here. Only phoneNumberTV is refreshed later,
        // after a successful phone change.
        userModel = getCurrentUser();
        nameTV.setText(userModel.getName());
        phoneNumberTV.setText(userModel.getPhone());
    }

    private void initListener()
    {
        backLL.setOnClickListener(this);
        editPasswordLL.setOnClickListener(this);
        editPhoneNumberLL.setOnClickListener(this);
    }

    /**
     * Delegates to the static UserModel lookup with this activity as context.
     */
    private UserModel getCurrentUser()
    {
        return UserModel.getCurrentUser(this);
    }

    /**
     * Returns "" for null and passes any other string through unchanged.
     */
    private String checkNull(String data)
    {
        return data == null?"":data;
    }

    /**
     * Posts the current number with the old and new passwords. The result appears only as an alert
     * or toast, and no local state changes.
     */
    private void changePassword(final String phoneNumber, final String oldPassword, final String newPassword) {
        // Tag used to cancel the request
        String tag_string_req = "req_change_password";

        // A new dialog is created on each call and captured by both listeners. The success path
        // and the error path each hide it.
        ProgressDialog pDialog = new ProgressDialog(currentActivity);
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Wait ...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_CHANGE_PASSWORD, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Login Response: " + response.toString());
                // The dialog is hidden before parsing, so a malformed body still leaves no dialog
                // open. That case reaches the JSONException branch, which asks to try again.
                Helper.hideDialog(pDialog);

                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when status is absent or not a boolean,
                    // which ends in the catch block's retry toast.
                    boolean isSuccess = jObj.getBoolean("status");

                    if (isSuccess)
                    {
                        AlertPopup.show(currentActivity, "INFO", "Password has been changed");
                    }
                    else
                    {
                        // If status is false but the body has no message, getString throws and the
                        // user sees the retry toast instead of an alert.
                        String errorMsg = jObj.getString("message");
                        AlertPopup.show(currentActivity, "ERROR", errorMsg);
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        "Please try again", Toast.LENGTH_LONG).show();
                Helper.hideDialog(pDialog);
            }
        }) {

            // Volley calls this to build the form-encoded POST body.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to change password url
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone_number", phoneNumber);
                params.put("password", oldPassword);
                params.put("new_password", newPassword);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("X-API-KEY", getApiKey());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request is queued under its tag so it can be cancelled by that tag. The policy set
        // above gives each attempt an initial 5000 ms timeout, with Volley's default retry count
        // and backoff multiplier.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Sends the old and new numbers. On a true status it updates the saved values, the in-memory
     * model, the visible number and the stored user row, in that order.
     */
    private void changePhoneNumber(final String phoneNumber, final String newPhoneNumber) {
        // Tag used to cancel the request
        String tag_string_req = "req_change_phone_number";

        ProgressDialog pDialog = new ProgressDialog(currentActivity);
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Wait ...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_CHANGE_PHONE_NUMBER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Login Response: " + response.toString());
                Helper.hideDialog(pDialog);

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean isSuccess = jObj.getBoolean("status");

                    if (isSuccess)
                    {
                        // Persists the new number as both the saved user name and phone number, so
                        // later sessions see it.
                        UserModel.saveUserNameAndPhoneNumber(ProfileActivity.this, newPhoneNumber);

                        // The in-memory model keeps user name and phone equal, matching what was
                        // just saved.
                        userModel.setUserName(newPhoneNumber);
                        userModel.setPhone(newPhoneNumber);
                        phoneNumberTV.setText(newPhoneNumber);

                        // The user id is looked up with the old number passed in as phoneNumber,
                        // not newPhoneNumber, and the updated model is then written under that id.
                        new UserModel().updateUserName(currentActivity, userModel, new UserModel().getUserId(currentActivity, phoneNumber));

                        AlertPopup.show(currentActivity, "INFO", "Phone number has been changed");
                    }
                    else
                    {
                        String errorMsg = jObj.getString("message");
                        AlertPopup.show(currentActivity, "ERROR", errorMsg);
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Please try again", Toast.LENGTH_LONG).show();
                }
                catch (SQLException e)
                {
                    // A SQLException from the row update only prints a stack trace. The success
                    // alert is skipped, while the saved values and the visible number have already
                    // changed.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("DEBUG", "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        "Please try again", Toast.LENGTH_LONG).show();
                Helper.hideDialog(pDialog);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to change phone number url
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone_number", phoneNumber);
                // The server receives the current number as phone_number and the replacement as
                // new_phone_number.
                params.put("new_phone_number", newPhoneNumber);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("X-API-KEY", getApiKey());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Reads the stored API key through a fresh UserModel instance each time it is called.
     */
    private String getApiKey()
    {
        return new UserModel().getApiKey(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for the three rows that initListener registered.
        switch (view.getId())
        {
            case R.id.back_button_ll:
                onBackPressed();
                break;
            case R.id.edit_password_ll:
                EditPasswordPopup.show(currentActivity, userModel, new EditPasswordPopup.IEditPasswordCallback() {
                    @Override
                    public void onSubmitButton(Dialog popup, String phoneNumber, String oldPassword, String newPassword) {
                        // The edit popup is closed before the request starts, so only the progress
                        // dialog remains visible.
                        popup.dismiss();

                        // The popup supplies the current number. The server receives it as
                        // phone_number, together with the old and new passwords.
                        changePassword(phoneNumber, oldPassword, newPassword);
                    }
                });
                break;
            case R.id.edit_phone_number_ll:
                EditPhoneNumberPopup.show(currentActivity, userModel, new EditPhoneNumberPopup.IEditPhoneNumberCallback() {
                    @Override
                    public void onSubmitButton(Dialog popup, String oldPhoneNumber, String newPhoneNumber) {
                        // Closes the popup and passes the numbers through unchanged.
                        // changePhoneNumber looks up the user id by oldPhoneNumber.
                        popup.dismiss();

                        changePhoneNumber(oldPhoneNumber, newPhoneNumber);
                    }
                });
                break;
        }
    }
}
