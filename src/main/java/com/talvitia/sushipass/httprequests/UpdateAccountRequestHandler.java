/*
 * Sends an account update to the server and reacts to its JSON reply. sendNewAccountRequest shows
 * a progress spinner and builds the form fields. It then runs an AsyncHttpRequest with this
 * handler as delegate, passing the stored user ID and the given password with the request.
 * processFinish handles three outcomes: a status of SUCCESS clears the stored login and shows a
 * centred confirmation dialog; other replies go to JsonUtils; a reply that is not JSON becomes a
 * connection-error alert. The spinner stays up from the send until processFinish finishes.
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

public class UpdateAccountRequestHandler implements AsyncResponse {
    
    Activity parent;
    
    public UpdateAccountRequestHandler(Activity p) {
        parent = p;
    }
    
    public void sendNewAccountRequest(Boolean fromAPNS, String email,
                                      String password, String firstName, String lastName, String dob,
                                      String postalCode, String kanaFirstName, String kanaLastName) {
        // The spinner shown here is dismissed only at the end of processFinish, so each send must
        // be matched by one response callback.
        ProgressSpinner.showIndicator(parent);
        List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
        String id = Setting.loadUserId(parent);
        // "newemail" is sent only when the address differs from the stored ID. email must not be
        // null, since equals is called on it.
        if (!email.equals(id)) {
            paramList.add(new BasicNameValuePair("newemail", email));
        }
        paramList.add(new BasicNameValuePair("firstname", firstName));
        paramList.add(new BasicNameValuePair("kanafirstname", kanaFirstName));
        paramList.add(new BasicNameValuePair("lastname", lastName));
        paramList.add(new BasicNameValuePair("kanalastname", kanaLastName));
        // Dashes are stripped, so "1985-07-23" is sent as "19850723". A null or empty date sends
        // the fixed value "19000101".
        if(dob != null && !dob.equals("")){
            paramList.add(new BasicNameValuePair("dob", dob.replace("-","")));
        }else{
            paramList.add(new BasicNameValuePair("dob", "19000101"));
        }
        paramList.add(new BasicNameValuePair("postalcode", postalCode));
        AsyncHttpRequest thread = new AsyncHttpRequest(parent, paramList);
        thread.delegate = this;
        StringBuilder builder = new StringBuilder();
        builder.append(QuarotiaUtil.getBaseUrl()).append("/remote_auth/updateaccount");
        thread.owner = parent;
        // The URL, the method and then the stored ID and the supplied password are passed to
        // execute.
        thread.execute(builder.toString(), "post", id, password);
    }

    @Override
    public void processFinish(final String jsonString) {

        try {
            final JSONObject response = new JSONObject(jsonString);
            // Checking has first avoids a JSONException for a reply without "status". Such a
            // reply, or any status other than SUCCESS, goes to the JSON validation alert.
            if (response.has("status") && response.getString("status").equals("SUCCESS")) {
                // The stored login information is removed before the success dialog is shown.
                Setting.removeLoginInformation(parent);
                String message = parent.getString(R.string.applicaiton_update_account_success);
                String title = "";
                String yes = parent.getString(R.string.application_general_yes);
                String no = "";
                QuarotiaUtil.builderCenteredDialog(parent, message, title, null, null, yes,
                        no);
            } else {
                JsonUtils.jsonValidationIsOkAndShowAlert(parent, response);
            }
        } catch (JSONException e) {
            Log.e(getClass().getName(), "error " + e.getMessage() + "\n"
                    + e.getStackTrace());
            String code = parent.getString(R.string.application_connection_error_message_code);
            String message = parent.getString(R.string.application_connection_error_message);
            // Builds a JSON text with "code" and "message" fields, the shape that showErrorAlert
            // takes, from the localized connection-error strings.
            final String nerworkerror = "{\"code\": \"" + code + "\", \"message\": \""
                    + message + "\"}";
            ErrorUtils.showErrorAlert(parent,nerworkerror);
        }
        // Sits outside the try, so the spinner is dismissed after both the normal reply and the
        // parse-error alert.
        ProgressSpinner.doneIndicator();
    }
}
