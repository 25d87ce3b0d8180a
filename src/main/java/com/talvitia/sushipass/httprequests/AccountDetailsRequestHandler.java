/*
 * Loads the signed-in user's profile from the server and opens CreateAccountActivity prefilled for
 * editing. The public method shows a spinner, reads the stored user id and password, and starts a
 * GET to the account details endpoint with this object as delegate. processFinish then parses the
 * JSON reply, copies the fields present into the intent extras, starts the screen and hides the
 * spinner.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.talvitia.sushipass.activity.CreateAccountActivity;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetailsRequestHandler implements AsyncResponse {
    private final Activity parent;

    public AccountDetailsRequestHandler(Activity parent) {
        this.parent = parent;
    }

    public void getAccountInfoAndOpenChangeAccountActivity() {
        // The spinner stays up until processFinish calls doneIndicator.
        ProgressSpinner.showIndicator(parent);

        String username = null;
        String password = null;

        // If the stored credentials cannot be read, both stay null and the request is still sent.
        try {
            username = Setting.loadUserId(parent);
            password = Setting.loadPassword(parent);
        } catch (GeneralSecurityException e) {
            Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }

        // String.format has no arguments here, so it returns the path unchanged.
        String urlString = QuarotiaUtil.getBaseUrl() + String.format("/remote_auth/accountdetails");

        AsyncHttpRequest task = new AsyncHttpRequest(parent);
        task.delegate = this;
        task.owner = parent;

        // URL, method, user id and password are passed to the task in this order.
        task.execute(urlString, "get", username, password);
    }

    @Override
    public void processFinish(String response) {

        try {
            JSONObject jsonResponse = new JSONObject(response);

            Intent i = new Intent(parent, CreateAccountActivity.class);
            // The creation-mode extra is set to false.
            i.putExtra(CreateAccountActivity.CREATION_MODE_EXTRA, false);
            Log.e("current_email json",response);
            // "email" is read with getString, which throws when the key is absent; the catch below
            // then skips starting the activity.
            i.putExtra("currentEmail", jsonResponse.getString("email"));

            if (jsonResponse.has("firstname_kanji"))
                i.putExtra("currentFirstnameKanji", jsonResponse.getString("firstname_kanji"));

            if (jsonResponse.has("lastname_kanji"))
                i.putExtra("currentLastnameKanji", jsonResponse.getString("lastname_kanji"));

            // dob is read as yyyyMMdd. For example, "19850704" gives "1985-07-04", year 1985,
            // month 6, day 4. The month is zero-based for date pickers. A shorter value (none
            // stored) is left out, as a missing one is.
            if (jsonResponse.has("dob") && jsonResponse.getString("dob").length() >= 8) {
                i.putExtra("currentDob",
                        jsonResponse.getString("dob").substring(0, 4)
                        + "-"
                        + jsonResponse.getString("dob").substring(4, 6)
                        + "-"
                        + jsonResponse.getString("dob").substring(6, 8)
                );
                i.putExtra("currentDobYear", Integer.valueOf(jsonResponse.getString("dob").substring(0, 4)));
                i.putExtra("currentDobMonth", Integer.valueOf(jsonResponse.getString("dob").substring(4, 6))-1);
                i.putExtra("currentDobDay", Integer.valueOf(jsonResponse.getString("dob").substring(6, 8)));
            }

            if (jsonResponse.has("postalcode"))
                i.putExtra("currentPostalCode", jsonResponse.getString("postalcode"));

            parent.startActivity(i);

        } catch (JSONException je) {
            Log.e(getClass().getName(), "error " + je.getMessage() + "\n" + je.getStackTrace());
            je.printStackTrace();
        }
        // Runs after both a parsed reply and a JSON error, so the spinner is dismissed once a
        // response is handled.
        ProgressSpinner.doneIndicator();
    }
}
