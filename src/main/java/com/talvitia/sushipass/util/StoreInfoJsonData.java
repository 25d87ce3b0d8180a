package com.talvitia.sushipass.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store as the server describes it (the STORE_INFO JSON), with its ticketing rules.
 * toString() gives the JSON text back, so it can travel as an intent extra.
 */
public class StoreInfoJsonData {

    private final JSONObject storeInfo;

    public StoreInfoJsonData(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            Log.e("StoreInfoJsonData", "error " + e.getMessage());
            parsed = new JSONObject();
        }
        storeInfo = parsed;
    }

    public JSONObject getStoreInfo() {
        return storeInfo;
    }

    public String getId() {
        return storeInfo.optString("id");
    }

    public String getName() {
        return storeInfo.optString("name");
    }

    public String getAddress() {
        return storeInfo.optString("address");
    }

    /** Whether the guest may choose table or counter seats. */
    public boolean isAllowTableType() {
        return storeInfo.optBoolean("allowTableType");
    }

    public boolean isCheckinStatusOn() {
        return QuarotiaUtil.STORE_STATUS_ON.equals(storeInfo.optString("checkinStatus"));
    }

    /** Minutes after the call within which the guest must arrive, or the ticket is cancelled. */
    public int getCancellationMobileMinutes() {
        return storeInfo.optInt("cancellationMobileMinutes");
    }

    public int getTableMinNumberMobile() {
        return storeInfo.optInt("tableMinNumberMobile");
    }

    public int getTableMaxNumberMobile() {
        return storeInfo.optInt("tableMaxNumberMobile");
    }

    public int getCounterMinNumberMobile() {
        return storeInfo.optInt("counterMinNumberMobile");
    }

    public int getCounterMaxNumberMobile() {
        return storeInfo.optInt("counterMaxNumberMobile");
    }

    public int getTableMinNumberReservation() {
        return storeInfo.optInt("tableMinNumberReservation");
    }

    public int getTableMaxNumberReservation() {
        return storeInfo.optInt("tableMaxNumberReservation");
    }

    public int getCounterMinNumberReservation() {
        return storeInfo.optInt("counterMinNumberReservation");
    }

    public int getCounterMaxNumberReservation() {
        return storeInfo.optInt("counterMaxNumberReservation");
    }

    /** Guests one table seats. */
    public int getTablesCapacity() {
        return storeInfo.optInt("tablesCapacity");
    }

    @Override
    public String toString() {
        return storeInfo.toString();
    }
}
