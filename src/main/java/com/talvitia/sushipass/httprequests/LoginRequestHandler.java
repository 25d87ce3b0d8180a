/*
 * Sends the user's email and password to the remote login endpoint, then routes the user by the
 * operation mode fixed at construction once processFinish receives the reply. doLoginHttpRequest
 * stores the credentials and autoLogin flag in fields and shows the spinner before starting the
 * request. processFinish and resendConfirmation read those fields back, so a login must be started
 * first. A SUCCESS reply with confirmed "YES" saves the credentials and moves to the mode's next
 * screen. An unconfirmed account gets a dialog offering to resend the confirmation email, and
 * failures raise alerts unless autoLogin is set.
 */
package com.talvitia.sushipass.httprequests;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.ActivityFactory;
import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.activity.NetTicketingInputActivity;
import com.talvitia.sushipass.activity.ReservationInputActivity;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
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

public class LoginRequestHandler implements AsyncResponse {
    private final String operationMode;
    private final GeneralActivity parent;
    private final String storeInfo;
    /**
     * userId, password and autoLogin are set by doLoginHttpRequest and read later by processFinish
     * and resendConfirmation; they stay null/false until a login has been started.
     */
    private String userId;
    private String password;
    private boolean autoLogin;

    public LoginRequestHandler(GeneralActivity parent, String operationMode, String storeInfo) {
        this.parent = parent;
        this.operationMode = operationMode;
        this.storeInfo = storeInfo;
    }

    public void doLoginHttpRequest(String userId, String password, boolean autoLogin) {
        this.userId = userId;
        this.password = password;
        this.autoLogin = autoLogin;

        ProgressSpinner.showIndicator(parent);

        List<BasicNameValuePair> params = new ArrayList<>();

        // The credentials go in the form body as email/password and are also passed to execute
        // after the URL and method.
        params.add(new BasicNameValuePair("email", userId));
        params.add(new BasicNameValuePair("password", password));

        AsyncHttpRequest task = new AsyncHttpRequest(parent, params);
        // Registers this handler as the task's AsyncResponse delegate, so the reply is handled in
        // processFinish.
        task.delegate = this;

        final String BASE_URL = QuarotiaUtil.getBaseUrl();
        String url = BASE_URL + "/remote/login";
        task.owner = parent;
        task.execute(url, "post", userId, password);
    }

    public void processFinish(String output) {

        try {
            // A reply that is not valid JSON throws here and ends in the JSONException branch
            // below.
            JSONObject jsonOutput = new JSONObject(output);

            if (jsonOutput.has("status") && jsonOutput.getString("status").equals("SUCCESS")) {

                // Defaults to unconfirmed, so a SUCCESS reply without a "confirmed" key follows
                // the same path as "NO".
                boolean isConfirmed = false;
                if (jsonOutput.has("confirmed")) {
                    isConfirmed = jsonOutput.getString("confirmed").equals("YES");
                }

                // The customer id is stored, forwarded and a login event tracked whenever the key
                // is present, whether or not the account is confirmed.
                if(jsonOutput.has("customerid")) {
                    Setting.saveCustomerId(parent.getBaseContext(),jsonOutput.getString("customerid"));
                    Setting.sendCustomerIdToGP(jsonOutput.getString("customerid"));
                    QuarotiaTracker.getInstance().send("UX", QuarotiaTracker.FBEVENT_LOGIN);
                }

                if(isConfirmed){
                    // Only confirmed accounts have their credentials persisted.
                    saveUserInfo(userId, password);
                }

                if (operationMode.equals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION)) {
                    if(isConfirmed) {
                        // The login screen is finished before the next activity starts, so back
                        // navigation skips it; reservation input also receives the credentials as
                        // extras.
                        parent.finish();
                        Intent intent = new Intent(parent, ReservationInputActivity.class);
                        intent.putExtra("STORE_INFO", storeInfo);
                        intent.putExtra("USERID", userId);
                        intent.putExtra("PASSWORD", password);
                        intent.putExtra(QuarotiaUtil.OPERATION_MODE, operationMode);
                        parent.startActivity(intent);
                    }else{
                        showWarningAccountConfirmationRequired();
                    }
                } else if (operationMode.equals(QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING)) {
                    if(isConfirmed){
                        parent.finish();
                        // Net ticketing receives only the store info and mode, not the
                        // credentials.
                        Intent intent = new Intent(parent.getBaseContext(), NetTicketingInputActivity.class);
                        intent.putExtra("STORE_INFO", storeInfo);
                        intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
                        parent.startActivity(intent);
                    }else{
                        showWarningAccountConfirmationRequired();
                    }
                }
                else if (operationMode.equals(QuarotiaUtil.OPERATION_MODE_IS_MYPAGE)) {
                    // My-page mode ignores the confirmation flag and always leaves the login
                    // screen.
                    try {
                        parent.finish();
                        ActivityFactory.goToMyPage(parent);
                    } catch (GeneralSecurityException e) {
                        Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
                    } catch (UnsupportedEncodingException e) {
                        Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
                    }
                } else {
                    // In any other mode the user stays on this screen and only sees a logged-in
                    // dialog.
                    if(isConfirmed){
                        final String INFO_TEXT = parent.getString(R.string.application_logged_in);
                        final String OK_BTN_TEXT = parent.getString(R.string.application_general_yes);
                        QuarotiaUtil.builderCenteredDialog(parent, INFO_TEXT, "", null, null, OK_BTN_TEXT, "");
                    }else{
                        showWarningAccountConfirmationRequired();
                    }
                }
            } else { // JSonValidationに引っかかる場合ここでエラー
                // With autoLogin set, the error reply is dropped without any alert.
                if (!autoLogin) {

                    JsonUtils.jsonValidationIsOkAndShowAlert(parent, jsonOutput);
                }
            }
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());

            if (!autoLogin) {
                // Builds a JSON error body from the connection-error code and message resources in
                // the shape ErrorUtils.showErrorAlert is given elsewhere.
                final String errorContent = "{\"code\": \"" + parent.getString(R.string.application_connection_error_message_code) + "\", \"message\": \"" + parent.getString(R.string.application_connection_error_message) + "\"}";
                ErrorUtils.showErrorAlert(parent, errorContent, null);
            }
        } finally {
            // The finally block dismisses the spinner on every path, including the JSONException
            // branch.
            ProgressSpinner.doneIndicator();
        }
    }

    /**
     * Resends using the credentials captured by the last doLoginHttpRequest call.
     */
    private void resendConfirmation(){
            ConfirmationEmailRequestHandler mailResend = new ConfirmationEmailRequestHandler(parent);
            mailResend.resendConfirmationEmail(userId,password);

    }

    private void showWarningAccountConfirmationRequired() {
        // Only the yes button has a listener; the no button is given null.
        View.OnClickListener yesClickListener = new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                resendConfirmation();
            }
        };
        final String okBtn = parent.getString(R.string.application_general_yes);
        final String cancelBtn = parent.getString(R.string.application_general_no);
        QuarotiaUtil.builderCenteredDialog(parent, parent.getString(R.string.warning_account_confirmation_required), "", yesClickListener, null, okBtn, cancelBtn);

    }
    /**
     * Storage failures are only logged, so the login flow continues even when the credentials were
     * not saved.
     */
    private void saveUserInfo(String userId, String password) {
        try {
            Setting.saveUserId(parent, userId);
            Setting.savePassword(parent, password);
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        } catch (GeneralSecurityException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        }
    }

}
