/*
 * Every member is static and keeps no state of its own: values come from constants, JVM system
 * properties, the Setting store and the context's resources. The server address getters fall back
 * to the built-in production addresses when no property is set, and isDevServer compares against
 * that default. Every dialog helper ends in builderCenteredDialogReturnObject, which wraps
 * View.OnClickListener callbacks in dialog button handlers. The cancellation, logout, review and
 * check-in helpers only choose the labels and what the yes button does.
 */
package com.talvitia.sushipass.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.activity.LoginActivity;
import com.talvitia.sushipass.httprequests.CancelTicketRequestHandler;
import com.talvitia.sushipass.listeners.SlidingMenuButtonsListeners;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Constants, server addresses, input checks and the centred dialogs shared by the ticketing screens.
 */
public class QuarotiaUtil {

    // intent extra that carries the flow a screen runs in, and its values
    public static final String OPERATION_MODE = "OPERATION_MODE";
    public static final String OPERATION_MODE_IS_RESERVATION = "RESERVATION";
    public static final String OPERATION_MODE_IS_NETTICKETING = "NETTICKETING";
    public static final String OPERATION_MODE_IS_LOCALTICKETING = "LOCALTICKETING";
    public static final String OPERATION_MODE_IS_MYPAGE = "MYPAGE";
    public static final String OPERATION_MODE_IS_USER_OPTIONS = "USER_OPTIONS";

    // store "netTicketStatus" values sent by the server
    public static final String STORE_STATUS_ONLINE = "ONLINE";
    public static final String STORE_STATUS_OFFLINE = "OFFLINE";
    public static final String STORE_STATUS_STOPPED = "STOPPED";
    public static final String STORE_STATUS_CLOSED = "CLOSED";
    public static final String STORE_STATUS_CLOSING = "CLOSING";
    public static final String STORE_STATUS_DISCONNECTED = "DISCONNECTED";
    public static final String STORE_STATUS_OFFLINE_HOLIDAY = "OFFLINE_HOLIDAY";
    public static final String STORE_STATUS_EMERGENCY = "EMERGENCY";
    public static final String STORE_STATUS_RENEWAL = "RENEWAL";
    // "reservationStatus" and "checkinStatus" switch
    public static final String STORE_STATUS_ON = "ON";
    public static final String LOCAL_TICKETING_STATUS_OFF = "OFF";

    // request codes (1 and 10 are taken by the store select and release checks)
    public static final int LOCATE_APPLI_AUTHOR = 100;
    public static final int GPS_SETTING_REQUEST = 101;

    public static final boolean ENABLE_AUTO_LOGIN = true;
    public static final boolean RANDOM_GUID = false;
    /**
     * Private, so callers read it only through isEnableMaido().
     */
    private static final boolean ENABLE_MAIDO = true;

    // index 0 = table, 1 = counter, as TicketDetailsSelectionListener numbers the seat types
    public static final String[] SEAT_TYPE_CODE = {"T", "C"};

    // The servers are a setting: these system properties point a run at another server.
    public static final String BASE_URL_PROPERTY = "sushipass.baseUrl";
    public static final String MAIDO_API_URL_PROPERTY = "sushipass.maidoApiUrl";
    private static final String PRODUCTION_BASE_URL = "https://api.restaurant-app.example/sushipass";
    private static final String PRODUCTION_MAIDO_API_URL = "https://maido.restaurant-app.example/api";

    /**
     * Threshold for askForAppReviewIfNeeded: with 2 tickets created nothing shows, and from 3 on
     * the prompt can appear once.
     */
    private static final int REVIEW_AFTER_TICKETS = 3;

    /**
     * The local part is one or more letters, digits, dots, hyphens, pluses or underscores. The
     * domain starts with a letter or digit and may have a single dot, hyphen or underscore between
     * letters or digits. It ends with a dot and a top-level part of 2 to 6 characters. So two dots
     * in a row, or a one-character top-level part, fail.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^((?:[a-zA-Z0-9\\.\\-\\+_])+)\\@([a-zA-Z0-9](?:[\\.\\-_]?[a-zA-Z0-9])*)\\.([a-zA-Z0-9]{2,6})$",
            Pattern.CASE_INSENSITIVE);
    // printable ASCII without spaces; the length is checked by the screens
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]*$");

    /**
     * A system property set before the call wins; without one, the production address is returned.
     */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, PRODUCTION_BASE_URL);
    }

    public static String getMaidoApiURL() {
        return System.getProperty(MAIDO_API_URL_PROPERTY, PRODUCTION_MAIDO_API_URL);
    }

    /**
     * Any base URL property other than the exact production address counts as a dev server.
     */
    public static boolean isDevServer() {
        return !PRODUCTION_BASE_URL.equals(getBaseUrl());
    }

    public static boolean isEnableMaido() {
        return ENABLE_MAIDO;
    }

    /**
     * The trusted keystore shipped as a raw resource named "keystore"; 0 when the build has none.
     */
    public static int getRawSource(Context context) {
        // The lookup is by name at run time, so the resource needs no compile-time R entry.
        return context.getResources().getIdentifier("keystore", "raw", context.getPackageName());
    }

    /**
     * The current time in milliseconds, encrypted under the app's key and Base64 encoded.
     */
    public static String getEncryptedTimeStamp() {
        try {
            // The plaintext is the decimal digits of the millisecond count, as UTF-8 bytes.
            byte[] sealed = Encryptor.encrypt(String.valueOf(System.currentTimeMillis()).getBytes("UTF-8"), Encryptor.getKey());
            // NO_WRAP leaves out the line breaks the default flags insert every 76 characters, so
            // the result is one unbroken line.
            return Base64.encodeToString(sealed, Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Log.e("QuarotiaUtil", "error " + e.getMessage());
            // On an encryption failure, callers get an empty string rather than an exception.
            return "";
        }
    }

    public static String getCurrentHourMinute() {
        // Locale.US keeps ASCII digits whatever the device language, and HH is 24-hour, so 9:05 pm
        // gives 21:05 in the device's default time zone.
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
    }

    /**
     * @param dayOfWeek 0 = Sunday ... 6 = Saturday
     */
    public static String getWeekName(Context context, int dayOfWeek) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        // getShortWeekdays() is indexed by the Calendar constants, where Sunday is 1 and index 0
        // is empty, hence the +1. So 0 gives Sunday's short name and 6 gives Saturday's. A value
        // of 7 or more throws ArrayIndexOutOfBoundsException.
        return DateFormatSymbols.getInstance(locale).getShortWeekdays()[dayOfWeek + 1];
    }

    /**
     * True when both the user id and the password are stored.
     */
    public static boolean hasStoredUser(Context context) {
        try {
            // Both values must be non-null, so a saved id without a password gives false. A
            // decryption or encoding failure while loading also counts as no stored user.
            return Setting.loadUserId(context) != null && Setting.loadPassword(context) != null;
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            Log.e("QuarotiaUtil", "error " + e.getMessage());
            return false;
        }
    }

    public static boolean isEmailValid(String email) {
        // Null is rejected before matching, and matches() requires the whole string to fit the
        // pattern, not just a substring.
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        // The * quantifier lets the empty string pass, while a single space or any non-ASCII
        // character fails.
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * A real calendar day, written yyyy-MM-dd, from 1900 up to today.
     */
    public static boolean isDateOfBirthValid(String dateOfBirth) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects impossible days, such as a 30th of February, instead of
        // rolling them into the next month.
        format.setLenient(false);
        try {
            Date date = format.parse(dateOfBirth);
            // Both bounds are inclusive: 1900-01-01 itself passes, and today passes because its
            // midnight is not after the current time. Any future day fails.
            return !date.before(format.parse("1900-01-01")) && !date.after(new Date());
        } catch (ParseException | NullPointerException e) {
            return false;
        }
    }

    public static int generalTextColor() {
        return Color.BLACK;
    }

    public static Float smallSize12Font() {
        return 12f;
    }

    public static float generalSize15Font() {
        return 15f;
    }

    public static int transparentColor() {
        return Color.TRANSPARENT;
    }

    /**
     * A dialog with a centred message and up to two buttons: positiveListener goes with
     * positiveLabel and negativeListener with negativeLabel; an empty label leaves its button out.
     * Either button closes the dialog before its listener runs.
     */
    public static void builderCenteredDialog(Activity activity, String message, String title,
            View.OnClickListener positiveListener, View.OnClickListener negativeListener, String positiveLabel, String negativeLabel) {
        builderCenteredDialogReturnObject(activity, message, title, positiveListener, negativeListener, positiveLabel, negativeLabel);
    }

    public static AlertDialog builderCenteredDialogReturnObject(Context context, String message, String title,
            final View.OnClickListener positiveListener, final View.OnClickListener negativeListener, String positiveLabel, String negativeLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title adds no title, so the dialog shows only the message and the
        // buttons.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // The back key and taps outside cannot close it, so the user must press a button.
        builder.setCancelable(false);
        // This is a one-element holder, because the anonymous listeners are created before the
        // dialog exists. It is filled by show() before any button can be pressed.
        final AlertDialog[] shown = new AlertDialog[1];
        // A non-empty label with a null listener still shows the button, and pressing it only
        // closes the dialog.
        if (positiveLabel != null && !positiveLabel.isEmpty()) {
            builder.setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (positiveListener != null) {
                        // getButton(which) hands the caller the pressed Button view, just as a
                        // plain view click would.
                        positiveListener.onClick(shown[0].getButton(which));
                    }
                }
            });
        }
        if (negativeLabel != null && !negativeLabel.isEmpty()) {
            builder.setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeListener != null) {
                        negativeListener.onClick(shown[0].getButton(which));
                    }
                }
            });
        }
        // show() creates the content view, so the message TextView can only be found after this
        // call.
        shown[0] = builder.show();
        TextView messageView = (TextView) shown[0].findViewById(android.R.id.message);
        if (messageView != null) {
            messageView.setGravity(Gravity.CENTER);
        }
        // The dialog is returned so callers can dismiss it or change it later. With both labels
        // empty, this reference is the only way to close it.
        return shown[0];
    }

    /**
     * The yes button runs param.removeSetting() (the logout) after its listener.
     */
    public static void builderCenteredDialogWithFunctionParam(Context context, String message, String title,
            final View.OnClickListener yesListener, View.OnClickListener noListener, String yes, String no,
            final SlidingMenuButtonsListeners.paramClass param) {
        View.OnClickListener yesAndRun = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (yesListener != null) {
                    yesListener.onClick(v);
                }
                // This runs even when yesListener is null, so param must be non-null by the time
                // yes is pressed. The no button never calls it.
                param.removeSetting();
            }
        };
        builderCenteredDialogReturnObject(context, message, title, yesAndRun, noListener, yes, no);
    }

    /**
     * Confirms a cancellation; yes sends it for the ticket (net ticketing) or the reservation.
     */
    public static void builderDialogForCancellationTicket(GeneralActivity activity, String message, String title,
            String yes, String no, final GeneralActivity parent, final String mode) {
        View.OnClickListener doCancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request handler is built with parent, and the GUID also comes from parent,
                // while the dialog itself is shown on activity.
                CancelTicketRequestHandler handler = new CancelTicketRequestHandler(parent, mode);
                // Only the exact reservation mode takes the reservation path; every other mode,
                // including local ticketing, cancels as a ticket. mode must be non-null.
                if (mode.equals(OPERATION_MODE_IS_RESERVATION)) {
                    handler.cancelReservationTicket(parent.getGuid());
                } else {
                    handler.cancelTicket(parent.getGuid());
                }
            }
        };
        // No listener is passed for the no button, so it only closes the dialog.
        builderCenteredDialog(activity, message, title, doCancel, null, yes, no);
    }

    /**
     * Once the user has had a few tickets, asks once for a review in the store.
     */
    public static void askForAppReviewIfNeeded(final Activity activity) {
        // With 2 tickets created the method returns here. At 3 or more it continues, unless the
        // stored flag already reads "true".
        if (Setting.loadNumberTicketsCreated(activity) < REVIEW_AFTER_TICKETS
                || Setting.isReviewAsked(activity).equals("true")) {
            return;
        }
        // The flag is stored before the dialog shows, so declining or leaving the screen still
        // counts as asked, and the prompt never appears again.
        Setting.setReviewAsked(activity, "true");
        View.OnClickListener review = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: scheme opens the store app's page for this package name.
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        };
        builderCenteredDialog(activity, activity.getString(R.string.application_review_request_message),
                activity.getString(R.string.information_title), review, null,
                activity.getString(R.string.application_general_yes), activity.getString(R.string.application_general_no));
    }

    /**
     * The configured check-in message, offering to log in first (the ticket then carries the
     * member's check-in). Nothing shows while the server has configured no message.
     */
    public static void showMyPageCheckInPopup(final GeneralActivity activity) {
        String message = Setting.loadCheckinPopupMessage(activity);
        // A message made only of whitespace counts as none.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        View.OnClickListener login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LoginActivity.class);
                // The store JSON is forwarded unchanged, and the mode is set to net ticketing
                // whatever mode this screen ran in.
                intent.putExtra("STORE_INFO", activity.getIntent().getStringExtra("STORE_INFO"));
                intent.putExtra(OPERATION_MODE, OPERATION_MODE_IS_NETTICKETING);
                activity.startActivity(intent);
                // Finishing this screen means that pressing back on the login screen does not
                // return here.
                activity.finish();
            }
        };
        // The empty title gives no title bar, and the cancel button only closes the dialog.
        builderCenteredDialog(activity, message, "", login, null,
                activity.getString(R.string.application_message_popup_ok),
                activity.getString(R.string.application_message_popup_cancel));
    }
}
