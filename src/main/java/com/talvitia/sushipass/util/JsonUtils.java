/*
 * Decides whether a server response counts as success. A JSONObject fails when it has a code key
 * or a status of 500, and anything that is not a JSONObject passes. The ShowAlert variants run the
 * same check and, on failure, hand the object to ErrorUtils for a dialog.
 */
package com.talvitia.sushipass.util;

import android.app.Activity;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public  static boolean jsonValidationIsOk(Object jsonObject) {

        if (jsonObject instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) jsonObject;

            // The presence of the key alone fails, whatever its value.
            if (jsonObj.has("code")) {
                return false;
            } else if (jsonObj.has("status")) {
                try {
                    String status = jsonObj.getString("status");
                    // The status is compared as text against 500, so {"status":"500"} fails while
                    // {"status":"200"} passes.
                    if (status.equals(HttpStatus.SC_INTERNAL_SERVER_ERROR + "")) {
                        return false;
                    }
                } catch (JSONException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The response text as the server sent it: parsed first, then checked as above. Text that is
     * no JSON object (a list, or null) passes.
     */
    public  static boolean jsonValidationIsOk(String jsonText) {
        try {
            return jsonValidationIsOk(new JSONObject(jsonText));
        } catch (JSONException | NullPointerException e) {
            return true;
        }
    }

    public  static boolean jsonValidationIsOkAndShowAlert(Activity activity, Object jsonObject) {

        if (!jsonValidationIsOk(jsonObject)) {
            ErrorUtils.showErrorAlert(activity, jsonObject, null);
            return false;
        }
        return true;

    }

    public  static boolean jsonValidationIsOkAndShowAlert(Activity activity, String jsonString) {

        try {
            final JSONObject jsonObject = new JSONObject(jsonString);

            if (!jsonValidationIsOk(jsonObject)) {
                ErrorUtils.showErrorAlert(activity, jsonObject, null);
                return false;
            }

            return true;

        } catch (JSONException e) {
            // Unlike the String check above, text that does not parse counts as a failure and
            // shows the general error dialog.
            ErrorUtils.showGeneralError(activity);
            return false;
        }
    }
}
