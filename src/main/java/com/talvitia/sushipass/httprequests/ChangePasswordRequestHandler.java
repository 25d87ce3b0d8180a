/*
 * Changes the logged-in user's password and reacts to the reply. httpsConnection shows the spinner
 * and posts the new password as a form field, authenticating with the stored user id and password.
 * processFinish then either confirms, clears the stored login and finishes the activity once the
 * dialog is clicked, or shows the server's error. The change button is re-enabled after either
 * outcome and after a parse failure.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordRequestHandler implements AsyncResponse {
    private final Activity parent;
    private final View changeButton;
    /**
     * Most recent request; replaced on each httpsConnection call.
     */
    AsyncHttpRequest task;

    public ChangePasswordRequestHandler(Activity parent, View changeButton) {
        this.parent = parent;
        this.changeButton = changeButton;
    }

    @Override
    public void processFinish(String output) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(output);
            Log.d("testTag-Result", jsonObject.toString());
            // The error JSON from AsyncHttpRequest has no status field, so it goes to JsonUtils,
            // which shows its alert.
            if (jsonObject.has("status")&& jsonObject.getString("status").equals("SUCCESS")) {
                View.OnClickListener lis = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        parent.finish();
                    }
                };
                String message = parent.getString(R.string.application_password_update_success);
                QuarotiaUtil.builderCenteredDialog(parent,message ,"",lis,null, "Ok" , "");
                // The stored login is removed right away, before the user clicks the dialog.
                Setting.removeLoginInformation(parent);
            } else {
                JsonUtils.jsonValidationIsOkAndShowAlert(parent, jsonObject);
            }

            changeButton.setEnabled(true);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "error "+e.getMessage()+"\n"+e.getStackTrace());
            changeButton.setEnabled(true);
            String errorMessage = "{\"code\": \"" + parent.getString(R.string.application_connection_error_message_code)
                    + "\", \"message\": \"" + parent.getString(R.string.application_connection_error_message) + "\"}";
            ErrorUtils.showErrorAlert(parent, errorMessage);
        }
        // The spinner is closed only after the dialog or alert has been shown.
        ProgressSpinner.doneIndicator();
    }

    public void httpsConnection(String currentPass){
        ProgressSpinner.showIndicator(parent);

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("newpassword", currentPass));

        String userId = null;
        String password = null;
        // If loading fails the error is only logged, and the request still goes out with null
        // credentials.
        try {
            userId = Setting.loadUserId(parent);
            password = Setting.loadPassword(parent);
        } catch (GeneralSecurityException e) {
            Log.e(getClass().getName(), "error "+e.getMessage()+"\n"+e.getStackTrace());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getName(), "error "+e.getMessage()+"\n"+e.getStackTrace());
            e.printStackTrace();
        }

        task = new AsyncHttpRequest(parent, nameValuePairs);
        task.delegate = this;
        String url = QuarotiaUtil.getBaseUrl()+"/remote_auth/changepwd";
        task.owner = parent;
        Log.e("testTag", userId+" - "+url);
        // Four arguments make AsyncHttpRequest call setAuth with these credentials for the URL's
        // host and port.
        task.execute(url, "post", userId, password);
    }

}
