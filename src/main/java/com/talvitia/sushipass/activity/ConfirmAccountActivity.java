/*
 * Shows the sign-up data passed in extras for a final check, then submits it to the server.
 * onCreate reads the extras into fields once and displays them. sendNewAccount reuses those fields
 * unchanged when the register button is pressed. processFinish handles the reply: it hides the
 * spinner, then either tracks the sign-up and shows a dialog that leads to the login screen, or
 * shows an alert from the reply.
 */
package com.talvitia.sushipass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the new account's details as entered in CreateAccountActivity; registering sends them to
 * the server, which creates the account unconfirmed and mails the confirmation. The user then logs
 * in from the login screen.
 */
public class ConfirmAccountActivity extends GeneralActivity implements AsyncResponse {

    private String email;
    private String password;
    private String firstName;
    private String lastName;
    private String dateOfBirth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        email = intent.getStringExtra("currentEmail");
        password = intent.getStringExtra("currentPassword");
        firstName = intent.getStringExtra("currentFirstnameKanji");
        lastName = intent.getStringExtra("currentLastnameKanji");
        dateOfBirth = intent.getStringExtra("currentDob");

        setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));
        setupImageTitleView((ImageView) findViewById(R.id.header_title_image), 45, true, R.drawable.header_register_title);
        ((LinearLayout) findViewById(R.id.scrollable_layout)).addView(getLayoutInflater().inflate(R.layout.confirm_account_view, null));

        ((TextView) findViewById(R.id.confirm_email_text)).setText(email);
        ((TextView) findViewById(R.id.confirm_name_text)).setText(lastName + " " + firstName);
        ((TextView) findViewById(R.id.confirm_dob_text)).setText(
                dateOfBirth == null || dateOfBirth.isEmpty() ? getString(R.string.registration_birthdate) : dateOfBirth);

        // The request starts only from this button, never when the screen loads.
        findViewById(R.id.confirm_create_account_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewAccount();
            }
        });
    }

    private void sendNewAccount() {
        ProgressSpinner.showIndicator(this);
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("firstname", firstName));
        params.add(new BasicNameValuePair("lastname", lastName));
        // The date is sent without dashes, so 1990-04-01 becomes 19900401. An absent or empty date
        // sends the no-input marker defined by CreateAccountActivity instead.
        params.add(new BasicNameValuePair("dob", dateOfBirth == null || dateOfBirth.isEmpty()
                ? CreateAccountActivity.VAL_NO_INPUT_DOB : dateOfBirth.replace("-", "")));
        // This screen collects no postal code, so the no-input marker is always sent.
        params.add(new BasicNameValuePair("postalcode", CreateAccountActivity.VAL_NO_INPUT_POSTAL_CD));

        AsyncHttpRequest task = new AsyncHttpRequest(this, params);
        // The delegate is set before execute so that the reply reaches processFinish.
        task.delegate = this;
        // The createaccount path is appended to the configured base URL.
        task.execute(QuarotiaUtil.getBaseUrl() + "/remote/createaccount", "post");
    }

    @Override
    public void processFinish(String output) {
        // The spinner is hidden first, so it goes away on every outcome, including a reply that is
        // not JSON.
        ProgressSpinner.doneIndicator();
        try {
            JSONObject response = new JSONObject(output);
            // optString gives "" for a missing status, so a reply without one takes the error
            // branch. The match is case-sensitive.
            if (response.optString("status").equals("SUCCESS")) {
                // Tracked only after the server reports success, not when the button is pressed.
                QuarotiaTracker.getInstance().send("UX", QuarotiaTracker.FBEVENT_CREATE_ACCOUNT);
                View.OnClickListener toLogin = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ConfirmAccountActivity.this, LoginActivity.class);
                        intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_USER_OPTIONS);
                        startActivity(intent);
                        // Finishing drops the confirmation screen, so Back from login does not
                        // return to it.
                        finish();
                    }
                };
                QuarotiaUtil.builderCenteredDialog(this, getString(R.string.application_account_created_success), "",
                        toLogin, null, getString(R.string.application_general_yes), "");
            } else {
                JsonUtils.jsonValidationIsOkAndShowAlert(this, response);
            }
        } catch (JSONException e) {
            // A reply that is not JSON is passed on as the raw string.
            JsonUtils.jsonValidationIsOkAndShowAlert(this, output);
        }
    }
}
