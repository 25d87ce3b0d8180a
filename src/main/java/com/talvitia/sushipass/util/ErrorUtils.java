/*
 * Turns failures into one-button dialogs: server JSON with a code key, unparseable responses,
 * connection failures and plain alerts. The showErrorAlert overloads route by type. A parsed
 * object goes to the code-and-message dialog, and anything else falls back to the connection-error
 * dialog. onButton adapts a caller's DialogInterface listener to the button's View listener.
 */
package com.talvitia.sushipass.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.talvitia.sushipass.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that show centered dialogs through QuarotiaUtil.builderCenteredDialog, with the
 * single labelled button passed in the last label slot and an empty label before it.
 */
public class ErrorUtils {
    public static void showNoInternetError(Activity activity) {
        showNoInternetError(activity, null);
    }

    /**
     * Builds the message as the text followed by the code in parentheses, so message Server down
     * with code C1 reads Server down(C1). with a trailing space. Any exception here, such as a
     * missing string resource, is logged instead of thrown.
     */
    public static void showNoInternetError(Activity activity, final DialogInterface.OnClickListener onNegativeButtonClickListener) {
        try {
            String code = activity.getString(R.string.application_connection_error_message_code);
            String errorMessage = activity.getString(R.string.application_server2_error_message);
            String message = String.format("%s(%s). ", errorMessage, code);
            String title = activity.getString(R.string.application_connection_error_title);

            String negButtonLabel = activity.getString(R.string.application_general_yes);
            QuarotiaUtil.builderCenteredDialog(activity, message, title, null, onButton(onNegativeButtonClickListener), "", negButtonLabel);
        } catch (Exception e) {
            Log.e(activity.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        }
    }

    public static void showGeneralError(Activity activity) {
        showGeneralError(activity, null);
    }

    /**
     * Unlike the no-internet variant this has no try block, so an exception from a resource lookup
     * or the dialog builder reaches the caller.
     */
    public static void showGeneralError(Activity activity, final DialogInterface.OnClickListener onNegativeButtonClickListener) {
        String message = activity.getString(R.string.application_general_error);
        String title = activity.getString(R.string.error_title);

        String negButtonLabel = activity.getString(R.string.application_general_yes);
        QuarotiaUtil.builderCenteredDialog(activity, message, title, null, onButton(onNegativeButtonClickListener), "", negButtonLabel);
    }

    /** The dialog's one button runs the caller's listener, when there is one. */
    private static View.OnClickListener onButton(final DialogInterface.OnClickListener listener) {
        if (listener == null) {
            return null;
        }
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives a null dialog and BUTTON_NEGATIVE, so callers must not
                // rely on the dialog argument.
                listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
        };
    }

    /**
     * Only a JSONException leads to the general error; a parsed object then goes through the
     * Object overload with no listener.
     */
    public static void showErrorAlert(Activity activity, String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            showErrorAlert(activity, jsonObject, null);

        } catch (JSONException e) {
            showGeneralError(activity);
        }

    }
    /**
     * The response text as the server sent it: parsed first, then shown as below.
     */
    public static void showErrorAlert(Activity activity, String jsonString, DialogInterface.OnClickListener onCanceledClickListener) {
        Object parsed = jsonString;
        try {
            parsed = new JSONObject(jsonString);
        } catch (JSONException | NullPointerException e) {
            // not an object: shown as a connection failure
        }
        // parsed stays the raw String when parsing fails, which makes the Object overload take its
        // non-JSONObject branch and show the connection error.
        showErrorAlert(activity, parsed, onCanceledClickListener);
    }

    public static void showErrorAlert(Activity activity, Object jsonObject, DialogInterface.OnClickListener onCanceledClickListener) {
        if (jsonObject instanceof  JSONObject) {
            JSONObject jsonRequestResult = (JSONObject) jsonObject;

            // An object without a code key falls through both branches, and no dialog is shown.
            if (jsonRequestResult.has("code")) {
                try {
                    String code = jsonRequestResult.getString("code");
                    // getString throws when message is absent, which sends control to the general
                    // error with the same listener.
                    String errorMessage = jsonRequestResult.getString("message");
                    String message = String.format("%s(%s). ", errorMessage, code);
                    String title = activity.getString(R.string.error_title);
                    String negButtonLabel = activity.getString(R.string.application_general_yes);
                    QuarotiaUtil.builderCenteredDialog(activity, message, title, null, onButton(onCanceledClickListener), "", negButtonLabel);
                } catch (JSONException e) {
                    showGeneralError(activity, onCanceledClickListener);
                }
            }



        } else {
            showNoInternetError(activity, onCanceledClickListener);
        }

    }

    public static void showAlert(Activity activity, String title, String msg) {
        View.OnClickListener posBtnListener = null;
        String posButtonLabel = "";
        String negButtonLabel = activity.getString(R.string.application_general_yes);
        // Both listeners are null and the positive label is empty, so only the negative slot
        // carries a label.
        QuarotiaUtil.builderCenteredDialog(activity, msg, title, posBtnListener, null, posButtonLabel, negButtonLabel);
    }

    public static void showAlertWithOption(Activity activity, String title, String msg, boolean onOff) {
        // With onOff false nothing is shown, so the caller decides whether the alert appears.
        if (onOff) {
            String posButtonLabel = "";
            String negButtonLabel = activity.getString(R.string.application_general_yes);
            QuarotiaUtil.builderCenteredDialog(activity, msg, title, null, null, posButtonLabel, negButtonLabel);
        }
    }

    public static void showAlertWithLogout(Activity activity, String title, String msg) {
        String posButtonLabel = "";
        // Same dialog as showAlert, but the single button uses the exit menu item text; no
        // listener is attached here.
        String negButtonLabel = activity.getString(R.string.menu_item_exit);
        QuarotiaUtil.builderCenteredDialog(activity, msg, title, null, null, posButtonLabel, negButtonLabel);
    }

}
