/*
 * Asks the server to send a password-reset email for a given address and reports the result in a
 * dialog. setUserID stores the address and immediately shows the spinner and POSTs it to
 * /remote/requestreset. processFinish shows a success dialog and clears the saved login on
 * SUCCESS; any other reply goes to JsonUtils' validation alert. Unparseable replies show a generic
 * connection-error alert.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.util.Log;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetRequestHandler implements AsyncResponse {
    AsyncHttpRequest task;
    String userID;

    private final Activity parent;

    public PasswordResetRequestHandler(Activity parent) {
        this.parent = parent;
    }

    /**
     * Setting the address is what sends the request, so every call issues a new one.
     */
    public void setUserID(String userID) {
        this.userID = userID;
        httpsConnection();
    }

    private void httpsConnection() {
        ProgressSpinner.showIndicator(parent);

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

        params.add(new BasicNameValuePair("email", userID));

        task = new AsyncHttpRequest(parent, params);
        task.delegate = this;

        final String BASE_URL = QuarotiaUtil.getBaseUrl();
        String url = BASE_URL + "/remote/requestreset";
        task.owner = parent;
        // The address goes both in the form body as "email" and as an execute argument after the
        // URL and method.
        task.execute(url, "post", userID);
    }

    public void processFinish(String output) {

        try {
            JSONObject jsonOutput = new JSONObject(output);

            // A non-SUCCESS status and a missing status both end in the same validation alert.
            if (jsonOutput.has("status")) {
                if (jsonOutput.getString("status").equals("SUCCESS")) {
                    final String INFO_TEXT = parent.getString(R.string.application_password_reset_success);
                    final String OK_BTN_TEXT = parent.getString(R.string.application_general_yes);
                    QuarotiaUtil.builderCenteredDialog(parent, INFO_TEXT, "", null, null, OK_BTN_TEXT, "");
                    // Stored login information is removed only when the reset request succeeds.
                    Setting.removeLoginInformation(parent);
                } else {
                    JsonUtils.jsonValidationIsOkAndShowAlert(parent, jsonOutput);
                }
            } else { // JSonValidationに引っかかる場合ここでエラー
                JsonUtils.jsonValidationIsOkAndShowAlert(parent, jsonOutput);
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());

            String errorContent = "{\"code\": \"" + parent.getString(R.string.application_connection_error_message_code) + "\", \"message\": \"" + parent.getString(R.string.application_connection_error_message) + "\"}";
            ErrorUtils.showErrorAlert(parent, errorContent);
        }
        // Runs after both the parsed paths and the JSONException branch.
        ProgressSpinner.doneIndicator();
    }
}
