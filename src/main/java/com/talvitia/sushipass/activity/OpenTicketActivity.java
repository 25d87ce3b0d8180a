/*
 * Fetches the device's open tickets or reservations and opens the matching status screen.
 * httpsConnection builds a GET to /remote/opentickets with the saved guid and runs an
 * AsyncHttpRequest whose delegate is this object. processFinish then validates the response and
 * uses only the first entry. For "MOBILE" it starts NetTicketStatusActivity; for "RESERVATION" it
 * starts ReservationStatusActivity. Either screen is skipped when it is already the one named in
 * topActivity. The parent Activity supplies the context for requests, strings, alerts and
 * navigation.
 */
package com.talvitia.sushipass.activity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenTicketActivity implements AsyncResponse {

	JSONObject netTicketingStore;
	JSONObject netTicketingInfo;
	AsyncHttpRequest task;
	private Activity parent;
	private String ticketType = null;
	private String topActivity;

	/**
	 * Text that is not JSON passes this check; processFinish then fails to parse it and only logs
	 * the JSONException.
	 */
	public boolean jsonValidationIsOk(String message) {
		JSONObject response;
		try {
			response = new JSONObject(message);
		} catch (JSONException e) {
			return true;
		}
		return jsonValidationIsOk(response);
	}

	/**
	 * Fails, after dismissing the spinner, on a "code" key or a status of "500". Anything else
	 * passes, including non-JSONObject input. If reading status throws, an alert is shown but the
	 * result is still true.
	 */
	public boolean jsonValidationIsOk(Object response) {
		if (response instanceof JSONObject) {
			JSONObject json = (JSONObject) response;
			if (json.has("code")) {
				ProgressSpinner.doneIndicator();
				return false;
			} else if (json.has("status")) {
				try {
					if (json.getString("status").equals("500")) {
						ProgressSpinner.doneIndicator();
						return false;
					}
				} catch (JSONException e) {
					String message = parent.getString(R.string.application_open_ticket_error);
					ErrorUtils.showAlert(parent, (parent.getString(R.string.error_title)), message);
				}
			}
		}
		return true;
	}

	/**
	 * topActivity stays null here, so it never matches a status screen class and the screen is
	 * always opened.
	 */
	public OpenTicketActivity(String ticketType, Activity parent) {
		super();
		this.ticketType = ticketType;
		task = new AsyncHttpRequest(parent);
		task.delegate = this;
		this.parent = parent;
	}

	/**
	 * topActivity is the class name of the screen currently on top. processFinish compares against
	 * it so a status screen is not opened over itself. Without it (the two-argument constructor)
	 * the status screen always opens.
	 */
	public OpenTicketActivity(String ticketType, Activity parent, String topActivity) {
		super();
		this.ticketType = ticketType;
		task = new AsyncHttpRequest(parent);
		task.delegate = this;
		this.topActivity = topActivity;
		this.parent = parent;
	}

	@Override
	public void processFinish(String output) {
		// A failed check returns early; the spinner was already dismissed inside
		// jsonValidationIsOk.
		if (!jsonValidationIsOk(output))
			return;

		ProgressSpinner.doneIndicator();
		try {
			JSONObject json = new JSONObject(output);
			// Only the first entry of TICKETS or RESERVATIONS is used. An empty array opens
			// nothing, and any other ticketType does nothing after parsing.
			if (ticketType != null && ticketType.equals("MOBILE")) {

				JSONArray ticketArray = json.getJSONArray("TICKETS");
				if (ticketArray.length() > 0) {
					JSONObject aTicket = ticketArray.getJSONObject(0);
					JSONObject ticketInfo = aTicket.getJSONObject("TICKET_DETAIL");
					JSONObject storeInfo = aTicket.getJSONObject("STORE_INFO");

					Log.d("classOpenActivityTicket", topActivity + "\n the class=>" + NetTicketStatusActivity.class.getName());
					// open the status page unless it is already on top
					if (!NetTicketStatusActivity.class.getName().equals(topActivity)) {

						Intent intent = new Intent(parent, NetTicketStatusActivity.class);
						intent.putExtra("FROM_TICKET_PAGE", false);
						intent.putExtra("STORE_INFO", storeInfo.toString());
						intent.putExtra("ISSUED_TICKET", ticketInfo.toString());
						intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
						parent.startActivity(intent);
					}

				}

			} else if (ticketType != null && ticketType.equals("RESERVATION")) {

				JSONArray reservationArray = json.getJSONArray("RESERVATIONS");
				if (reservationArray.length() > 0) {
					JSONObject aReservation = reservationArray.getJSONObject(0);
					JSONObject reservationInfo = aReservation.getJSONObject("TICKET_DETAIL");
					JSONObject storeInfo = aReservation.getJSONObject("STORE_INFO");
					if (!ReservationStatusActivity.class.getName().equals(topActivity)) {
						// let's fire the activity.
						Intent intent = new Intent(parent, ReservationStatusActivity.class);
						intent.putExtra("STORE_INFO", storeInfo.toString());
						intent.putExtra("ISSUED_TICKET", reservationInfo.toString());
						parent.startActivity(intent);
					}

				}

			}

		}// try ends
		catch (JSONException e) {
			Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
			e.printStackTrace();
		}// catch ends

	}

	/**
	 * Builds base URL plus /remote/opentickets?guid= with the saved guid. It starts a fresh
	 * AsyncHttpRequest with this as delegate so the response reaches processFinish.
	 */
	public void httpsConnection() {
		String guid = Setting.loadGuid(parent);
		String targetUrl = QuarotiaUtil.getBaseUrl() + String.format("/remote/opentickets?guid=%s", guid);
		task = new AsyncHttpRequest(parent);
		task.delegate = this;
		task.owner = parent;
		task.execute(new String[] { targetUrl, "get" });
	}

}
