/*
 * Hong Kong variant of the store helper. The waiting figure comes from "waitingGroup" instead of
 * "wait", and the ticket-stop text is made visible only when "localTicketingStatus" equals the off
 * constant.
 */
package com.talvitia.sushipass.view;

import android.view.View;

import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 香港リリース時の店舗情報表示メソッド集。<br/>
 * 
 */
public class StoreInfoViewHelperHongKong extends StoreInfoViewHelper {

	@Override
	public void displayStoreStatus(View viewGroup, JSONObject storeJson) throws JSONException {
		displayStoreStatus(viewGroup, storeJson, storeJson.getInt("waitingGroup"));
	}

	@Override
	public void displayStoreStatusForNearByStore(View viewGroup, JSONObject storeJson) throws JSONException {
		displayStoreStatusForNearByStore(viewGroup, storeJson, storeJson.getInt("waitingGroup"));
	}

	@Override
	public void displayStoreTicketIssuingStatus(View viewGroup, JSONObject storeJson) throws JSONException {
		// With the key missing or holding another value, nothing changes. The base class's hiding
		// is not called, so the current visibility stays.
		if(storeJson.has("localTicketingStatus") 
				&& QuarotiaUtil.LOCAL_TICKETING_STATUS_OFF.equals(storeJson.getString("localTicketingStatus"))) {
			setVisibilityTicketIssuingStatus(viewGroup, View.VISIBLE);
		
		}
	} 
}
