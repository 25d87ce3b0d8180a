/*
 * Polls the server for the state of the ticket or reservation identified by guid and updates the
 * ticket screen to match. startTimer schedules MainTimerTask, which posts each run to mHandler so
 * that every poll starts on the thread that built this checker. Each poll first tries the
 * authenticated endpoint with stored credentials. It falls back to the guest endpoint when no
 * credentials are stored or when the authenticated result is empty. processFinish reads the first
 * entry of the mode's array and switches the views between waiting, missed, cancelled and seated
 * displays; stopTimer ends polling and lets startTimer schedule again.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenTicketPeriodicChecker implements AsyncResponse{

    private final Activity parent;
    private final String guid;
    private final ImageView stampView;
    private final View checkinRemarkView;
    private final View cancelBtn;
    private final TextView storeStatusText;
    private final TextView waitingTimeView;
    private final TextView minutesLabelView;
    private final TextView guraiLabelView;
    private final TextView dateLabelTimeSlot;
    private Timer mainTimer;
    private MainTimerTask mainTimerTask;
    /**
     * Cap taken from the store info's "waitingGroup"; it stays 0 when that key is missing, which
     * turns capping off in setWaitingTime.
     */
    private int waitTimeCap = 0;
    /**
     * Created with no Looper argument, so it is bound to the thread that constructed the checker.
     */
    private Handler mHandler = new Handler();
    /**
     * Makes the missed-ticket popup appear at most once per checker, even though polling repeats.
     */
    private boolean isPopupShown = false;
    // ---------- 定数　ここから -----------
    private static final long INTERVAL_UNTIL_STRAT = 10;
    /**
     * Poll period in seconds; 1 * 60 = 60 s, scheduled as 60 * 1000 = 60 000 ms.
     */
    private static final long INTERVAL_OPEN_TICKET = 1 * 60;
    /**
     * Lets only the first startTimer call show the spinner; a restart after stopTimer polls
     * without it.
     */
    boolean firstTimeRun = false;
    private String mode;
    private boolean showCheckinText;

    public OpenTicketPeriodicChecker(Activity parent, String guid, StoreInfoJsonData storeInfoJsonData, String mode) {
        this.parent = parent;
        this.guid = guid;

        showCheckinText = storeInfoJsonData.isCheckinStatusOn();
        this.mode = mode;


        try {
            JSONObject storeInfo = storeInfoJsonData.getStoreInfo();
            // A missing or non-integer key is ignored, leaving waitTimeCap at 0.
            waitTimeCap = storeInfo.getInt("waitingGroup");
        } catch (JSONException e) {
        }

        // Each view is looked up once, so the activity's layout must already be set. stampView,
        // checkinRemarkView and cancelBtn are always reached through null checks.
        stampView = (ImageView) parent.findViewById(R.id.ticket_stamp_image);
        checkinRemarkView = parent.findViewById(R.id.checkin_remark_text);
        cancelBtn = parent.findViewById(R.id.cancel_ticket_btn);
        storeStatusText = (TextView) parent.findViewById(R.id.store_status_message_text);
        waitingTimeView = (TextView) parent.findViewById(R.id.table_waiting_time_value);
        minutesLabelView = (TextView) parent.findViewById(R.id.table_minutes_label);
        guraiLabelView = (TextView) parent.findViewById(R.id.table_waiting_time_value_appropriate);
        dateLabelTimeSlot = (TextView) parent.findViewById(R.id.date_label_timeslot);
    }

    public void startTimer() {

        // While a timer exists, further calls do nothing, so polls never double up.
        if (mainTimer == null) {

            mainTimer = new Timer();
            mainTimerTask = new MainTimerTask();

            // INTERVAL_UNTIL_STRAT is passed as raw milliseconds, so the first poll fires after 10
            // ms and then every 60 000 ms.
            mainTimer.schedule(mainTimerTask, INTERVAL_UNTIL_STRAT, INTERVAL_OPEN_TICKET * 1000L);

            if (!firstTimeRun) {
                ProgressSpinner.showIndicator(parent);
                firstTimeRun = true;
            }
        }
    }

    public void stopTimer() {

        if (mainTimer != null) {
            // Both fields are nulled so that startTimer will create a fresh Timer and task next
            // time.
            mainTimer.cancel();
            mainTimerTask.cancel();
            mainTimerTask = null;
            mainTimer = null;
        }
    }

    private void startOpenTickt() {
        httpsConnectionOpenTicketsWithAuth();
    }

    /**
     * Records which endpoint the pending request used, so processFinish knows whether an empty
     * result should fall back to the guest endpoint.
     */
    private boolean isAuthOpenTicket;

    private void httpsConnectionOpenTicketsWithAuth() {

        isAuthOpenTicket = true;

        String userId = null;
        String password = null;

        try {
            // If loading throws, the values remain null and the poll goes straight to the guest
            // endpoint.
            userId = Setting.loadUserId(parent);
            password = Setting.loadPassword(parent);
        } catch (GeneralSecurityException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }

        final String BASE_URL = QuarotiaUtil.getBaseUrl();
        String url = BASE_URL + String.format("/remote_auth/opentickets?guid=%s", guid);

        // Both credentials must be present; otherwise the unauthenticated endpoint is used.
        if (password != null && userId !=null) {
            AsyncHttpRequest task = new AsyncHttpRequest(parent);
            task.delegate = this;
            task.owner = parent;
            task.execute(url, "get", userId, password);
        } else {
            openticket();
        }
    }

    private void openticket() {
        // Cleared here so that an empty guest result ends polling instead of retrying again.
        isAuthOpenTicket = false;
        final String BASE_URL = QuarotiaUtil.getBaseUrl();
        String url = BASE_URL + String.format("/remote/opentickets?guid=%s", guid);

        AsyncHttpRequest task = new AsyncHttpRequest(parent);
        task.delegate = this;
        task.owner = parent;
        task.execute(url, "get");
    }

    @Override
    public void processFinish(String output) {
        // The spinner is dismissed whether or not the output parses as JSON.
        ProgressSpinner.doneIndicator();
        try {
            JSONObject jsonOutput = new JSONObject(output);

            String tickets = "";

            // The mode selects which array to read: "TICKETS" for net ticketing (which also hides
            // the time-slot label) or "RESERVATIONS" for reservations.
            if (mode.equals(QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING)) {
                tickets = "TICKETS";
                dateLabelTimeSlot.setVisibility(View.GONE);
            } else if(mode.equals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION)){
                tickets = "RESERVATIONS";
            }

            JSONArray ticketsArray = jsonOutput.getJSONArray(tickets);

            // Only the first entry of the array is examined.
            if (ticketsArray.length() > 0) {

                JSONObject ticket = ticketsArray.getJSONObject(0);

                parent.findViewById(R.id.table_waiting_time_value).setVisibility(View.VISIBLE);
                parent.findViewById(R.id.table_minutes_label).setVisibility(View.VISIBLE);
                parent.findViewById(R.id.table_waiting_time_value_appropriate).setVisibility(View.VISIBLE);

                // Counts as checked in only when TICKET_DETAIL has checkedIn true and the remark
                // view exists in the layout.
                boolean isCheckedin = false;
                if (ticket.getJSONObject("TICKET_DETAIL").has("checkedIn")) {
                    if (ticket.getJSONObject("TICKET_DETAIL").getBoolean("checkedIn")) {
                        if (null != checkinRemarkView) {
                            isCheckedin = true;
                        }
                    }
                }

                String status = ticket.getJSONObject("TICKET_DETAIL").getString("status");
                if (status.equals("MISSED")) {
                    // setWaitingTime fills in the count texts, but the three count views are
                    // hidden again below, so only the missed message stays visible.
                    setWaitingTime(ticket.getJSONObject("TICKET_DETAIL").getInt("waitingGroup"), waitTimeCap);
                    if (!isPopupShown) {
                        isPopupShown = true;

                        String popupMessage = "";

                        // The popup text depends on whether check-in is enabled for the store.
                        if(showCheckinText){
                           popupMessage = parent.getString(R.string.popup_pending_status_message);
                        }else{
                            popupMessage = parent.getString(R.string.application_warning_message_ticket_already_called);
                        }

                        String noBtnLabel = "";
                        String yesBtnLabel = parent.getString(R.string.application_general_yes);

                        QuarotiaUtil.builderCenteredDialog(parent, popupMessage, parent.getString(R.string.warning_title), null, null, noBtnLabel, yesBtnLabel);

                    }
                    TextView warn = (TextView) parent.findViewById(R.id.store_status_message_text);
                    warn.setText(parent.getString(R.string.waiting_time_missed_ticket));
                    parent.findViewById(R.id.table_waiting_time_value).setVisibility(View.GONE);
                    parent.findViewById(R.id.table_minutes_label).setVisibility(View.GONE);
                    parent.findViewById(R.id.table_waiting_time_value_appropriate).setVisibility(View.GONE);

                    // A checked-in missed ticket shows the animated check-in stamp loaded by
                    // Glide.
                    if (showCheckinText) {
                        if(isCheckedin) {
                            hideView(stampView);
                            GlideDrawableImageViewTarget glideTarget = new GlideDrawableImageViewTarget(stampView);
                            Glide.with(parent).load(R.raw.stamp_checkin_flick).into(glideTarget);
                            stampView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if(status.equals("CANCELLED")) {
                    setStoreStatusText(R.string.waiting_time_cancelled_ticket);
                    hideView(cancelBtn);
                    showStamp(R.drawable.stamp_cancel);

                } else if(status.equals("SEATED")) {
                    setStoreStatusText(R.string.waiting_time_seated_ticket);
                    hideView(cancelBtn);
                    showStamp(R.drawable.stamp_thanks);

                } else {
                    // Any status other than MISSED, CANCELLED or SEATED is treated as still
                    // waiting: the count is shown and cancelling is offered.
                    setWaitingTime(ticket.getJSONObject("TICKET_DETAIL").getInt("waitingGroup"), waitTimeCap);
                    showView(cancelBtn);
                    if (showCheckinText && isCheckedin) {
                        hideView(stampView);
                        GlideDrawableImageViewTarget glideTarget = new GlideDrawableImageViewTarget(stampView);
                        Glide.with(parent).load(R.raw.stamp_checkin_flick).into(glideTarget);
                        stampView.setVisibility(View.VISIBLE);
                    } else {
                        hideView(stampView);
                    }
                    // A checked-in ticket can no longer be cancelled, so this hides the button
                    // shown just above.
                    if (isCheckedin) {
                        hideView(cancelBtn);
                    }

                }

            } else {
                // An empty authenticated result is retried once on the guest endpoint. If that is
                // also empty, the stored ticket or reservation (per mode) is removed and polling
                // stops.
                if(isAuthOpenTicket) {
                    openticket();
                } else {
                    setStoreStatusText(R.string.waiting_time_notime_label);
                    if (mode.equals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION)) {
                        Setting.removeReservation(parent);
                    } else {
                        Setting.removeNetTicketing(parent);
                    }
                    // The timer is cancelled but the field is kept, so a later startTimer call
                    // does nothing until stopTimer clears it.
                    if (mainTimer != null) {
                        mainTimer.cancel();
                    }

                }
            }
        } catch (JSONException e) {
            // A parse failure or a missing key leaves every view as it was; the next tick polls
            // again.
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            e.printStackTrace();
        }

    }

    /**
     * For example, with cap 10 and 15 groups ahead it shows 10 with the cap label. With 8 groups
     * it shows 8 with the plain label, and with cap 0 it always shows the raw count.
     */
    private void setWaitingTime(int waitingGroup, int waitingGroupMax){
        storeStatusText.setText(R.string.waiting_time_customer_label_alone);

        if(waitingGroupMax > 0 && waitingGroup > waitingGroupMax){
            waitingTimeView.setText(String.valueOf(waitingGroupMax));
            minutesLabelView.setText(R.string.waiting_time_cap_minutes_label);

        }else{
            waitingTimeView.setText(String.valueOf(waitingGroup));
            minutesLabelView.setText(R.string.waiting_time_cap_minutes_label_alone);
        }
    }

    /**
     * Replaces the stamp with a static drawable; does nothing when the layout has no stamp view.
     */
    private void showStamp(int stamp) {
        if (null != stampView) {
            stampView.setImageResource(stamp);
            stampView.setVisibility(View.VISIBLE);
        }
    }

    private void hideView(View view) {
        if (null != view) {
            view.setVisibility(View.GONE);
        }
    }

    private void showView(View view) {
        if (null != view) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the waiting count for a status message by hiding all three count views.
     */
    private void setStoreStatusText(int status) {
        storeStatusText.setText(parent.getString(status));
        waitingTimeView.setVisibility(View.GONE);
        minutesLabelView.setVisibility(View.GONE);
        guraiLabelView.setVisibility(View.GONE);
    }

    /**
     * Timer runs run() on its own background thread; posting to mHandler moves the request start
     * onto the handler's thread.
     */
    private class MainTimerTask extends TimerTask {

        public void run() {
            mHandler.post(new Runnable() {
                public void run() {
                    startOpenTickt();
                }
            });
        }
    }

}
