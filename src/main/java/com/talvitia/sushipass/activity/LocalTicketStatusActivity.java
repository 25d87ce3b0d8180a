/*
 * Shows the status of a ticket issued at the store counter, built from the STORE_INFO and
 * ISSUED_TICKET intent extras, and keeps it current by polling. onCreate parses the extras,
 * inflates the layout, fills the store and ticket views, then starts two pollers: a Timer whose
 * task posts openticket to the main thread through mHandler, and a store queue checker. The
 * open-tickets response arrives in processFinish, which finds the entry with the same storeId and
 * number, replaces issuedTicket and redraws it through fillTicketDetails. An empty list clears the
 * saved local ticket and cancels the Timer, and onDestroy stops both pollers.
 */
package com.talvitia.sushipass.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.cloud.QuarotiaTracker;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.httprequests.HttpRequestFactory;
import com.talvitia.sushipass.httprequests.StoreQueuePeriodicChecker;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.view.StoreInfoViewHelperHongKong;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalTicketStatusActivity extends GeneralActivity implements AsyncResponse {
	private GeneralActivity me;
	private JSONObject issuedTicket;
	AsyncHttpRequest task;  
	private StoreInfoJsonData storeInfoData;
	private Timer localTicketUpdateTimer;
	private LocalTicketUpdateTimerTask localTicketUpdateTimerTask;
  private StoreQueuePeriodicChecker storeQueueTimer;
  private String storeId;
	/**
	 * Period between open-ticket fetches in seconds; onCreate multiplies it by 1000 because Timer
	 * takes milliseconds, so 60 becomes 60000 ms.
	 */
	static final long INTERVAL_OPEN_TICKET = 60;
	/**
	 * Passed to Timer.schedule unscaled, so it is a delay in milliseconds: the first fetch is
	 * posted about 10 ms after scheduling.
	 */
	static final long INTERVAL_UNTIL_STRAT = 10;
	/**
	 * Bound to the looper of the thread that constructs the activity; the timer task posts through
	 * it so the request starts and the views are updated on that thread, not on the Timer thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Reports the screen to the tracker each time the activity returns to the foreground, not only
	 * when it is created.
	 */
	protected void onResume() {
		super.onResume();
		
		QuarotiaTracker tracker = QuarotiaTracker.getInstance();
		tracker.setScreen(this, "店頭発券の登録完了");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProgressSpinner.showIndicator(this);
		
		// Must run before fillStoreDetails, fillTicketDetails and the store queue checker, since
		// all of them read storeInfoData or issuedTicket.
		loadIntentExtras();
		
		setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));		
		setupImageTitleView((ImageView) findViewById(R.id.header_title_image), 45, true, R.drawable.header_local_ticket_title);
		LinearLayout secondaryView = (LinearLayout) findViewById(R.id.scrollable_layout);
		getLayoutInflater().inflate(
				LayoutFactory.GetLocalTicketStatusLayout(), secondaryView);	
		
		findViewById(R.id.header_back_btn).setVisibility(View.VISIBLE);
		
		fillStoreDetails();
		fillTicketDetails();			
		//fetch the open tickets every 60 seconds from server
		localTicketUpdateTimer = new Timer();
		localTicketUpdateTimerTask = new LocalTicketUpdateTimerTask();
		// Fixed-delay scheduling; each run only posts openticket, so the period counts from the
		// post and not from when the HTTP response arrives.
		localTicketUpdateTimer.schedule(localTicketUpdateTimerTask, INTERVAL_UNTIL_STRAT, INTERVAL_OPEN_TICKET*1000);
		
    // This checker is kept in a field because the refresh button reuses it and onDestroy stops it.
    storeQueueTimer = HttpRequestFactory.CreateStoreQueuePeriodcChecker(this, storeInfoData.getId());
    storeQueueTimer.startTimer();
		ProgressSpinner.doneIndicator();
		
		me = this;
		findViewById(R.id.store_map_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				StoreMap.showMap(LocalTicketStatusActivity.this, storeInfoData.getStoreInfo().toString());
			}
		});

    findViewById(R.id.waiting_time_section).setVisibility(View.GONE);

    TextView ticketWarningLbl = (TextView) findViewById(R.id.ticket_remarks_text);
    String ticketThermolabile = getString(R.string.local_ticket_warning_bottom_label);
    Spannable warningMessageContent = new SpannableString(ticketThermolabile);
    String highlightedWarning = getString(R.string.local_ticket_warning_bottom_label_red);
    // Only the part of the warning that matches the red string is coloured; when indexOf returns
    // -1 the label gets the plain text. Example: a red string of 8 characters found at index 5
    // gives a span from 5 to 13.
    int highlightFrom = ticketThermolabile.indexOf(highlightedWarning);
    if (highlightFrom != -1) {
      int highlightTil = highlightFrom + highlightedWarning.length();
      // SPAN_EXCLUSIVE_INCLUSIVE makes the colour also cover text inserted at the end of the span.
      warningMessageContent.setSpan(
              new ForegroundColorSpan(getResources().getColor(R.color.dark_red)),
              highlightFrom,
              highlightTil,
              Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
      ticketWarningLbl.setText(warningMessageContent);
    } else {
      ticketWarningLbl.setText(ticketThermolabile);
    }

    TextView refreshTime = (TextView) findViewById(R.id.store_status_refresh_time);
    // Shows the hour and minute of the latest refresh, set here once and again on each press of
    // the refresh button.
    refreshTime.setText(QuarotiaUtil.getCurrentHourMinute());

    findViewById(R.id.refresh_local_store_btn).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A one-off fetch via getStoreQueue on the running checker, which onDestroy stops.
        storeQueueTimer.getStoreQueue();
        
        //refresh the refresh time also
        TextView refreshTime = (TextView) findViewById(R.id.store_status_refresh_time);
        refreshTime.setText(QuarotiaUtil.getCurrentHourMinute());
      }

    });

    // Runs after the block above and sets ticket_remarks_text again, so this text is what the
    // label ends up showing; it reuses highlightedWarning and adds the span only when that string
    // is found.
    String ticketThermolabile1 = getString(R.string.local_ticket_warning_bottom_label);
    if (ticketThermolabile1 != null) {
      TextView ticketWarningLbl1 = (TextView) findViewById(R.id.ticket_remarks_text);
      Spannable spannableString = new SpannableString(ticketThermolabile1);
      int highlightFrom1 = ticketThermolabile1.indexOf(highlightedWarning);
      if (highlightFrom1 != -1) {
        int highlightTil1 = highlightFrom1 + highlightedWarning.length();
        spannableString.setSpan(new ForegroundColorSpan(Color.rgb(0x8b, 0x00, 0x00)), highlightFrom1, highlightTil1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      ticketWarningLbl1.setText(spannableString, TextView.BufferType.SPANNABLE);
    }
    
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// polling ends with the screen
		localTicketUpdateTimer.cancel();
		// Stops the second poller started in onCreate.
		storeQueueTimer.stopTimer();
	}

	/**
	 * If ISSUED_TICKET does not parse, the JSONException is only logged and issuedTicket keeps its
	 * previous value, which is null on a fresh create.
	 */
	private void loadIntentExtras() {
		String storeInfoStr = getIntent().getStringExtra("STORE_INFO");
		storeInfoData = new StoreInfoJsonData(storeInfoStr);
    storeId = storeInfoData.getId(); 
		try {
			String ticketDetailStr  = getIntent().getStringExtra("ISSUED_TICKET");				
			issuedTicket = new JSONObject(ticketDetailStr);
			
		} catch (JSONException e) {
			Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());		
		}
	}
	
	private void fillStoreDetails() {
		TextView txtStoreName = (TextView) findViewById(R.id.store_name_text);
		txtStoreName.setText(storeInfoData.getName());
		
		TextView txtStoreAddress = (TextView) findViewById(R.id.store_address_text);
		txtStoreAddress.setText(storeInfoData.getAddress());
	}
	
	/**
	 * Redraws the ticket block from issuedTicket; it runs once in onCreate and again from
	 * processFinish after each matching update. It reads number, waitingGroup, status, numAdult,
	 * numChild and tableType, and a missing key throws JSONException, which is logged and leaves
	 * the later views unchanged.
	 */
	private void fillTicketDetails() {		
		try
		{
			TextView txtTicketNumber = (TextView) findViewById(R.id.ticket_number);
			txtTicketNumber.setText(issuedTicket.getString("number"));
			
			StoreInfoViewHelperHongKong.displayStoreStatus(findViewById(R.id.ticket_info_layout),
					storeInfoData.getStoreInfo(), issuedTicket.getInt("waitingGroup"));
			findViewById(R.id.waiting_time_section).setVisibility(View.GONE);
							
			String ticketStatus = issuedTicket.getString("status");
			findViewById(R.id.waiting_time_section).setVisibility(View.GONE);

			TextView txtTicketType = (TextView) findViewById(R.id.ticket_type_title);
			txtTicketType.setTypeface(null, Typeface.BOLD);
			txtTicketType.setTextColor(getResources().getColor(R.color.dark_red));
			// MISSED changes only the title; CANCELLED and SEATED also set the status message and
			// hide the cancel button. Any other status leaves the title as it was, and no branch
			// makes the cancel button visible again.
			if(ticketStatus.equals("MISSED")) {
				txtTicketType.setText(getString(R.string.waiting_time_missed_ticket));
			}
			else if(ticketStatus.equals("CANCELLED")) {								
				setStoreStatusText(getString(R.string.waiting_time_cancelled_ticket));
				ImageView btnCancelTicket = (ImageView) findViewById(R.id.cancel_ticket_btn_local);
				btnCancelTicket.setVisibility(View.GONE);	
				txtTicketType.setText(getString(R.string.waiting_time_cancelled_ticket));
			}
			else if(ticketStatus.equals("SEATED")) {								
				setStoreStatusText(getString(R.string.waiting_time_seated_ticket));
				ImageView btnCancelTicket = (ImageView) findViewById(R.id.cancel_ticket_btn_local);
				btnCancelTicket.setVisibility(View.GONE);	
				txtTicketType.setText(getString(R.string.waiting_time_seated_ticket));
			}
			
			TextView txtAdultsNumber = (TextView) findViewById(R.id.adults_number_value);
			txtAdultsNumber.setText(String.format("%d", issuedTicket.getInt("numAdult")));
			
			TextView txtChildrenNumber = (TextView) findViewById(R.id.children_number_value);
			txtChildrenNumber.setText(String.format("%d", issuedTicket.getInt("numChild")));
	
			TextView txtSeatType = (TextView) findViewById(R.id.ticket_seat_type);
      // Table is the default; only a tableType of exactly "C" switches to counter, so any other
      // value, including an empty one, shows table.
      String seatType = getString(R.string.seat_type_table);
      if (issuedTicket.getString("tableType").equals("C")) {
        seatType = getString(R.string.seat_type_counter);
      }
			txtSeatType.setText(seatType);
  	
		}
		catch(JSONException e) {
			Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());				
		}
	}	
	
	private void setStoreStatusText(String item) {
		TextView statusMessageLabel = (TextView) findViewById(R.id.store_status_message_text);
		statusMessageLabel.setText(item);
	}

	/**
	 * Shows the waiting time with an optional cap: a cap of zero or less disables it. Example:
	 * time 90 with cap 60 shows 60, while time 90 with cap 0 shows 90; both branches use the same
	 * unit label.
	 */
	private void setWaitingTime(int waitingTime, int waitingTimeCap) {
		TextView statusMessageLabel = (TextView) findViewById(R.id.store_status_message_text);
		TextView waitingTimeLabel = (TextView) findViewById(R.id.table_waiting_time_value);
		TextView waitingTimeUnit = (TextView) findViewById(R.id.table_minutes_label);

		statusMessageLabel.setText(getString(R.string.waiting_time_customer_label_alone));

		if (waitingTimeCap > 0 && waitingTime > waitingTimeCap) {
			waitingTimeLabel.setText(String.valueOf(waitingTimeCap));
			waitingTimeUnit.setText(getString(R.string.waiting_time_cap_minutes_label_alone));
		} else {
			waitingTimeLabel.setText(String.valueOf(waitingTime));		
			waitingTimeUnit.setText(getString(R.string.waiting_time_cap_minutes_label_alone));
		}
	}

	/**
	 * Parses a four-digit year, two-digit month and two-digit day into a Calendar in the default
	 * time zone; on a ParseException the stack trace is printed and null is returned.
	 */
	private Calendar convertStringToDate(String operationDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			Date d = sdf.parse(operationDate);
			Calendar formatDate = GregorianCalendar.getInstance();
			formatDate.setTime(d);
			return formatDate;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
		
	/**
	 * Builds the open-tickets URL with this device's guid and runs a new AsyncHttpRequest with
	 * this activity as delegate, so the response comes back through processFinish; the task field
	 * keeps only the latest request.
	 */
	private void openticket() {		
		String url = QuarotiaUtil.getBaseUrl() + String.format("/remote/opentickets?guid=%s", getGuid());
		task =  new AsyncHttpRequest(this);
		task.delegate = this;
		task.owner = this;
		task.execute(url ,"get");
	}
	
	/**
	 * run is called on the Timer's background thread, so it only hands openticket over to
	 * mHandler.
	 */
	public class LocalTicketUpdateTimerTask extends TimerTask {
        public void run() {
            //use a handler to run the request on the main thread
            mHandler.post(new Runnable() {
                public void run() {
                    //fetch current ticket info from local ticket api
            		openticket();
                }
            });
        }
	}
	
	@Override
	public void processFinish(String output) {
		try
		{
			// Expects an object whose LOCALTICKETS array holds entries, each wrapping a ticket
			// under TICKET_DETAIL; a malformed response throws JSONException, which is logged.
			JSONObject outputObject = new JSONObject(output);
			JSONArray ticketsList = outputObject.getJSONArray("LOCALTICKETS");			
			String ticketStoreId = issuedTicket.getString("storeId");
			String ticketNo = issuedTicket.getString("number");
			if (ticketsList.length() > 0) {
				for (int i = 0; i < ticketsList.length(); i++) {
					JSONObject ticketDetailWrap = ticketsList.getJSONObject(i);
					JSONObject ticketDetail = ticketDetailWrap.getJSONObject("TICKET_DETAIL");
					String ticketDetailStoreId = ticketDetail.getString("storeId");
					String ticketDetailNo = ticketDetail.getString("number");
					// A match needs both storeId and number to be equal; the first match wins
					// because of the break, and when nothing matches the displayed ticket stays as
					// it was.
					if (ticketDetailStoreId.equals(ticketStoreId) && ticketDetailNo.equals(ticketNo)) {
						this.issuedTicket = ticketsList.getJSONObject(i).getJSONObject("TICKET_DETAIL");
						fillTicketDetails();
						break;
					}				
				}
			} else {
				// An empty list is read as no open tickets: the saved local ticket is cleared and
				// only the Timer is cancelled, while the store queue checker keeps running until
				// onDestroy.
				Setting.removeLocalTicketing(this);		
				if(this.localTicketUpdateTimer != null)
					this.localTicketUpdateTimer.cancel();
			}
		}
		catch(JSONException e) {
			Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());		
			e.printStackTrace();
		}		
	}
	
	private String getCurrentTime()
	{
		// Formats with spaces around the colon, so nine past five in the morning gives "05 : 09".
		SimpleDateFormat dateFormat=new SimpleDateFormat("HH : mm");
		Date d=new Date();
		String time=dateFormat.format(d);
		
		return time;
	}
}
