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
 * Shows the reservation ticket details: ticket number, store name and address,
 * issue date, time slot, number of people and type of seat. The ticket status
 * and the store queue are refreshed periodically. Using this activity, user can
 * cancel a reservation.
 * 
 * @see GeneralActivity
 */
public class ReservationStatusActivity extends GeneralActivity {
  // The issued ticket.
  private JSONObject issuedTicket;
  // Holds the time info passed on from the previous activities.
  private String timeSlotInfo;
  // The information of the store.
  private StoreInfoJsonData storeInfoData;
  /*
   * Current Activity
   */
  GeneralActivity me;
  // Periodically checks if the ticket is finished or not.
  private OpenTicketPeriodicChecker ticketStatusTimer;
  // Periodically checks how many people are waiting in line at the moment.
  private StoreQueuePeriodicChecker storeQueueTimer;
  /*
   * CancelTicketRequestHandler object which handles the ticket cancellation
   * request
   */
  private CancelTicketRequestHandler cancelReqHandler;
  /**
   * 0 unless the intent carries a non-zero "fromCheck" extra. It is assigned in onCreate.
   */
  public int fromCheck = 0;

  /**
   * On resume it will start the timer for periodic status checks.
   * 
   * @see com.talvitia.sushipass.activity.GeneralActivity#onResume()
   */
  @Override
  protected void onResume() {
    // The timers are created in onCreate, which Android always runs before onResume.
    super.onResume();
    ticketStatusTimer.startTimer();
    storeQueueTimer.startTimer();
  }

  /**
   * Overridden method which is called before displaying the Activity.Specifies
   * the xml layout and displays the contents.Prepares contents, binds data to
   * the views and also handle all the app logic on the views inside.
   * 
   * @see GeneralActivity#onCreate(Bundle)
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The spinner stays up while the screen is filled and is dismissed once the listeners are
    // registered.
    ProgressSpinner.showIndicator(this);
    // Must run before the fill methods, which read storeInfoData and issuedTicket.
    loadIntentExtras();
    setMainView(getLayoutInflater().inflate(
        R.layout.activity_scrollable_view_withtitleimage, null));
        
      setupImageTitleView((ImageView)findViewById(R.id.header_title_image), 45, true, R.drawable.header_reservation_ticket_title);
        
    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.scrollable_layout);
    // The net ticket layout is reused. At the end of onCreate the reservation title is shown and
    // the net ticket title is hidden.
    getLayoutInflater().inflate(LayoutFactory.GetNetTicketStatusLayout(), mainLayout);
    
    // Unless opened with "fromCheck", the header button leads to the top page.
    if ((fromCheck = getIntent().getIntExtra("fromCheck", 0)) == 0) {
      // A layout without header_back_btn skips the home button setup.
      ImageView headerHomeBtn = (ImageView) findViewById(R.id.header_back_btn);
  		if (headerHomeBtn != null) {
  			headerHomeBtn.setImageDrawable(getResources().getDrawable(R.drawable.navigation_home));
  			
  			headerHomeBtn.setOnClickListener(new View.OnClickListener() {
  				
  				@Override
  				public void onClick(View v) {
  					Intent intent = new Intent(v.getContext(), TopPageActivity.class);
  	  				// CLEAR_TOP with SINGLE_TOP returns to an existing TopPageActivity and removes
  	  				// the activities above it, instead of stacking a new one.
  	  				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  	  				startActivity(intent);
  					
  				}
  			});	
  		}
    }
    fillStoreDetails();
    fillTicketDetails();

    fillRemarksAndInstructions();
    registerListeners();
    ProgressSpinner.doneIndicator();

    // The cancel click handler reads me, so it must be set before the user can tap.
    me = this;

    ticketStatusTimer = new OpenTicketPeriodicChecker(this, getGuid(),
        storeInfoData, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION);
    ticketStatusTimer.startTimer();
    storeQueueTimer = HttpRequestFactory.CreateStoreQueuePeriodcChecker(this,
        storeInfoData.getId());
    storeQueueTimer.startTimer();
    QuarotiaUtil.askForAppReviewIfNeeded(this);
    findViewById(R.id.title_condition_reservationTicket).setVisibility(View.VISIBLE);
    findViewById(R.id.title_condition_netTicket).setVisibility(View.GONE);
    
  }

  /**
   * Stops the timers.
   * 
   * @see com.talvitia.sushipass.activity.GeneralActivity#onPause()
   */
  @Override
  protected void onPause() {
    super.onPause();
    // Stopped so no polling happens while the screen is hidden. onResume starts the timers again.
    ticketStatusTimer.stopTimer();
    storeQueueTimer.stopTimer();
  }

  private void loadIntentExtras() {
    // STORE_INFO is always read. TIME_INFO is optional and is used only when the ticket has no
    // "queueTime".
    storeInfoData = new StoreInfoJsonData(getIntent().getStringExtra(
        "STORE_INFO"));
    if (getIntent().hasExtra("TIME_INFO")) {
      timeSlotInfo = getIntent().getStringExtra("TIME_INFO");
    }
    try {
      // If ISSUED_TICKET does not parse, the error is logged and issuedTicket stays null.
      issuedTicket = new JSONObject(getIntent().getStringExtra("ISSUED_TICKET"));
    } catch (JSONException e) {
      Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n"
          + e.getStackTrace());
    }
  }

  // Fill the ticket detail sections with details.
  private void fillStoreDetails() {
    TextView storeName = (TextView) findViewById(R.id.store_name_text);
    storeName.setText(storeInfoData.getName());
    TextView storeAddress = (TextView) findViewById(R.id.store_address_text);
    storeAddress.setText(storeInfoData.getAddress());
  }

  // Fills the details of the given ticket to the activity.
  private void fillTicketDetails() {
    try {
      // The number of our ticket.
      TextView ticketNumber = (TextView) findViewById(R.id.ticket_number);
      // All fields share one try block. A missing or mistyped key logs the error and leaves every
      // later field unfilled.
      ticketNumber.setText(issuedTicket.getString("number"));

      StoreInfoViewHelper.displayStoreStatus(
          findViewById(R.id.ticket_info_layout), storeInfoData.getStoreInfo(),
          issuedTicket.getInt("wait"));
      
      // After the ticket is issued, the waiting time is never displayed. 
      findViewById(R.id.waiting_time_section).setVisibility(View.GONE);
      // Hidden by default. It is shown again only for a ticket that is neither CANCELLED nor
      // SEATED and not checked in.
      findViewById(R.id.cancel_ticket_btn).setVisibility(View.GONE);
      String remark = "";
      ((TextView) findViewById(R.id.checkin_remark_text)).setText(remark);
      
      remark = Setting.loadCheckinTicketMessage(this);
      // A line break is inserted after each "第、" in the stored message.
      remark = remark.replace("第、", "第、\n");
      
      ((TextView) findViewById(R.id.checkin_remark_text)).setText(remark);
      
      // Stamp showing the ticket status.
      String status = issuedTicket.getString("status");
      ImageView stampImv = (ImageView) findViewById(R.id.ticket_stamp_image);
      if (status.equals("CANCELLED") ) {
        
        stampImv.setImageResource(R.drawable.stamp_cancel);
        stampImv.setVisibility(View.VISIBLE);
       
      } else if (status.equals("SEATED") ){
        stampImv.setImageResource(R.drawable.stamp_thanks);
        stampImv.setVisibility(View.VISIBLE);
      } else {
        // A missing "checkedIn" counts as not checked in.
        if (issuedTicket.has("checkedIn") && issuedTicket.getBoolean("checkedIn")) {
          stampImv.setImageResource(R.drawable.stamp_checkin);
          stampImv.setVisibility(View.VISIBLE);
        } else {
          stampImv.setVisibility(View.GONE);
          findViewById(R.id.cancel_ticket_btn).setVisibility(View.VISIBLE);
        }
      }
      
      // The date of the ticket issue.
      Calendar cal = convertStringToDate(issuedTicket.getString("queueDate"));
      // queueDate is yyyyMMdd: characters 0-3 are the year, 4-5 the month, and 6 onward the day.
      String year = issuedTicket.getString("queueDate").toString().substring(0, 4);
      String month = issuedTicket.getString("queueDate").toString()
          .substring(4, 6);
      String day = issuedTicket.getString("queueDate").toString().substring(6);

      // parseInt drops leading zeros, so month "03" is shown as "3".
      int localeDateMon = Integer.parseInt(month);
      int localeDateDay = Integer.parseInt(day);

      month = localeDateMon + "";
      day = localeDateDay + "";

      TextView txtDate = (TextView) findViewById(R.id.txt_issue_date);
      // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one gives the index 0-6
      // passed to getWeekName.
      txtDate.setText(Html.fromHtml(String.format(getString(R.string.yyyy_mm_dd_dayofweek_for_issue), year, month, day, 
          QuarotiaUtil.getWeekName(getApplicationContext(), cal.get(Calendar.DAY_OF_WEEK) - 1))));

      String data = null;
      // With "queueTime" present, the slot is built from "start" and "end" as HHmm. For example,
      // "1130" and "1200" give "11:30-12:00". Otherwise the TIME_INFO text is shown, which is null
      // if none was passed.
      if (issuedTicket.has("queueTime")) {      
        String start = issuedTicket.getString("start");
        String startHour = start.substring(0, 2);
        String startMin = start.substring(2, 4);
        String end = issuedTicket.getString("end");
        String endHour = end.substring(0, 2);
        String endMin = end.substring(2, 4);
       
        data = String.format("%s:%s-%s:%s",startHour, startMin, endHour, endMin);
        
      } else {
        data = timeSlotInfo;
      }
      TextView txtTime = (TextView) findViewById(R.id.date_label_timeslot);
      txtTime.setText(data);

      // The number of adults in the party.
      TextView numAdultTV = (TextView) findViewById(R.id.adults_number_value);
      numAdultTV.setText(String.format("%d", issuedTicket.getInt("numAdult")));
      // The number of children in the party.
      TextView numChildrenTV = (TextView) findViewById(R.id.children_number_value);
      numChildrenTV.setText(String
          .format("%d", issuedTicket.getInt("numChild")));
      // The type of the table asked: counter or table.
      String seatType = getString(R.string.seat_type_table);
      // "C" shows counter. Any other value shows table.
      if (issuedTicket.getString("tableType").equals("C")) {
        seatType = getString(R.string.seat_type_counter);
      }
      TextView seatTypeTV = (TextView) findViewById(R.id.ticket_seat_type);
      seatTypeTV.setText(seatType);

      // The seat type row appears only when the store allows choosing a table type.
      if (storeInfoData.isAllowTableType()) {
        findViewById(R.id.seatTypeAreaReservationAndNetTicketStatus).setVisibility(
            View.VISIBLE);
      } else {
        findViewById(R.id.seatTypeAreaReservationAndNetTicketStatus).setVisibility(
            View.GONE);
      }

      TextView ticketType = (TextView) findViewById(R.id.type_ticket);
      ticketType
          .setText(getString(R.string.application_label_reservation_date));

    } catch (JSONException e) {
      Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n"
          + e.getStackTrace());
    }

  }

  private void fillRemarksAndInstructions() {
    // Any exception prints a stack trace, and the remaining remarks keep whatever the layout
    // defines.
    try {
      findViewById(R.id.store_queue_label_one).setVisibility(View.GONE);
      findViewById(R.id.store_queue_label_two).setVisibility(View.GONE);
      String seatType = issuedTicket.getString("tableType");
      // The seat policy remark is shown only for table seating ("T").
      if (seatType.equals("T")) {
        TextView tv = (TextView) findViewById(R.id.ticket_remarks_text_1);
        tv.setText(getString(R.string.reservation_status_seat_policy));
      } else {
        findViewById(R.id.ticket_remarks_text_1).setVisibility(View.GONE);
      }

      ((TextView) findViewById(R.id.ticket_remarks_text_2)).setText(getString(R.string.remarks_car_travel));
      findViewById(R.id.ticket_remarks_text_2).setVisibility(View.GONE);
      
      
      ((TextView) findViewById(R.id.ticket_remarks_text_3)).setText(getString(R.string.remarks_notification_timing_reservation));
      ((TextView) findViewById(R.id.ticket_remarks_text_4)).setText(getString(R.string.remarks_notification_early_arrival));
      
      // The ticket instruction remark appears only when the store's check-in status is off.
      if (! storeInfoData.isCheckinStatusOn()) {
        ((TextView) findViewById(R.id.ticket_remarks_text_5)).setText(getString(R.string.remarks_ticket_instruction));
      } else {
        findViewById(R.id.ticket_remarks_text_5).setVisibility(View.GONE);
      }

      ((TextView) findViewById(R.id.ticket_remarks_text_6)).setText(String.format(
          getString(R.string.warning_cancel_timeout_input),
          storeInfoData.getCancellationMobileMinutes()));
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  // Register on click listeners for all actionable buttons.
  private void registerListeners() {
    // Show the store location on a map.
    findViewById(R.id.store_map_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        StoreMap.showMap(ReservationStatusActivity.this,
            storeInfoData.getStoreInfo().toString());
      }
    });

    // Handler for cancellation.
    cancelReqHandler = new CancelTicketRequestHandler(this,
        QuarotiaUtil.OPERATION_MODE_IS_RESERVATION);
    // Cacel a reservation.
    findViewById(R.id.cancel_ticket_btn).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The tracking event is sent on every tap, before any confirmation.
            QuarotiaTracker pt = QuarotiaTracker.getInstance();
            pt.send("予約", QuarotiaTracker.FBEVENT_RESERVATION_CANCEL_CONFIRM);

            // With stored reservation info, show the confirmation dialog,
            // otherwise fall back to the top button action.
            if (Setting.loadReservationInfo(me) != null) {
              Log.d("test", "");
              String screenMessage = getString(R.string.application_message_reservation_cancel_confirmation);
              String okButton = getString(R.string.application_general_yes);
              String cancelButton = getString(R.string.application_general_no);
              String title = getString(R.string.warning_title);
              QuarotiaUtil.builderDialogForCancellationTicket(me,
                  screenMessage,
                  title, okButton,
                  cancelButton, me, QuarotiaUtil.OPERATION_MODE_IS_RESERVATION);
            } else {
              Log.d("testNull", "");
              topButtonOnClick(v);
            }
          }
        });

  }

  // Coverts a string to calendar format.
  private Calendar convertStringToDate(String yyyyMMdd) {
    try {
      // Returns null when the text does not parse. SimpleDateFormat is lenient by default, so
      // out-of-range parts roll over; for example, month 13 becomes January of the following year.
      SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd");
      Date date = formater.parse(yyyyMMdd);
      Log.e("MONTHERROR?", date.toString());
      Calendar calendar = GregorianCalendar.getInstance();
      calendar.setTime(date);
      return calendar;

    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }
  }
  @Override
  public void onBackPressed() {
    // The back key is ignored. This screen is left only through the header or other buttons.
    return;
  }

}
