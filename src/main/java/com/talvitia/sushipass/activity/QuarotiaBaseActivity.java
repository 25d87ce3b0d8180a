/*
 * Base activity that, when created, reads the class name of the top activity of the most recent
 * running task and makes sure a persistent GUID exists, generating and saving a random UUID the
 * first time. It gives subclasses a spinner dialog, a simple alert, and checks for server JSON
 * answers. An object with a "code" key, or a "status" of "500", counts as an error: the spinner is
 * closed, and the alert variants show the server's message and code. On resume it reports
 * screenName to the tracker when a subclass has set it.
 */
package com.talvitia.sushipass.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.util.Setting;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QuarotiaBaseActivity extends Activity {

    public final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
    public final int FILL_PARENT = LinearLayout.LayoutParams.FILL_PARENT;
    public LinearLayout linearLayout;

    TextView storeWaitingTime;

    String guid;

    ProgressDialog pd;

    /**
     * Stays null unless a subclass sets it, and onResume only reports screens that are named.
     */
    protected String screenName = null;
    protected String className = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // className is the top activity of the most recent task as reported by ActivityManager,
        // and the two branches below compare that name against fixed class names.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ComponentName componentName = am.getRunningTasks(1).get(0).topActivity;
        className = componentName.getClassName();

        if (className.equals("com.talvitia.quarotia.activity.TopPageActivity")) {
            setTracker("android_top");
        } else if (className.equals("com.talvitia.quarotia.activity.ActivitySplash2")) {
            setTracker("android_launch");
        }
        // Runs on every creation, so getGuid already has a value when subclass code runs after
        // super.onCreate.
        checkGuidHasBeenGenerated();
    }

    private void setTracker(String trackerName) {
    }

    /**
     * Each call builds a new dialog and overwrites pd, so doneIndicator can only dismiss the most
     * recent one.
     */
    protected void showIndicator(String text) {
        pd = new ProgressDialog(this);
        pd.setMessage(text);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.show();
    }

    protected void showIndicator() {
        this.showIndicator(getString(R.string.application_progress_message));
    }

    protected void doneIndicator() {
        // Any exception is ignored, including pd still being null when no indicator was shown, so
        // callers can invoke it whether or not a dialog is up.
        try {
            pd.dismiss();
        } catch (Exception e) { }
    }

    // Widget Group
    public void showAlert(String title, String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setPositiveButton("OK", null);
        alert.show();
    }

    /**
     * Text that does not parse as a JSON object returns true, so only a parsed error object is
     * rejected.
     */
    public boolean jsonValidationIsOk(String jsonText) {
        try {
            JSONObject json = new JSONObject(jsonText);
            return jsonValidationIsOk(json);
        } catch (JSONException e) {
            return true;
        }
    }

    /**
     * Traced: {"code":"E1"} gives false because any "code" key wins, {"status":"500"} gives false,
     * {"status":"200"} gives true, and anything that is not a JSONObject gives true; if reading
     * status throws, an alert is shown but the result is still true.
     */
    public boolean jsonValidationIsOk(Object json) {
        if (json instanceof JSONObject) {
            JSONObject retObj = (JSONObject)json;
            if (retObj.has("code")) {
                doneIndicator();
                return false;
            }
            if (retObj.has("status")) {
                try {
                    String status = retObj.getString("status");
                    if (status.equals("500")) {
                        doneIndicator();
                        return false;
                    }
                } catch (JSONException e) {
                    String errorMsg = getString(R.string.application_general_error);
                    showAlert(getString(R.string.error_title), errorMsg);
                }
            }
        }
        return true;
    }

    /**
     * Acts only on objects with "code"; message "Bad login" and code "401" become "Bad login(401).
     * ", and a missing "message" key throws and falls back to the general error text.
     */
    public void showAlert(Object json) {
        if (json instanceof JSONObject) {
            JSONObject retObj = (JSONObject)json;
            if (retObj.has("code")) {
                try {
                    String code = retObj.getString("code");
                    String message = retObj.getString("message");
                    showAlert(getString(R.string.error_title), String.format("%s(%s). ", message, code));
                } catch (JSONException e) {
                    Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
                    String errorMsg = getString(R.string.application_general_error);
                    showAlert(getString(R.string.error_title), errorMsg);
                }
            }
        }
    }

    public boolean jsonValidationIsOkAndShowAlert(Object json) {
        boolean ret = jsonValidationIsOk(json);
        if (!ret) {
            showAlert(json);
            return false;
        }
        return true;
    }

    /**
     * A false result can only come from text that parsed into an object, so parsing it again here
     * reaches showAlert.
     */
    public boolean jsonValidationIsOkAndShowAlert(String jsonText) {
        boolean ret = jsonValidationIsOk(jsonText);
        if (!ret) {
            try {
                JSONObject json = new JSONObject(jsonText);
                showAlert(json);
            } catch (JSONException e) {
            }
            return false;
        }
        return true;
    }

    /**
     * ユーザIDを取得する。
     * @return ユーザID
     */

    public String getStoredUserId() {
        return Setting.loadUserId(this);
    }

    public String getStoredPassword() throws UnsupportedEncodingException, GeneralSecurityException {
        return Setting.loadPassword(this);
    }

    public String getGuid() {
        return guid;
    }

    /**
     * loadGuid returning null means none is saved yet; once saved, the same GUID is reused on
     * every later creation.
     */
    public void checkGuidHasBeenGenerated() {
        String generatedGuid =  Setting.loadGuid(this);
        if (generatedGuid == null) {
            generatedGuid = UUID.randomUUID().toString();
            Setting.saveGuid(this, generatedGuid);
        }

        guid = generatedGuid;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.screenName != null) {
            QuarotiaTracker.getInstance().setScreen(this, this.screenName);
        }
    }

}
