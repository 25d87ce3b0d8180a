/*
 * Requests a new walk-in ticket for a store and, on success, saves it and opens the ticket status
 * screen. createNetTicket records the store and party sizes in fields, shows the progress spinner
 * and posts the form to the newticket endpoint with this object as the delegate. processFinish
 * reads those fields back when the response arrives, so a second call before that response would
 * overwrite them. Both exit paths of processFinish dismiss the spinner that createNetTicket
 * showed.
 */
package com.talvitia.sushipass.httprequests;

import android.content.Intent;
import android.util.Log;

import com.talvitia.sushipass.activity.GeneralActivity;
import com.talvitia.sushipass.activity.NetTicketStatusActivity;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CreateNetTicketRequestHandler receives request results from the class AsyncHttpRequest.
 * This class receives the result of a new ticket request.
 *
 */
public class CreateNetTicketRequestHandler implements AsyncResponse {
    private int adultNumber;
    private int childNumber;
    private final GeneralActivity parent;
    private StoreInfoJsonData storeInfo;

    public CreateNetTicketRequestHandler(GeneralActivity activity) {
        super();
        this.parent = activity;
    }

    /**
     * Invokes Web Service with a new ticket request.
     */
    public void createNetTicket(StoreInfoJsonData storeInfo, int adultNumber, int childNumber, int seat) {
        this.storeInfo = storeInfo; // We stores storeInfo so we will be able to use it later.
        this.adultNumber = adultNumber;
        this.childNumber = childNumber;

        ProgressSpinner.showIndicator(parent);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>();
        String registrationId = Setting.loadGCMRegId(parent);

        // Use a random guid or the stored one.
        if(QuarotiaUtil.RANDOM_GUID){
            nvp.add(new BasicNameValuePair("guid", UUID.randomUUID().toString()));
        } else {
            nvp.add(new BasicNameValuePair("guid", Setting.loadGuid(parent)));
        }

        nvp.add(new BasicNameValuePair("storeid", storeInfo.getId()));
        nvp.add(new BasicNameValuePair("adult", Integer.toString(adultNumber)));
        nvp.add(new BasicNameValuePair("child", Integer.toString(childNumber)));
        // seat indexes SEAT_TYPE_CODE directly and must be within its bounds.
        nvp.add(new BasicNameValuePair("tabletype", QuarotiaUtil.SEAT_TYPE_CODE[seat]));
        nvp.add(new BasicNameValuePair("timestamp", QuarotiaUtil.getEncryptedTimeStamp()));

        // Optional fields are sent only when a value is stored and non-empty.
        if (registrationId != null && !registrationId.isEmpty()) {
            nvp.add(new BasicNameValuePair("googleregistrationid", registrationId));
        }

        String customerId = Setting.loadCustomerId(parent.getApplicationContext());
        if(customerId != null && !customerId.isEmpty()) {
            nvp.add(new BasicNameValuePair("activecustomerid", customerId));
        }

        AsyncHttpRequest task = new AsyncHttpRequest(parent, nvp);
        task.delegate = this;

        String url = QuarotiaUtil.getBaseUrl() + "/remote/newticket";

        task.owner = parent;
        task.execute(url, "post");
    }

    public void processFinish(String output) {
        // When validation fails, the helper shows an alert, and nothing is saved, counted or
        // opened.
        if (!JsonUtils.jsonValidationIsOkAndShowAlert(parent, output)) {
            ProgressSpinner.doneIndicator();
            return;
        }

        // A JSON failure while saving is only logged; the counter, tracking event and status
        // screen below still run.
        try {
            Setting.saveNumberAdultsSaved(parent, adultNumber);
            Setting.saveNumberChildrenSaved(parent, childNumber);
            Setting.saveNetTicketing(parent, new JSONObject(output), storeInfo.getStoreInfo());
        } catch (JSONException e) {
            Log.e(this.getClass().getName(), "Can't store the issued ticket data on the device");
            Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
        }

        // 発行してきたチケットの数をカウントする
        int numberTicketsCreated = Setting.loadNumberTicketsCreated(parent.getBaseContext());
        // Adds one to the device's ticket counter, so a stored 4 becomes 5; reservations increment
        // the same counter.
        Setting.setNumberTicketsCreated(parent.getBaseContext(), numberTicketsCreated + 1);

        QuarotiaTracker.getInstance().send("受付", QuarotiaTracker.FBEVENT_RECEPTION_COMPLETED);

        Intent intent = new Intent(parent, NetTicketStatusActivity.class);
        // The status screen receives the store data and the raw response text as strings.
        intent.putExtra("STORE_INFO", storeInfo.toString());
        intent.putExtra("ISSUED_TICKET", output);
        parent.startActivity(intent);

        ProgressSpinner.doneIndicator();
    }
}
