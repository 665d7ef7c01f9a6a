/*
 * Collects sign-up details, checks them on the form, and posts them to the register endpoint. When
 * the register button is pressed, onClick runs requiredDataNotEmpty, normalizes the phone number,
 * builds a yyyy-MM-dd birth date and a gender code, and then calls register. Tapping any date
 * field opens a DatePickerDialog. Its onDateSet fills the three fields and keeps the pick in
 * yearSelected, monthSelected and dateSelected, so the picker reopens at the last choice. The two
 * onCheckedChanged listeners clear validation errors as the user fixes the checkbox and gender. On
 * a true status the activity opens VerificationActivity with the phone number and password.
 */
package com.ixlebex.entrytunes;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixlebex.entrytunes.ui.popup.AlertPopup;
import com.ixlebex.entrytunes.utilities.AppController;
import com.ixlebex.entrytunes.utilities.Helper;
import com.ixlebex.entrytunes.utilities.config.ApiConfig;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener
, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    EditText phoneNumberET;
    EditText passwordET;
    EditText rePasswordET;
    EditText nameET;

    EditText dayET;
    EditText monthET;
    EditText yearET;

    RadioGroup genderRG;
    RadioButton maleButton;
    RadioButton femaleButton;
    CheckBox agreeCheckbox;
    Button registerButton;

    /**
     * -1 means no date has been picked yet. monthSelected keeps the zero-based month that
     * DatePicker reports.
     */
    private int yearSelected = -1;
    private int monthSelected = -1;
    private int dateSelected = -1;

    /**
     * Kept as a field so that onDateSet can dismiss the same dialog that onClick opened.
     */
    private DatePickerDialog dlg;

    private Activity currentActivity = this;

    LinearLayout backLL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initVar();
        initListener();
    }

    private void initVar()
    {
        phoneNumberET = (EditText) findViewById(R.id.phone_number_et);
        passwordET = (EditText) findViewById(R.id.password_et);
        rePasswordET = (EditText) findViewById(R.id.re_password_et);
        nameET = (EditText) findViewById(R.id.name_et);

        dayET = (EditText) findViewById(R.id.day_et);
        monthET = (EditText) findViewById(R.id.month_et);
        yearET = (EditText) findViewById(R.id.year_et);

        genderRG = (RadioGroup) findViewById(R.id.gender_radio);
        maleButton = (RadioButton) findViewById(R.id.male_button);
        femaleButton = (RadioButton) findViewById(R.id.female_button);
        agreeCheckbox = (CheckBox) findViewById(R.id.agree_checkbox);
        registerButton = (Button) findViewById(R.id.register_button);

        backLL = (LinearLayout) findViewById(R.id.back_ll);
    }

    private void initListener()
    {
        backLL.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        dayET.setOnClickListener(this);
        monthET.setOnClickListener(this);
        yearET.setOnClickListener(this);
        agreeCheckbox.setOnCheckedChangeListener(this);
        genderRG.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        // Supplies the default month and day for the picker when the user has not chosen a date
        // yet.
        Calendar todayCalendar = Calendar.getInstance();
        switch (view.getId())
        {
            case R.id.register_button:
                if (requiredDataNotEmpty())
                {
                    // idx is the position of the checked button among the group's children.
                    // Position 0 becomes "m" and any other position becomes "f", so the order of
                    // children in the layout decides the code.
                    int radioButtonID = genderRG.getCheckedRadioButtonId();
                    View radioButton = genderRG.findViewById(radioButtonID);
                    int idx = genderRG.indexOfChild(radioButton);

                    String phoneNumber = "";

                    // Normalizes to a +62 prefix: "08123" becomes "+628123", "628123" becomes
                    // "+628123", and "+628123" is kept. Input that starts with none of these,
                    // such as "8123", gets the +62 prefix.
                    if (!phoneNumberET.getText().toString().startsWith("+62"))
                    {
                        if (phoneNumberET.getText().toString().startsWith("62"))
                            phoneNumber = "+" + phoneNumberET.getText().toString();
                        else if (phoneNumberET.getText().toString().startsWith("0"))
                        {
                            phoneNumber = "+62" + phoneNumberET.getText().toString().substring(1);
                        }
                        else
                        {
                            phoneNumber = "+62" + phoneNumberET.getText().toString();
                        }
                    }
                    else
                    {
                        phoneNumber = phoneNumberET.getText().toString();
                    }

                    // Closes the soft keyboard before the progress dialog appears.
                    hideKeyboard();
                    // Single-digit month and day get a leading zero. For example, year 2000, month
                    // "3" and day "7" give "2000-03-07". Digits typed by hand are not
                    // range-checked here.
                    register(passwordET.getText().toString(),
                            phoneNumber,
                            nameET.getText().toString(),
                            idx == 0?"m":"f",
                            yearET.getText().toString() + "-" + (monthET.getText().toString().length() == 1?"0" + monthET.getText().toString():monthET.getText().toString()) + "-" + (dayET.getText().toString().length() == 1?"0" + dayET.getText().toString():dayET.getText().toString())
                            );
                }
                break;
            case R.id.day_et:
            case R.id.month_et:
            case R.id.year_et:
                // All three date fields open the same picker. The first time it opens at 1990 with
                // today's month and day, and after a pick it reopens at the stored choice.
                dlg = new DatePickerDialog(currentActivity,
                        this,
                        yearSelected==-1 ? 1990 : yearSelected,
                        monthSelected==-1 ? todayCalendar.get(Calendar.MONTH) : monthSelected,
                        dateSelected==-1 ? todayCalendar.get(Calendar.DAY_OF_MONTH) : dateSelected);
                dlg.show();
                break;
            case R.id.back_ll:
                onBackPressed();
                break;
        }
    }

    /**
     * Runs every check instead of stopping at the first failure, so every invalid field shows its
     * error at once. It returns true only when no check failed.
     */
    private boolean requiredDataNotEmpty()
    {
        boolean isValid = true;
        if (phoneNumberET.getText().toString().equalsIgnoreCase(""))
        {
            isValid = false;
            phoneNumberET.setError(getResources().getString(R.string.this_field_required));
        }
        if (passwordET.getText().toString().equalsIgnoreCase(""))
        {
            isValid = false;
            passwordET.setError(getResources().getString(R.string.this_field_required));
        }
        if (rePasswordET.getText().toString().equalsIgnoreCase(""))
        {
            isValid = false;
            rePasswordET.setError(getResources().getString(R.string.this_field_required));
        }
        if (nameET.getText().toString().equalsIgnoreCase(""))
        {
            isValid = false;
            nameET.setError(getResources().getString(R.string.this_field_required));
        }
        if (dayET.getText().toString().equalsIgnoreCase(""))
        {
            isValid = false;
            dayET.setError(getResources().getString(R.string.this_field_required));
        }
        if (monthET.getText().toString().equalsIgnoreCase(""))
        {
            isValid = false;
            monthET.setError(getResources().getString(R.string.this_field_required));
        }
        if (yearET.getText().toString().equalsIgnoreCase(""))
        {
            isValid = false;
            yearET.setError(getResources().getString(R.string.this_field_required));
        }
        if (!agreeCheckbox.isChecked())
        {
            isValid = false;
            agreeCheckbox.setError(getResources().getString(R.string.this_field_required));
        }
        // With nothing checked, getCheckedRadioButtonId returns -1, which matches neither id, so
        // both buttons get the error.
        if (genderRG.getCheckedRadioButtonId() != R.id.male_button && genderRG.getCheckedRadioButtonId() != R.id.female_button)
        {
            isValid = false;
            maleButton.setError(getResources().getString(R.string.this_field_required));
            femaleButton.setError(getResources().getString(R.string.this_field_required));
        }
        // This runs after the empty checks. If the password is filled and the retyped password is
        // empty, the mismatch message replaces the required-field error on rePasswordET.
        if (!rePasswordET.getText().toString().equals(passwordET.getText().toString()))
        {
            isValid = false;
            rePasswordET.setError(getResources().getString(R.string.re_password_doesnt_match));
        }

        return isValid;
    }

    /**
     * Posts the form without a progress-dialog title and stays on this screen. It leaves only when
     * the server reports success.
     */
    private void register(final String password, final String phoneNumber, final String name, final String gender, final String birthDate) {
        // Tag used to cancel the request
        String tag_string_req = "req_forget_password";

        ProgressDialog pDialog = new ProgressDialog(currentActivity);
        Helper.showDialog(pDialog);
        Helper.setMessageDialog("Wait...", pDialog);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_REGISTER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("DEBUG", "Login Response: " + response.toString());
                // The dialog is hidden before parsing, so a malformed body still leaves no dialog
                // open and reaches the retry toast.
                Helper.hideDialog(pDialog);

                try {
                    JSONObject jObj = new JSONObject(response);
                    boolean isSuccess = jObj.getBoolean("status");

                    if (isSuccess)
                    {
                        hideKeyboard();
                        Intent intent = new Intent(getBaseContext(), VerificationActivity.class);
                        // The phone number passed on is the normalized +62 form built in onClick,
                        // not the raw text in the field.
                        intent.putExtra("phone_number", phoneNumber);
                        intent.putExtra("password", password);
                        startActivity(intent);
                    }
                    else
                    {
                        String errorMsg = jObj.getString("message");
                        // A false status shows the server's message under the INFO title. A body
                        // with no message throws and ends in the retry toast.
                        AlertPopup.show(currentActivity, "INFO", errorMsg);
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

            // Volley calls this to build the form-encoded POST body from the values fixed when
            // register was called.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to register url
                Map<String, String> params = new HashMap<String, String>();
                params.put("password", password);
                params.put("phone_number", phoneNumber);
                params.put("name", name);
                params.put("gender", gender);
                params.put("birth_date", birthDate);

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

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // DatePicker months are zero-based, so the visible month is monthOfYear + 1. For example,
        // March arrives as 2 and is shown as "3".
        dayET.setText("" + dayOfMonth);
        monthET.setText("" + (monthOfYear+1));
        yearET.setText("" + year);

        yearSelected = year;
        // The zero-based month is stored as is, because it is passed straight back to
        // DatePickerDialog when the picker reopens.
        monthSelected = monthOfYear;
        dateSelected = dayOfMonth;

        // Clears any required-field errors left by an earlier failed validation.
        dayET.setError(null);
        monthET.setError(null);
        yearET.setError(null);

        dlg.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId())
        {
            case R.id.agree_checkbox:
                // Only checking the box clears its error. Unchecking it again adds no error until
                // the next validation run.
                if (isChecked)
                    compoundButton.setError(null);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        switch (radioGroup.getId())
        {
            case R.id.gender_radio:
                // Any change in the group clears the error on both buttons, because validation set
                // it on both.
                maleButton.setError(null);
                femaleButton.setError(null);
                break;
        }
    }

    /**
     * Does nothing when no view has focus. Any exception from the input service is caught and
     * printed.
     */
    private void hideKeyboard() {
        try {
            View view = this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
