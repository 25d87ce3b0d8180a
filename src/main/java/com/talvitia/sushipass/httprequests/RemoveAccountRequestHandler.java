/*
 * Deletes the user's account on the server and then clears the local login. httpsConnection shows
 * the spinner and POSTs the given credentials to the authenticated /remote_auth/removeaccount
 * endpoint. On SUCCESS, processFinish clears stored login information and shows a dialog whose
 * button finishes the parent activity. Other statuses go to JsonUtils' validation alert, and
 * unparseable replies raise a connection-error alert.
 */
package com.talvitia.sushipass.httprequests;

import android.util.Log;
import android.view.View;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveAccountRequestHandler implements AsyncResponse {
    GeneralActivity parent = null;
    AsyncHttpRequest task;

    /**
     * Leaves parent null; both methods use parent, so it must be assigned before either runs.
     */
    public RemoveAccountRequestHandler() {
    }

    public RemoveAccountRequestHandler(GeneralActivity parent) {
        this.parent = parent;
    }

    public void processFinish(String output) {

        try {
            JSONObject jsonOutput = new JSONObject(output);

            if (jsonOutput.has("status")) {
                if (jsonOutput.getString("status").equals("SUCCESS")) {
                    // Login information is cleared before the dialog appears, so it is gone even
                    // if the user never taps the button.
                    Setting.removeLoginInformation(parent);

                    View.OnClickListener myClicker = new View.OnClickListener() {
                        // Confirming the dialog closes the screen the removal was started from.
                        public void onClick(View view) {
                            parent.finish();
                        }
                    };

                    final String INFO_TEXT = parent.getString(R.string.application_remove_account_success);
                    final String OK_BTN_TEXT = parent.getString(R.string.application_general_yes);
                    QuarotiaUtil.builderCenteredDialog(parent, INFO_TEXT, "", myClicker, null, OK_BTN_TEXT, "");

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
        // Dismisses the spinner after both the parsed paths and the JSONException branch.
        ProgressSpinner.doneIndicator();
    }

    public void httpsConnection(String userID, String pass) {
        ProgressSpinner.showIndicator(parent);

        // No form parameters are sent; the credentials reach the request only as execute arguments
        // after the URL and method.
        task = new AsyncHttpRequest(parent);
        task.delegate = this;

        final String BASE_URL = QuarotiaUtil.getBaseUrl();
        String url = BASE_URL + "/remote_auth/removeaccount";
        task.owner = parent;
        task.execute(url, "post", userID, pass);
    }
}
