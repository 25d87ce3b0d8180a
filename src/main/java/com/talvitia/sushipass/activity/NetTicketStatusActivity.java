/*
 * Shows the status of one issued net ticket. onCreate first parses the STORE_INFO and
 * ISSUED_TICKET extras into storeInfoData and issuedTicket. It then fills the store, ticket and
 * remarks sections from those two objects and wires the map and cancel buttons. Two periodic
 * checkers, one for the ticket and one for the store queue, are started here, restarted in
 * onResume and stopped in onPause. The back key is swallowed, and the header back slot becomes a
 * home button only when the fromCheck extra is 0.
 */
package com.talvitia.sushipass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.httprequests.CancelTicketRequestHandler;
import com.talvitia.sushipass.httprequests.HttpRequestFactory;
import com.talvitia.sushipass.httprequests.OpenTicketPeriodicChecker;
import com.talvitia.sushipass.httprequests.StoreQueuePeriodicChecker;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.view.StoreInfoViewHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * show the network ticketing status
 * 
 */
public class NetTicketStatusActivity extends GeneralActivity {
	/**
	 * Parsed from the ISSUED_TICKET extra and read by every fill method; it stays null if the
	 * extra is not valid JSON.
	 */
	private JSONObject issuedTicket;
	/**
	 * Both checkers are built in onCreate and then follow the screen: started in onResume, stopped
	 * in onPause.
	 */
	private OpenTicketPeriodicChecker ticketStatusTimer;
	private StoreQueuePeriodicChecker storeQueueTimer;
	private CancelTicketRequestHandler cancelReqHandler;
	/**
	 * Set to this in onCreate and passed twice to the cancellation dialog builder from the cancel
	 * button's click handler.
	 */
	private GeneralActivity me;
	private StoreInfoJsonData storeInfoData;
	/**
	 * Read from the "fromCheck" intent extra, defaulting to 0; only 0 turns the header back button
	 * into a home button.
	 */
	public int fromCheck=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 // Shown before any parsing and dismissed once every section below has been filled.
		 ProgressSpinner.showIndicator(this);
		// Must run first, because storeInfoData and issuedTicket are read by all the fill methods
		// and both checkers below.
		loadIntentExtras();

		// setup the UI components
	    setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));
		ImageView imgTitle = (ImageView) findViewById(R.id.header_title_image);
		setupImageTitleView(imgTitle, 45, true, R.drawable.header_net_ticket_title);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.scrollable_layout);
		// The status layout is inflated into the scroll container, so the view ids used by the
		// fill methods below exist only after this line.
		getLayoutInflater().inflate(LayoutFactory.GetNetTicketStatusLayout(), ll);



		fromCheck = getIntent().getIntExtra("fromCheck", 0);
		// When 0, the back slot becomes a home button to TopPageActivity. CLEAR_TOP with
		// SINGLE_TOP reuses an existing TopPageActivity and drops the screens above it instead of
		// stacking a new one.
		if (fromCheck == 0) {
			ImageView homeBtn = (ImageView) findViewById(R.id.header_back_btn);
			if (homeBtn != null) {
				homeBtn.setImageDrawable(getResources().getDrawable(R.drawable.navigation_home));
				homeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(v.getContext(), TopPageActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(i);
					}
				});
			}
		}
		
		fillStoreDetails();
		fillTicketDetails();
		fillRemarksAndInstructions();
		registerListeners();
		try {
			if (false) {
				setWaitingTime(issuedTicket.getInt("wait"), 0);
			} else {
				findViewById(R.id.waiting_time_section).setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ProgressSpinner.doneIndicator();
		findViewById(R.id.date_label_timeslot).setVisibility(View.GONE);
		// turn on the waiting time updater
		ticketStatusTimer = new OpenTicketPeriodicChecker(this, getGuid(), storeInfoData, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
		ticketStatusTimer.startTimer();
		// turn on store queue updater
		storeQueueTimer = HttpRequestFactory.CreateStoreQueuePeriodcChecker(this, storeInfoData.getId());
		storeQueueTimer.startTimer();

		QuarotiaUtil.askForAppReviewIfNeeded(this);
		// Assigned after registerListeners, which works because the cancel handler reads me only
		// when clicked, after onCreate has returned.
		me = this;

		// update the header title image
		findViewById(R.id.title_condition_reservationTicket).setVisibility(View.GONE);
		findViewById(R.id.title_condition_netTicket).setVisibility(View.VISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		ticketStatusTimer.startTimer();
		storeQueueTimer.startTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ticketStatusTimer.stopTimer();
		storeQueueTimer.stopTimer();
	}

	@Override
	public void onBackPressed() {
		// back navigation is disabled on this screen
	}

	/**
	 * Store data is wrapped directly. A JSON error on the ticket is only logged, which leaves
	 * issuedTicket null.
	 */
	private void loadIntentExtras() {
		// load the intent extra params
		storeInfoData = new StoreInfoJsonData(getIntent().getStringExtra("STORE_INFO"));
		try {
			issuedTicket = new JSONObject(getIntent().getStringExtra("ISSUED_TICKET"));
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
		}
	}

	private void fillStoreDetails() {
		((TextView) findViewById(R.id.store_name_text)).setText(storeInfoData.getName());
		((TextView) findViewById(R.id.store_address_text)).setText(storeInfoData.getAddress());
	}

	/**
	 * Shows waitingTime, capped at queueAlertMinutes when that is positive. With wait 50 and alert
	 * 30 it shows 30; with alert 0 it shows 50. Both branches set the same minutes label.
	 */
	private void setWaitingTime(int waitingTime, int queueAlertMinutes) {
		TextView store_status_text = (TextView) findViewById(R.id.store_status_message_text);
		TextView store_status_value = (TextView) findViewById(R.id.table_waiting_time_value);
		TextView store_status_value_minutes = (TextView) findViewById(R.id.table_minutes_label);

		store_status_text.setText(getString(R.string.waiting_time_customer_label_alone));
		// cap the displayed waiting time at the alert minutes
		if (queueAlertMinutes > 0 && waitingTime > queueAlertMinutes) {
			store_status_value.setText(String.valueOf(queueAlertMinutes));
			store_status_value_minutes.setText(getString(R.string.waiting_time_cap_minutes_label_alone));
		} else {
			store_status_value.setText(String.valueOf(waitingTime));
			store_status_value_minutes.setText(getString(R.string.waiting_time_cap_minutes_label_alone));
		}
	}

	/**
	 * Fills the number, store status, check-in message, stamp, issue date, party size and seat
	 * type from issuedTicket. A missing key ends the method at that point through the
	 * JSONException catch, so later fields stay unfilled.
	 */
	private void fillTicketDetails() {
		// do the fill up
		try {
			((TextView) findViewById(R.id.ticket_number)).setText(issuedTicket.getString("number"));

			// Hands the store JSON and the ticket's wait value to the shared helper that draws the
			// store status area.
			StoreInfoViewHelper.displayStoreStatus(mainView, storeInfoData.getStoreInfo(), issuedTicket.getInt("wait"));

			((TextView) findViewById(R.id.checkin_remark_text)).setText("");
			String ticketStatus = issuedTicket.getString("status");
			// Inserts a line break after each occurrence of the marker text in the saved check-in
			// message before showing it.
			String topMessage = Setting.loadCheckinTicketMessage(this).replace("第、", "第、\n");
			((TextView) findViewById(R.id.checkin_remark_text)).setText(topMessage);
			ImageView ticketStampImg = (ImageView) findViewById(R.id.ticket_stamp_image);
			// MISSED changes nothing here. CANCELLED and SEATED replace the status area with a
			// message and show a stamp. Any other status leaves both alone.
			if (!ticketStatus.equals("MISSED")) {
				if (ticketStatus.equals("CANCELLED")) {
					setStoreStatusText(getString(R.string.waiting_time_cancelled_ticket));
					ticketStampImg.setImageResource(R.drawable.stamp_cancel);
					ticketStampImg.setVisibility(View.VISIBLE);
				} else if (ticketStatus.equals("SEATED")) {
					setStoreStatusText(getString(R.string.waiting_time_seated_ticket));
					ticketStampImg.setImageResource(R.drawable.stamp_thanks);
					ticketStampImg.setVisibility(View.VISIBLE);
				}
			} 
			// Runs after the status check, so it decides the final stamp. If checked in, the
			// check-in stamp shows and cancel is hidden. Otherwise cancel shows and the stamp is
			// hidden, including a cancel or thanks stamp set just above. A missing checkedIn key
			// counts as not checked in.
			if (issuedTicket.has("checkedIn") && issuedTicket.getBoolean("checkedIn")) {
				// user is checked in, force display the checked-in static stamp image
				ticketStampImg.setImageResource(R.drawable.stamp_checkin);
				ticketStampImg.setVisibility(View.VISIBLE);
				findViewById(R.id.cancel_ticket_btn).setVisibility(View.GONE);
			} else {
				findViewById(R.id.cancel_ticket_btn).setVisibility(View.VISIBLE);
				ticketStampImg.setVisibility(View.GONE);
			}

			// fill the date-time details
			Calendar cal = convertStringToDate(issuedTicket.getString("queueDate"));

			String dateIssue = issuedTicket.getString("queueDate").toString();

			// Splits the same string by position: characters 0 to 3 are the year, 4 to 5 the
			// month, and the rest the day.
			String _year = dateIssue.substring(0, 4);
			String month = dateIssue.substring(4, 6);
			String day = dateIssue.substring(6);

			// parseInt drops leading zeros, so month "03" becomes 3 and day "07" becomes 7.
			int _month = Integer.parseInt(month);
			int _day = Integer.parseInt(day);

			// The weekday index below is DAY_OF_WEEK minus one: Calendar counts 1 for Sunday to 7
			// for Saturday, giving 0 to 6.
			String showMon = "" + _month;
			String showDay = "" + _day;

			((TextView) findViewById(R.id.txt_issue_date)).setText(Html.fromHtml(String.format(getString(R.string.yyyy_mm_dd_dayofweek_for_issue), _year, showMon,
					showDay, QuarotiaUtil.getWeekName(getApplicationContext(), cal.get(Calendar.DAY_OF_WEEK) - 1))));

			findViewById(R.id.date_label_timeslot).setVisibility(View.GONE);

			// fill up the party status details

			((TextView) findViewById(R.id.adults_number_value)).setText(String.format("%d", issuedTicket.getInt("numAdult")));
			((TextView) findViewById(R.id.children_number_value)).setText(String.format("%d", issuedTicket.getInt("numChild")));

			// fill up the ticket seat type details
			String tableType = getString(R.string.seat_type_table);
			// Only "C" selects the counter label; every other value, including "T", keeps the
			// table label.
			if (issuedTicket.getString("tableType").equals("C"))
				tableType = getString(R.string.seat_type_counter);
			((TextView) findViewById(R.id.ticket_seat_type)).setText(tableType);

			// fill up ticket people type
			((TextView) findViewById(R.id.ticket_people_type)).setText(getString(R.string.ticket_people_type));

		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
		}
	}

	/**
	 * Catches any Exception, so one missing view or key skips the rest of the remarks setup.
	 */
	private void fillRemarksAndInstructions() {
		try {

			// display the contents of the instruction
			if (!issuedTicket.getString("tableType").equals("T")) {
				// not for table ticketing.
				findViewById(R.id.ticket_remarks_text_1).setVisibility(View.GONE);
			}
			((TextView) findViewById(R.id.ticket_remarks_text_2)).setText(getString(R.string.remarks_car_travel));
			findViewById(R.id.ticket_remarks_text_2).setVisibility(View.GONE);
			((TextView) findViewById(R.id.ticket_remarks_text_3)).setText(getString(R.string.remarks_notification_timing) + "\n" + getResources().getString(R.string.remarks_notification_early_arrival));
			// With check-in off, remark 4 is the general instruction. With check-in on, it is the
			// cancellation warning filled with the store's mobile cancellation minutes.
			if (storeInfoData.isCheckinStatusOn() == false) {
				((TextView) findViewById(R.id.ticket_remarks_text_4)).setText(getString(R.string.remarks_ticket_instruction));
			} else {
				// notify with cancellation timeout
				((TextView) findViewById(R.id.ticket_remarks_text_4)).setText(String.format(getString(R.string.warning_cancel_timeout_input), storeInfoData.getCancellationMobileMinutes()));
			}

			findViewById(R.id.ticket_remarks_text_5).setVisibility(View.GONE);
			findViewById(R.id.ticket_remarks_text_6).setVisibility(View.GONE);
			findViewById(R.id.store_queue_label_one).setVisibility(View.GONE);
			findViewById(R.id.store_queue_label_two).setVisibility(View.GONE);

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void registerListeners() {
		// register listeners to interactive buttons
		findViewById(R.id.store_map_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StoreMap.showMap(NetTicketStatusActivity.this, storeInfoData.getStoreInfo().toString());
			}
		});
		// register listener to the cancel button
		cancelReqHandler = new CancelTicketRequestHandler(this, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
		findViewById(R.id.cancel_ticket_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saved net-ticketing info on the device decides the path. If present, a tracking
				// event is sent and a yes/no cancellation dialog is shown. If absent, the click
				// falls through to topButtonOnClick.
				if (Setting.loadNetTicketingInfo(getBaseContext()) != null) {
					QuarotiaTracker.getInstance().send("受付", QuarotiaTracker.FBEVENT_RECEPTION_CANCEL_CONFIRM);

					View.OnClickListener listener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							cancelReqHandler.cancelTicket(getGuid());
						}
					};

					String message = getString(R.string.application_message_net_ticket_cancel_information);
					String btnLeft = getString(R.string.application_general_yes);
					String btnRight = getString(R.string.application_general_no);

					QuarotiaUtil.builderDialogForCancellationTicket(me, message, getString(R.string.warning_title), btnLeft, btnRight, me, QuarotiaUtil.OPERATION_MODE_IS_NETTICKETING);
				} else {
					topButtonOnClick(v);
				}
			}
		});

	}

	/**
	 * Puts a message in the status area and hides the three numeric waiting-time views; used for
	 * cancelled and seated tickets.
	 */
	private void setStoreStatusText(String message) {
		((TextView) findViewById(R.id.store_status_message_text)).setText(message);
		findViewById(R.id.table_waiting_time_value).setVisibility(View.GONE);
		findViewById(R.id.table_minutes_label).setVisibility(View.GONE);
		findViewById(R.id.table_waiting_time_value_appropriate).setVisibility(View.GONE);
	}

	/**
	 * Parses yyyyMMdd in the default time zone into a Calendar and returns null when parsing
	 * fails.
	 */
	private Calendar convertStringToDate(String input) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			Date ds = dateFormat.parse(input);

			Calendar c = GregorianCalendar.getInstance();
			c.setTime(ds);

			return c;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}

}
