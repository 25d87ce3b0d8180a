/*
 * Sends ticket or reservation cancellation requests for a guid and reports the outcome in a
 * dialog. Each cancel method shows the progress spinner and posts the guid as a form field through
 * AsyncHttpRequest with this object as delegate. processFinish closes the spinner, parses the
 * reply and picks the success or error title and the tracker event by the operation given at
 * construction.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;
import android.util.Log;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CancelTicketRequestHandler implements AsyncResponse {

    private final Activity parent;
    /**
     * Compared with QuarotiaUtil.OPERATION_MODE_IS_RESERVATION to choose reservation titles and
     * the reservation event; any other value gets the net ticket titles and the reception event.
     */
    private final String operation;

    public CancelTicketRequestHandler(Activity parent, String operation) {
        this.parent = parent;
        this.operation = operation;
    }

    /**
     * Posts to /remote/cancel with only URL and method, so AsyncHttpRequest attaches no
     * credentials.
     */
    public void cancelTicket(String guid) {
        ProgressSpinner.showIndicator(parent);

        String url = QuarotiaUtil.getBaseUrl() + "/remote/cancel";

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("guid", guid));

        AsyncHttpRequest task;
        task = new AsyncHttpRequest(parent, nameValuePairs);
        task.delegate = this;
        task.owner = parent;
        task.execute(url, "post" );
    }

    /**
     * Same request against /remote_auth/cancel; it also passes only two arguments, so setAuth is
     * not called for it either.
     */
    public void cancelReservationTicket(String guid) {
        ProgressSpinner.showIndicator(parent);

        String url = QuarotiaUtil.getBaseUrl() + "/remote_auth/cancel";

        List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("guid", guid));

        AsyncHttpRequest task;
        task = new AsyncHttpRequest(parent, nameValuePairs);
        task.delegate = this;
        task.owner = parent;
        task.execute(url, "post" );
    }

    /**
     * Success needs a status field equal to SUCCESS; any other JSON, including the code/message
     * error JSON from AsyncHttpRequest, lands in the generic cancel error dialog instead of
     * showing its message.
     */
    @Override
    public void processFinish(String output) {
        ProgressSpinner.doneIndicator();
        JSONObject jsonObject = null;
        String msg = "";
        String msgTitle = "";
        try {
            jsonObject = new JSONObject(output);
            Log.e("finishJSON", output);

            if (jsonObject.has("status")&& jsonObject.getString("status").equals("SUCCESS")) {
                msgTitle = parent.getString(R.string.application_message_net_ticket_cancel_success);
                if (operation.equals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION)) {
                    msgTitle = parent.getString(R.string.application_message_reservation_cancel_success);
                    QuarotiaTracker.getInstance().send("予約", QuarotiaTracker.FBEVENT_RESERVATION_CANCEL_COMPLETED);
                } else {
                    QuarotiaTracker.getInstance().send("受付", QuarotiaTracker.FBEVENT_RECEPTION_CANCEL_COMPLETED);
                }
                msg = parent.getString(R.string.application_general_yes);
                QuarotiaUtil.builderCenteredDialog(parent, msgTitle, parent.getString(R.string.warning_title),null, null, msg , "");
            } else{
                msgTitle = parent.getString(R.string.application_message_net_ticket_cancel_error);
                if (operation.equals(QuarotiaUtil.OPERATION_MODE_IS_RESERVATION)) {
                    msgTitle = parent.getString(R.string.application_message_reservation_cancel_error);
                }
                msg = parent.getString(R.string.application_general_yes);
                QuarotiaUtil.builderCenteredDialog(parent, msgTitle, parent.getString(R.string.warning_title),null, null, msg , "");
            }
        } catch (JSONException e) {
            // Only output that is not valid JSON reaches here, and it is shown as the connection
            // error.
            Log.e(getClass().getName(), "error "+e.getMessage()+"\n"+e.getStackTrace());
            String errorMessage = "{\"code\": \"" + parent.getString(R.string.application_connection_error_message_code)
                    + "\", \"message\": \"" + parent.getString(R.string.application_connection_error_message) + "\"}";
            ErrorUtils.showErrorAlert(parent, errorMessage, null);
        }
    }
}
