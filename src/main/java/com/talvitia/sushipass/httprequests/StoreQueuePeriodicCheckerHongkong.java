/*
 * Variant of the store-queue checker that calls the groupqueues endpoint and expects a JSON object
 * with named arrays. The layout decides the display mode: when the reservation views are missing,
 * only the "storeQueue" array fills the three inherited queue views. Otherwise "mixedQueue" fills
 * those views and "reservationQueue" fills the reservation views. After a successful parse, the
 * refresh-time label, if present, shows the current hour and minute. The inherited timer drives
 * the polling unchanged. Any JSON error resets every view that the mode uses to ---.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checker for the Hong Kong store queues
 *
 */
public class StoreQueuePeriodicCheckerHongkong extends StoreQueuePeriodicChecker {
    /**
     * Booth views are looked up but written only in the error path, where each is reset to ---;
     * the success path leaves them as they are.
     */
    private final TextView queueOneBooth;
    private final TextView queueTwoBooth;
    private final TextView queueThreeBooth;
    private final TextView queueOneReservation;
    private final TextView queueTwoReservation;
    private final TextView queueThreeReservation;
    /**
     * May be null on layouts without the refresh-time view; processFinish checks it before use.
     */
    private final TextView textViewlastRefreshedTime;

    /**
     * Instantiate the checker for store queue hong kong
     * @param parent Parent activity which owns the store information
     * @param storeId The store ID which the activities need to check
     */
    public StoreQueuePeriodicCheckerHongkong(final Activity parent, final String storeId) {
        // The parent constructor already binds the three shared queue views and the store ID used
        // in the URL.
        super(parent, storeId);
        queueOneBooth = (TextView) parent.findViewById(R.id.booth_queue_one_content);
        queueTwoBooth = (TextView) parent.findViewById(R.id.booth_queue_two_content);
        queueThreeBooth = (TextView) parent.findViewById(R.id.booth_queue_three_content);
        // A null here is the mode switch in processFinish, so the reservation views' presence in
        // the layout chooses which JSON keys are read.
        queueOneReservation = (TextView) parent.findViewById(R.id.reservation_queue_one_content);
        queueTwoReservation = (TextView) parent.findViewById(R.id.reservation_queue_two_content);
        queueThreeReservation = (TextView) parent.findViewById(R.id.reservation_queue_three_content);
        textViewlastRefreshedTime = (TextView) parent.findViewById(R.id.store_status_refresh_time);
    }
    
    @Override
    protected String getStoreQueueURL() {
        StringBuilder builder = new StringBuilder();
        builder.append(QuarotiaUtil.getBaseUrl())
                .append(String.format("/remote/groupqueues?storeid=%s", storeId));
        return builder.toString();
    }

    @Override
    public void processFinish(final String response) {
        try {
            // getJSONArray throws JSONException when its key is missing or is not an array, so a
            // reply lacking a needed key takes the catch path.
            JSONObject jsonObj = new JSONObject(response);
            //without the reservation views only the store queue is shown
            if (queueOneReservation == null) {
                JSONArray queueGroupOne = jsonObj.getJSONArray("storeQueue");
                queueOneContent.setText(queueGroupOne.isNull(0) ? "---" : queueGroupOne.getString(0));
                queueTwoContent.setText(queueGroupOne.isNull(1) ? "---" : queueGroupOne.getString(1));
                queueThreeContent.setText(queueGroupOne.isNull(2) ? "---" : queueGroupOne.getString(2));
            } else {
                // Both keys are read before any view is written, so a missing key leaves every
                // view untouched until the catch resets it.
                JSONArray reservationQueue = jsonObj.getJSONArray("reservationQueue");
                JSONArray queueTwoContentNewKey = jsonObj.getJSONArray("mixedQueue");

                // The three shared views show the mixed queue in this mode, e.g. "mixedQueue":
                // ["3", null] shows 3, --- and ---.
                queueOneContent.setText(queueTwoContentNewKey.isNull(0) ? "---" : queueTwoContentNewKey.getString(0));
                queueTwoContent.setText(queueTwoContentNewKey.isNull(1) ? "---" : queueTwoContentNewKey.getString(1));
                queueThreeContent.setText(queueTwoContentNewKey.isNull(2) ? "---" : queueTwoContentNewKey.getString(2));

                queueOneReservation.setText(reservationQueue.isNull(0) ? "---" : reservationQueue.getString(0));
                queueTwoReservation.setText(reservationQueue.isNull(1) ? "---" : reservationQueue.getString(1));
                queueThreeReservation.setText(reservationQueue.isNull(2) ? "---" : reservationQueue.getString(2));
            }
            // Runs only after a successful parse, so the label shows the time of the last good
            // refresh rather than of the last attempt.
            if(textViewlastRefreshedTime != null) {
                textViewlastRefreshedTime.setText(QuarotiaUtil.getCurrentHourMinute());
            }
        } catch (final JSONException e) {
            Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            queueOneContent.setText("---");
            queueTwoContent.setText("---");
            queueThreeContent.setText("---");

            // as above, a layout without the reservation views shows only the store queue
            if (queueOneReservation != null) {
                // Assumes the booth views exist whenever the reservation views do, since only
                // queueOneReservation is checked.
                queueOneBooth.setText("---");
                queueTwoBooth.setText("---");
                queueThreeBooth.setText("---");

                queueOneReservation.setText("---");
                queueTwoReservation.setText("---");
                queueThreeReservation.setText("---");
            }
        }
    }
}
