/*
 * Polls the store-queue endpoint on a timer and writes the first three entries of the returned
 * JSON array into three TextViews of the parent activity. startTimer schedules a MainTimerTask
 * whose run posts getStoreQueue to mHandler, so each request starts on the looper thread that
 * built this object instead of the timer thread. AsyncHttpRequest then reports the response body
 * back through processFinish. stopTimer cancels and clears both timer fields so a later startTimer
 * can build a fresh timer. Subclasses change the endpoint and the parsing by overriding
 * getStoreQueueURL and processFinish.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Periodically fetches the store queue and shows it in the parent activity
 *
 */
public class StoreQueuePeriodicChecker implements AsyncResponse {

    /**
     * Passed to schedule as milliseconds without conversion, so the first poll fires 10 ms after
     * startTimer, while the period is converted from seconds (60 s gives 60000 ms).
     */
    private static final long INTERVAL_UNTIL_START = 10;
    private static final long INTERVAL_STORE_QUEUE = 60;
    private Timer mainTimer;
    private MainTimerTask mainTimerTask;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, so the
     * checker must be created on a thread that has one, normally the UI thread.
     */
    private Handler mHandler = new Handler();
    protected final Activity parent;
    protected final TextView queueOneContent;
    protected final TextView queueTwoContent;
    protected final TextView queueThreeContent;
    protected final String storeId;

    /**
     * Instantiate the periodic checker for store queue information
     * @param parent Parent activity which owns the store information
     * @param storeId The store ID which the activities need to check
     */
    public StoreQueuePeriodicChecker(final Activity parent, final String storeId) {
        this.parent = parent;
        this.storeId = storeId;
        // findViewById returns null when the current layout has no view with that id; these three
        // views are written without checks, so the layout must contain them.
        queueOneContent = (TextView) parent.findViewById(R.id.queue_one_content);
        queueTwoContent = (TextView) parent.findViewById(R.id.queue_two_content);
        queueThreeContent = (TextView) parent.findViewById(R.id.queue_three_content);
    }

    /**
     * Start periodic timer 
     * 
     */
    public void startTimer() {
        // The guard makes repeated startTimer calls no-ops while a timer exists, so a second
        // schedule never runs alongside the first.
        if (mainTimer == null) {
            mainTimer = new Timer();
            mainTimerTask = new MainTimerTask();
            mainTimer.schedule(mainTimerTask, INTERVAL_UNTIL_START, TimeUnit.SECONDS.toMillis(
                    INTERVAL_STORE_QUEUE));
        }
    }
    
    /**
     * Stop periodic timer
     * 
     */
    public void stopTimer() {
        if (mainTimer != null) {
            // Cancelling the Timer stops future runs; nulling both fields afterwards is what lets
            // startTimer create a new Timer, since a cancelled Timer cannot be rescheduled.
            mainTimer.cancel();
            mainTimerTask.cancel();
            mainTimerTask = null;
            mainTimer = null;
        }
    }

    /**
     * Call the api
     * 
     */
    public void getStoreQueue() {
        String url = getStoreQueueURL();
        // Each poll builds a new AsyncHttpRequest with this object as delegate, so processFinish
        // runs once per response.
        AsyncHttpRequest thread = new AsyncHttpRequest(parent);
        thread.delegate = this;
        thread.owner = parent;
        thread.execute(url, "get");
    }

    @Override
    public void processFinish(final String response) {
        try {
            // The body must be a JSON array; any other shape throws JSONException and falls into
            // the catch below.
            JSONArray queue = new JSONArray(response);
            // isNull is true both for a JSON null and for an index past the end, so a response of
            // ["5","12"] shows 5, 12 and ---.
            queueOneContent.setText(queue.isNull(0) ? "---" : queue.getString(0));
            queueTwoContent.setText(queue.isNull(1) ? "---" : queue.getString(1));
            queueThreeContent.setText(queue.isNull(2) ? "---" : queue.getString(2));
        } catch (JSONException e) {
            Log.e(getClass().getName(), "error " + e.getMessage()
                    + "\n" + e.getStackTrace());
            // On a parse failure all three slots show --- instead of keeping stale values from the
            // previous poll.
            queueOneContent.setText("---");
            queueTwoContent.setText("---");
            queueThreeContent.setText("---");
        }
    }

    protected String getStoreQueueURL () {
        StringBuilder builder = new StringBuilder();
        // storeId is inserted with %s as given, so any characters that need URL escaping must
        // already be escaped by the caller.
        builder.append(QuarotiaUtil.getBaseUrl())
                .append(String.format("/remote/storequeue?storeid=%s", storeId));
        return builder.toString();
    }

    private class MainTimerTask extends TimerTask {

        @Override
        public void run() {
            // The timer thread must not touch views, so it only posts the request to mHandler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    getStoreQueue();
                }
            });
        }
    }
}
