/*
 * Books a timed reservation at a store and, on success, saves it and opens the reservation status
 * screen. The handler is built with the user's credentials, and createReservation passes them to
 * AsyncHttpRequest together with the form for the authenticated newreservation endpoint. Store,
 * party sizes and time slot are kept in fields for processFinish. On success, processFinish saves
 * the counts and reservation, adds one to the ticket counter, sends a tracking event and starts
 * the status activity.
 */
package com.talvitia.sushipass.httprequests;

import android.content.Intent;
import android.util.Log;

import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.activity.ReservationStatusActivity;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateReservationRequestHandler implements AsyncResponse {
    private final GeneralActivity parent;
    private final String userId, password;
    private int adultNumber;
    private int childNumber;
    private String timeSlot;
    private StoreInfoJsonData storeInfo;

    public CreateReservationRequestHandler(GeneralActivity parent, String userId, String password) {
        this.parent = parent;
        this.userId = userId;
        this.password = password;
    }

    /**
     * date and time are sent as given. time is also kept so the status screen can receive the
     * slot.
     */
    public void createReservation(StoreInfoJsonData storeInfo, int adultNumber, int childNumber, int seat, String date, String time) {
        this.storeInfo = storeInfo;
        this.timeSlot = time;
        ProgressSpinner.showIndicator(parent);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
        String registrationId = Setting.loadGCMRegId(parent);

        this.childNumber = childNumber;
        this.adultNumber = adultNumber;

        nvp.add(new BasicNameValuePair("storeid", storeInfo.getId()));

        nvp.add(new BasicNameValuePair("adult", Integer.toString(adultNumber)));
        nvp.add(new BasicNameValuePair("child", Integer.toString(childNumber)));
        nvp.add(new BasicNameValuePair("date", date));
        // Always sends the stored guid; unlike the walk-in ticket request, there is no random-guid
        // switch.
        nvp.add(new BasicNameValuePair("guid", Setting.loadGuid(parent)));
        nvp.add(new BasicNameValuePair("time", time));
        nvp.add(new BasicNameValuePair("tabletype", QuarotiaUtil.SEAT_TYPE_CODE[seat]));

        nvp.add(new BasicNameValuePair("timestamp", QuarotiaUtil.getEncryptedTimeStamp()));


        if (registrationId != null && !registrationId.isEmpty()) {
            nvp.add(new BasicNameValuePair("googleregistrationid", registrationId));
        }

        AsyncHttpRequest task = new AsyncHttpRequest(parent, nvp);
        task.delegate = this;

        String url = QuarotiaUtil.getBaseUrl() + "/remote_auth/newreservation";

        task.owner = parent;
        // The two extra arguments carry the credentials required by the /remote_auth/ path.
        task.execute(url, "post", userId, password);


    }

    public void processFinish(String output) {
        // When validation fails, the spinner is dismissed, and nothing is saved or counted.
        if (!JsonUtils.jsonValidationIsOkAndShowAlert(parent, output)) {
            ProgressSpinner.doneIndicator();
            return;
        }

        // A save failure is only logged; counting, tracking and navigation still go ahead.
        try {
            Setting.saveNumberAdultsSaved(parent, adultNumber);
            Setting.saveNumberChildrenSaved(parent, childNumber);
            Setting.saveReservation(parent, new JSONObject(output), storeInfo.getStoreInfo());
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "Can't store the reservation ticket data on the device");
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        }

        // 発行してきたチケットの数をカウントする
        int numberTicketsCreated = Setting.loadNumberTicketsCreated(parent.getBaseContext());
        Setting.setNumberTicketsCreated(parent.getBaseContext(), numberTicketsCreated + 1);

        QuarotiaTracker.getInstance().send("予約", QuarotiaTracker.FBEVENT_RESERVATION_COMPLETED);

        Intent intent = new Intent(parent, ReservationStatusActivity.class);
        intent.putExtra("STORE_INFO", storeInfo.toString());
        intent.putExtra("TIME_INFO", timeSlot);
        intent.putExtra("ISSUED_TICKET", output);
        parent.startActivity(intent);
        ProgressSpinner.doneIndicator();
    }
}
