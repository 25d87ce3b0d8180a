/*
 * Runs a reservation form for one store in three collapsible steps: people and seat type, then
 * date, then time slot. Confirming the party calls setTicketDetails, which collapses that step and
 * requests time slots; processFinish then loads the date picker and opens the date step.
 * Confirming a date opens the time step, and setSelectedTime closes it. The fields adultNumber,
 * seat, selectedDate and selectedStartTime carry these choices. refreshSubmitBtn enables the
 * reserve button only when all three steps are filled. Each step opens and closes by animating its
 * layout height with ResizeAnimation, aiming at the full heights recorded by layout listeners.
 */
package com.talvitia.sushipass.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.httprequests.CreateReservationRequestHandler;
import com.talvitia.sushipass.listeners.TicketDetailsSelectionListener;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.ReservationDatePicker;
import com.talvitia.sushipass.util.ReservationDatePickerWidgetUtil;
import com.talvitia.sushipass.util.ReservationTimeSlotSelector;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ReservationInputActivity extends GeneralActivity implements AsyncResponse, OnDateChangedListener {
	/**
	 * Maps a date key, in the same yyyyMMdd form that formatDate parses, to that day's slot
	 * objects. The map is replaced on every processFinish and read with get(selectedDate), so an
	 * unknown date yields null for displaySlots.
	 */
	private HashMap<String, ArrayList<JSONObject>> slotListHash;
	private ReservationDatePicker datePicker;
	private ReservationTimeSlotSelector timeSelector;
	/**
	 * Reloaded from Setting just before each use, so the stored values at the moment of a request
	 * are the ones sent.
	 */
	private String userId = "", password = "";
	/**
	 * Refers to this activity and is used as the Context for dialogs, settings and request
	 * handlers inside listeners. It is set in onCreate and again in registerListeners.
	 */
	private GeneralActivity me;
	/**
	 * -1 means no party has been confirmed yet. refreshSubmitBtn and the people header test this
	 * value; setTicketDetails replaces it with a real count.
	 */
	private int adultNumber = -1;
	private int childNumber = -1;
	/**
	 * 0 is a table seat, any other value is a counter seat. It is also used as an index into
	 * QuarotiaUtil.SEAT_TYPE_CODE.
	 */
	private int seat = 0;
	/**
	 * Stays null until a date is first confirmed. Several header handlers compare the picker's
	 * current date against it only when it is non-null.
	 */
	private String selectedDate = null;
	/**
	 * Reset to null whenever slots are redrawn for a date, so a time picked for one day never
	 * stays attached to another.
	 */
	private String selectedStartTime = null;
	private StoreInfoJsonData storeInfoData;
	private View reservationInputView;
	/**
	 * Both flags start true while the disabled placeholder section is shown. The first reveal only
	 * swaps the placeholder for the real section and clears the flag, and later reveals animate
	 * the area instead.
	 */
	private boolean dateSectionDisabled = true;
	private boolean timeSectionDisabled = true;
	/**
	 * Expanded heights, used as animation targets when an area reopens. Each holds the tallest
	 * height a layout pass has measured for its area.
	 */
	public int initialPeopleNumberAreaHeight = 0, initialDateAreaHeight = 0, initialTimeAreaHeight = 0;
	private View peopleNbArea;
	private View TimeArea;
	private View DateArea;
	/**
	 * Kept so that the Yes handler of the split-table dialog can dismiss the dialog it belongs to.
	 */
	private AlertDialog alertInside;

	/**
	 * Built once credentials load in registerListeners. The reserve button builds a fresh one with
	 * newly loaded credentials before calling createReservation.
	 */
	private CreateReservationRequestHandler newReservationReqHandler;
	
	/**
	 * Makes all three areas visible again on return. Only visibility is restored, so each area
	 * keeps its current layout height, which may be 0.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		peopleNbArea.setVisibility(View.VISIBLE);
		DateArea.setVisibility(View.VISIBLE);
		TimeArea.setVisibility(View.VISIBLE);
		setTracker("予約 人数/席");
	}
	
	/**
	 * Builds the screen inside the scrollable title layout and fills in the store header from the
	 * STORE_INFO extra. It hides the date and time sections, wraps the picker and slot container,
	 * and registers every listener. Finally it attaches layout listeners that record each
	 * collapsible area's full height. The spinner is shown first and cleared once the listeners
	 * are registered.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProgressSpinner.showIndicator(this);
		me = this;
		storeInfoData = new StoreInfoJsonData(getIntent().getStringExtra("STORE_INFO"));
		setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));
		setupImageTitleView((ImageView)findViewById(R.id.header_title_image), 45, true, R.drawable.header_reservation_title);
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.scrollable_layout);
		reservationInputView = getLayoutInflater().inflate(R.layout.reservation_input_view, null);
		ll.addView(reservationInputView);
		
		TextView storeName = (TextView)(findViewById(R.id.store_name_text));
		TextView storeAddress = (TextView)(findViewById(R.id.store_address_text));
		storeName.setTypeface(w6TypeFace);
		storeAddress.setTypeface(w3TypeFace);

		storeName.setText(storeInfoData.getName());
		storeAddress.setText(storeInfoData.getAddress());

		//Section Date
		findViewById(R.id.reservation_date_section).setVisibility(View.GONE);
		// Until the party is confirmed, only the disabled placeholders for the date and time steps
		// stay visible. displayDateInputArea and displayTimeSelection swap these in later.
		findViewById(R.id.reservation_time_section).setVisibility(View.GONE);
		
		// The seat-type selector appears only when the store allows table seats. The remark then
		// shows a range built from the table minimum and the counter maximum; counter-only stores
		// get a fixed remark.
		if (storeInfoData.isAllowTableType()) {
			findViewById(R.id.seat_type_selector).setVisibility(View.VISIBLE);
			TextView peopleRemarks = (TextView)findViewById(R.id.people_number_remark_text);
			peopleRemarks.setText(getString(R.string.message_custom_minimum_maximum, storeInfoData.getTableMinNumberReservation(), storeInfoData.getCounterMaxNumberReservation()));
		}
		else {
			findViewById(R.id.seat_type_selector).setVisibility(View.GONE);
			TextView peopleRemarks = (TextView)findViewById(R.id.people_number_remark_text);
			peopleRemarks.setText(R.string.remarks_reservation_counter);
		}
		TextView remarksLine1 = (TextView)findViewById(R.id.reservation_remarks_text_1);
		remarksLine1.setText(getString(R.string.remarks_car_travel));
		remarksLine1.setVisibility(View.GONE);
		
		TextView remarksLine2 = (TextView)findViewById(R.id.reservation_remarks_text_2);
		remarksLine2.setText(getString(R.string.remarks_notification_timing_reservation));
		
		TextView remarksLine3 = (TextView)findViewById(R.id.reservation_remarks_text_3);
		remarksLine3.setText(getString(R.string.remarks_notification_early_arrival));
		
		TextView remarksLine4 = (TextView)findViewById(R.id.reservation_remarks_text_4);
		// The store's cancellation limit in minutes fills the format placeholder of the warning
		// text.
		remarksLine4.setText(String.format(getString(R.string.warning_cancel_timeout_input), storeInfoData.getCancellationMobileMinutes()));
		
		// The picker wrapper is created here but holds no slot data until processFinish calls
		// initDatePicker.
		datePicker = new ReservationDatePicker((DatePicker)findViewById(R.id.reservation_date_picker));
		timeSelector = new ReservationTimeSlotSelector(this, (LinearLayout)findViewById(R.id.time_selector_placeholder));

		registerListeners();
		ProgressSpinner.doneIndicator();
		ReservationDatePickerWidgetUtil.setFont(this, datePicker.getDatePicker());
		
		peopleNbArea = findViewById(R.id.collapsable_area_people_nb);
		DateArea = findViewById(R.id.collapsable_area_date);
		TimeArea = findViewById(R.id.collapsable_area_time);
		
		// All three observers come from peopleNbArea, so every listener below is attached to that
		// view's tree observer. Each one still measures its own area on every global layout.
		ViewTreeObserver peopleNbAreaTreeObs = peopleNbArea.getViewTreeObserver();
		ViewTreeObserver DateAreaTreeObs = peopleNbArea.getViewTreeObserver();
		ViewTreeObserver TimeAreaTreeObs = peopleNbArea.getViewTreeObserver();
		
		peopleNbAreaTreeObs.addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				// The tallest measurement is kept: the area's full height, which its openings animate
				// back to. The listener is never removed, so it runs and logs on every layout pass.
				if(peopleNbArea.getMeasuredHeight() > initialPeopleNumberAreaHeight) {
					initialPeopleNumberAreaHeight = peopleNbArea.getMeasuredHeight();
				}
				Log.d("resizeArea people", "" + initialPeopleNumberAreaHeight);
			}
		});
		// Same largest-height rule as above, applied to the date area; initialDateAreaHeight
		// becomes the height that date openings set or animate to.
		DateAreaTreeObs.addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				if(DateArea.getMeasuredHeight() > initialDateAreaHeight) {
					initialDateAreaHeight = DateArea.getMeasuredHeight();
				}
				Log.d("resizeArea date", "" + initialDateAreaHeight);
			}
		});
		// Same largest-height rule for the time area. initialTimeAreaHeight is the target whenever
		// the time step is expanded.
		TimeAreaTreeObs.addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				
				if(TimeArea.getMeasuredHeight() > initialTimeAreaHeight) {
					initialTimeAreaHeight = TimeArea.getMeasuredHeight();
				}
				Log.d("resizeArea time", "" + initialTimeAreaHeight);
			}
		});
	}
	

	/**
	 * Wires the map button, the party selector, the three confirm buttons and the three section
	 * headers. Each header toggles its area between collapsed (height 0) and open, and opening one
	 * usually zeroes the others. It ends by loading credentials once and preparing the reservation
	 * handler, or by showing an auth error.
	 */
	private void registerListeners() {
		findViewById(R.id.store_map_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				StoreMap.showMap(ReservationInputActivity.this, storeInfoData.getStoreInfo().toString());
			}
		});

		// The listener receives both counter and table limits so that validMinMaxTicket can check
		// the party against the chosen seat type.
		final TicketDetailsSelectionListener inputListener = new TicketDetailsSelectionListener(storeInfoData.getCounterMaxNumberReservation(), storeInfoData.getCounterMinNumberReservation(), storeInfoData.getTableMaxNumberReservation(), storeInfoData.getTableMinNumberReservation());
		inputListener.registerListeners(reservationInputView, me);
		
		// Only a party that passes validMinMaxTicket goes on. A table party larger than the
		// store's tables capacity first needs a Yes in the split-table dialog. For example, 4
		// adults and 3 children at a table with capacity 6 gives 7 > 6, so the dialog appears.
		findViewById(R.id.confirm_people_number_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (inputListener.validMinMaxTicket(me)) {
					// These locals shadow the fields of the same name. The fields change only when
					// setTicketDetails runs.
					final int seat = inputListener.getSeatType();
					final int adultNumber = inputListener.getAdultsNumber();
					final int childNumber = inputListener.getChildrenNumber();
					
					if (seat == 0 && (adultNumber + childNumber) > storeInfoData.getTablesCapacity()) {
						View.OnClickListener clickOk = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (alertInside != null) {
									alertInside.dismiss();
								}
								setTicketDetails(adultNumber, childNumber, seat);
							}
						};
						String ok = getString(R.string.application_general_yes);
						String cancel = getString(R.string.application_general_no);
						// The No button gets a null listener, so declining leaves the party
						// unconfirmed and the people area open.
						alertInside = QuarotiaUtil.builderCenteredDialogReturnObject(me, getString(R.string.warning_split_table), "", clickOk, null, ok, cancel);
					}
					else {
						setTicketDetails(adultNumber, childNumber, seat);
					}
				}
			}
		});

		
		// Stores the picked date and hides the picker, then collapses the date area from its
		// current height to 0. After that animation ends it reveals or expands the time step,
		// loads that date's slots and clears any chosen time.
		findViewById(R.id.confirm_date_btn).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				setSelectedDate(datePicker.getSelectedDate());// Retient la date choisie
				DateArea.clearAnimation();
				datePicker.getDatePicker().setVisibility(View.GONE);

				TimeArea.clearAnimation();
				
				// Arguments are view, target height, then start height, so this shrinks the date
				// area from its current height to 0.
				ResizeAnimation resizeDateAreaAnim = new ResizeAnimation(
						DateArea,
						0,
						DateArea.getHeight());
				
				resizeDateAreaAnim.setDuration(300);
				
				resizeDateAreaAnim.setAnimationListener(new AnimationListener(){
					@Override
					public void onAnimationEnd(Animation animation) {
						DateArea.clearAnimation();
						datePicker.getDatePicker().clearAnimation();
						datePicker.getDatePicker().clearDisappearingChildren();						
						DateArea.requestLayout();
						
						// The first time through, the time section is only swapped in for its
						// placeholder. Later times animate the area from its current height up to
						// initialTimeAreaHeight.
						if(!timeSectionDisabled) {
							TimeArea.clearAnimation();
							TimeArea.requestLayout();

							ResizeAnimation resizeTimeAreaAnim = new ResizeAnimation(
									TimeArea,
									initialTimeAreaHeight,
									TimeArea.getHeight());
							
							resizeTimeAreaAnim.setDuration(300);
							
							resizeTimeAreaAnim.setAnimationListener(new AnimationListener(){
								@Override
								public void onAnimationEnd(Animation animation) {
									TimeArea.clearAnimation();
									TimeArea.requestLayout();
								}
								@Override
								public void onAnimationRepeat(Animation animation) {}
								@Override
								public void onAnimationStart(Animation animation) {}
							});
							
							TimeArea.startAnimation(resizeTimeAreaAnim);
						}
						else {
							findViewById(R.id.reservation_time_section_disabled).setVisibility(View.GONE);
							findViewById(R.id.reservation_time_section).setVisibility(View.VISIBLE);
							timeSectionDisabled = false;
						}
						
						// Slots are looked up by the date stored a moment earlier. Clearing
						// selectedStartTime before refreshSubmitBtn keeps the reserve button
						// disabled until a new time is picked.
						timeSelector.displaySlots(slotListHash.get(selectedDate));
						selectedStartTime = null;

						((TextView) findViewById(R.id.section_header_time_text)).setText(R.string.reservation_select_time);
						findViewById(R.id.section_header_time).setBackgroundColor(getResources().getColor(R.color.yellow));
						TimeArea.setVisibility(View.VISIBLE);
						
						refreshSubmitBtn();
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationStart(Animation animation) {
						}
				});

				DateArea.startAnimation(resizeDateAreaAnim);;
			}
			
		});
		
		me = this;

		// Loads credentials again and sends the reservation with the stored party, seat, date and
		// start time. Missing credentials, or either credential exception, show the same auth
		// error in JSON form with code and message.
		findViewById(R.id.confirm_reservation_btn).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					
					userId = Setting.loadUserId(me);
					password = Setting.loadPassword(me);
					
					// ErrorUtils receives a JSON string built from two resource strings, in the
					// same shape used for every auth failure in this class.
					if (password == null || userId == null) {
						String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
						ErrorUtils.showErrorAlert(me, error);
					}
					else {
						newReservationReqHandler = new CreateReservationRequestHandler(me, userId, password);
						newReservationReqHandler.createReservation(storeInfoData, adultNumber, childNumber, seat, selectedDate, selectedStartTime);
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
					ErrorUtils.showErrorAlert(me, error);
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
					ErrorUtils.showErrorAlert(me, error);
				}
			}
		});
		
		// If the picker has moved away from an already stored date, that date is stored and its
		// time slots rebuilt first. A collapsed people area (height 0) then animates open, and any
		// date or time area already revealed drops to 0. An open people area collapses, but only
		// after a party has been confirmed.
		findViewById(R.id.section_header_people_nb).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// equals is called on the picker's value, so a null selectedDate reaches only the
				// null check and nothing is re-stored.
				if (!datePicker.getSelectedDate().equals(selectedDate) && selectedDate != null) {							
					setSelectedDate(datePicker.getSelectedDate());
					displayTimeSelection(datePicker.getSelectedDate());
				}
				if(peopleNbArea.getHeight() == 0){
					peopleNbArea.setVisibility(View.VISIBLE);
					peopleNbArea.requestLayout();
					peopleNbArea.clearAnimation();
					
					// Grows from 0 to the tallest measured people-area height.
					ResizeAnimation resizePeopleNbAreaAnim = new ResizeAnimation(
							peopleNbArea,
							initialPeopleNumberAreaHeight,
							0);
					
					resizePeopleNbAreaAnim.setDuration(300);
					peopleNbArea.startAnimation(resizePeopleNbAreaAnim);

					if(!timeSectionDisabled) {
						TimeArea.getLayoutParams().height = 0;
						TimeArea.requestLayout();
						TimeArea.clearAnimation();
					}
					
					if(!dateSectionDisabled) {
						DateArea.getLayoutParams().height = 0;
						DateArea.requestLayout();
						DateArea.clearAnimation();
					}
				}
				else{// People nb visible
					// Before any party is confirmed, adultNumber is still -1, so tapping the
					// header cannot hide the only usable step.
					if (adultNumber != -1) {
						
						ResizeAnimation resizePeopleNbAreaAnim = new ResizeAnimation(
								peopleNbArea,
								0,
								peopleNbArea.getHeight());
						
						resizePeopleNbAreaAnim.setDuration(300);
						peopleNbArea.startAnimation(resizePeopleNbAreaAnim);
						DateArea.setVisibility(View.VISIBLE);
						
						if(!timeSectionDisabled) {
							TimeArea.getLayoutParams().height = 0;
							TimeArea.requestLayout();
							TimeArea.clearAnimation();
						}
						
						DateArea.requestLayout();
						DateArea.clearAnimation();
					}
				}
			}
				
		});
		
		// Shows the picker again, and stores the picker's date if it differs from a stored one. A
		// collapsed date area is set straight to its full height with no animation, and any open
		// time or people area is zeroed. An open area collapses, but only once a date exists; the
		// time step then animates open with freshly loaded slots.
		findViewById(R.id.section_header_date).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				datePicker.getDatePicker().setVisibility(View.VISIBLE);
				datePicker.getDatePicker().requestLayout();
				
				if (!datePicker.getSelectedDate().equals(selectedDate) && selectedDate != null) {
					setSelectedDate(datePicker.getSelectedDate());
				}

				// Height 0 means the area is collapsed. The other areas are zeroed first, so only
				// the date step is open afterwards.
				if(DateArea.getHeight() == 0){
					Log.d("debugHeaderTimeInside", "aiota01");
					
					if(TimeArea.getHeight() > 0){
						TimeArea.clearAnimation();
						TimeArea.getLayoutParams().height = 0;
						TimeArea.requestLayout();
					}
					if(peopleNbArea.getHeight() > 0){
						peopleNbArea.clearAnimation();
						peopleNbArea.getLayoutParams().height = 0;
						peopleNbArea.requestLayout();
					}
					
					DateArea.clearAnimation();
					DateArea.getLayoutParams().height = initialDateAreaHeight;
					DateArea.requestLayout();
				}
				else{// Date visible
					// With no stored date the open date area stays open, because the time step
					// would have no slots to show.
					if (selectedDate != null) {
						Log.d("debugHeaderTimeInside", "aiota02");
						
						DateArea.clearAnimation();
						TimeArea.clearAnimation();
						peopleNbArea.clearAnimation();

						ResizeAnimation resizeDateAreaAnim = new ResizeAnimation(
								DateArea,
								0,
								DateArea.getHeight());
						
						resizeDateAreaAnim.setDuration(300);
						
						resizeDateAreaAnim.setAnimationListener(new AnimationListener(){
							@Override
							public void onAnimationEnd(Animation animation) {
								DateArea.clearAnimation();
								// Chained in the end callback, so the time area begins growing
								// only after the date area has fully shrunk.
								ResizeAnimation resizeTimeAreaAnim = new ResizeAnimation(
										TimeArea,
										initialTimeAreaHeight,
										TimeArea.getHeight());
								
								resizeTimeAreaAnim.setDuration(300);
								
								resizeTimeAreaAnim.setAnimationListener(new AnimationListener(){
									@Override
									public void onAnimationEnd(Animation animation) {
										TimeArea.clearAnimation();
									}
									@Override
									public void onAnimationRepeat(Animation animation) {}
									@Override
									public void onAnimationStart(Animation animation) {}
								});
								
								TimeArea.startAnimation(resizeTimeAreaAnim);
								

								timeSelector.displaySlots(slotListHash.get(selectedDate));
								selectedStartTime = null;
								((TextView) findViewById(R.id.section_header_time_text)).setText(R.string.reservation_select_time);
								findViewById(R.id.section_header_time).setBackgroundColor(getResources().getColor(R.color.yellow));
								TimeArea.setVisibility(View.VISIBLE);
								
								refreshSubmitBtn();
								TimeArea.setVisibility(View.VISIBLE);
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationStart(Animation animation) {}
						});
						
						DateArea.startAnimation(resizeDateAreaAnim);
					}
				}
			}
		});
		
		// If the picker has moved away from an already stored date, that date is stored and its
		// time slots rebuilt first. A collapsed time area then animates open, and once it is open
		// the date and people areas are zeroed. An open time area collapses only when a time has
		// been chosen.
		findViewById(R.id.section_header_time).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				if (!datePicker.getSelectedDate().equals(selectedDate) && selectedDate != null) {							
					setSelectedDate(datePicker.getSelectedDate());
					displayTimeSelection(datePicker.getSelectedDate());
				}
				// Start height is the current height, 0 in this branch, and the target is the
				// recorded full height of the time area.
				if(TimeArea.getHeight() == 0){

					TimeArea.clearAnimation();
					TimeArea.requestLayout();
					
					
					ResizeAnimation resizeTimeAreaAnim = new ResizeAnimation(
							TimeArea,
							initialTimeAreaHeight,
							TimeArea.getHeight());
					
					resizeTimeAreaAnim.setDuration(300);
					
					resizeTimeAreaAnim.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							DateArea.clearAnimation();
							peopleNbArea.clearAnimation();
							DateArea.getLayoutParams().height = 0;
							peopleNbArea.getLayoutParams().height = 0;
							DateArea.requestLayout();
							peopleNbArea.requestLayout();
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationStart(Animation animation) {}
					});

					TimeArea.startAnimation(resizeTimeAreaAnim);
					TimeArea.setVisibility(View.VISIBLE);
				}
				else{// TimeArea visible
					// With no start time chosen, tapping an open time header does nothing, which
					// keeps the slot list visible.
					if (selectedStartTime != null) {							

						TimeArea.clearAnimation();
						TimeArea.requestLayout();
						
						
						ResizeAnimation resizeTimeAreaAnim = new ResizeAnimation(
								TimeArea,
								0,
								TimeArea.getHeight());
						
						resizeTimeAreaAnim.setDuration(300);
						
						resizeTimeAreaAnim.setAnimationListener(new AnimationListener(){
							@Override
							public void onAnimationEnd(Animation animation) {
								TimeArea.clearAnimation();
								DateArea.clearAnimation();
								peopleNbArea.clearAnimation();
								DateArea.getLayoutParams().height = 0;
								peopleNbArea.getLayoutParams().height = 0;
								DateArea.requestLayout();
								peopleNbArea.requestLayout();
							}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationStart(Animation animation) {}
						});
						
						TimeArea.startAnimation(resizeTimeAreaAnim);
					}
				}
			}
		});
		
		me = this;
		// Prepares newReservationReqHandler early, or shows the same auth error as the reserve
		// button when credentials are missing or fail to load.
		try {
			userId = Setting.loadUserId(me);
			password = Setting.loadPassword(me);
			
			if (password == null || userId == null) {
				String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
				ErrorUtils.showErrorAlert(me, error);
			}
			else {
				newReservationReqHandler = new CreateReservationRequestHandler(me, userId, password);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
			ErrorUtils.showErrorAlert(me, error);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
			ErrorUtils.showErrorAlert(me, error);
		}
	}
	
	/**
	 * Stores the confirmed party and seat type, then writes them into the people header and marks
	 * it done in light yellow. It collapses the people area, and the slot request starts only when
	 * that animation ends. The spinner shown here is cleared on the error paths of
	 * requestReservationTimeslots and in processFinish.
	 */
	private void setTicketDetails(final int adultNumber, final int childNumber, final int seat) {
		this.adultNumber = adultNumber;
		this.childNumber = childNumber;
		this.seat = seat;
		
		ProgressSpinner.showIndicator(this);
		((TextView)findViewById(R.id.section_header_people_nb_text)).setText(getString(R.string.input_adult_children_label, adultNumber, childNumber));
		
		// Seat 0 is labelled as a table seat, and any other value as a counter seat. The label is
		// hidden for stores without table seating.
		String labelSeat = seat == 0 ? getString(R.string.input_table_seat) : getString(R.string.input_counter_seat);
		TextView tvSeat = (TextView) findViewById(R.id.section_header_seat_type_text); 
				tvSeat.setText(labelSeat);
		
		if (!storeInfoData.isAllowTableType()) {
			tvSeat.setVisibility(View.GONE);
		}
		else {
			tvSeat.setVisibility(View.VISIBLE);
		}

		
		findViewById(R.id.section_header_people_nb).setBackgroundColor(getResources().getColor(R.color.light_yellow));

		// Collapses from the current height to 0.
		ResizeAnimation resizeHearderAnim = new ResizeAnimation(
				peopleNbArea,
				0,
				peopleNbArea.getHeight());
		
		resizeHearderAnim.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				peopleNbArea.clearAnimation();
				// Starting the request here means that processFinish, which may animate the date
				// area, runs after this collapse has finished.
				requestReservationTimeslots();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		resizeHearderAnim.setDuration(300);
		peopleNbArea.startAnimation(resizeHearderAnim);
	}
	
	/**
	 * Issues a GET for time slots with this activity as delegate, so the reply arrives in
	 * processFinish. Missing credentials, or either credential exception, show the auth error and
	 * clear the spinner, because no reply will come.
	 */
	private void requestReservationTimeslots() {
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("guid", Setting.loadGuid(this)));
        
		AsyncHttpRequest request = new AsyncHttpRequest(this, nameValuePairs);
		request.delegate = this;// Réponse de la requête
		// Party size is the total headcount; for example, 2 adults and 1 child send numpersons=3.
		int number = adultNumber + childNumber;
		
		// The seat field indexes SEAT_TYPE_CODE, so it must stay within that array's bounds. The
		// guid is sent both in this query string and in the name-value pairs.
		String urlParams = QuarotiaUtil.getBaseUrl() + "/info/reservationtimeslots?storeid=" + storeInfoData.getId() + "&numpersons=" + String.valueOf(number) + "&guid=" + Setting.loadGuid(this) + "&tabletype=" + QuarotiaUtil.SEAT_TYPE_CODE[seat];
		request.owner = this;
		try {
			userId = Setting.loadUserId(me);
			password = Setting.loadPassword(me);
			
			if (password != null && userId != null) {
				request.execute(urlParams, "get", userId, password);// Lancement requête
			}
			else {
				String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
				ErrorUtils.showErrorAlert(me, error);
				ProgressSpinner.doneIndicator();
			}
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
			ErrorUtils.showErrorAlert(me, error);
			ProgressSpinner.doneIndicator();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			String error = "{\"code\": \"" + getString(R.string.application_auth_error_message_code) + "\", \"message\": \"" + getString(R.string.application_auth_error_message) + "\"}";
			ErrorUtils.showErrorAlert(me, error);
			ProgressSpinner.doneIndicator();
		}
	}
	
	/**
	 * Rebuilds slot data from the reply and opens the date step. A reply that fails JSON
	 * validation is passed on as null, so the picker is still initialised with the new empty map.
	 */
	@Override// Classe requête implémente AsyncResponse, reçoit un processFinish lors de la réponse de la requête
	public void processFinish(String output) {
		// A new map on each reply drops the slots from any earlier party, whose counts or seat
		// type may differ.
		slotListHash = new HashMap<String, ArrayList<JSONObject>>();

		if (!JsonUtils.jsonValidationIsOk(output)) {
			// This activity is passed as the listener, so picker changes arrive in onDateChanged.
			datePicker.initDatePicker(null, slotListHash, this);
		}
		else {
			datePicker.initDatePicker(output, slotListHash, this);
		}
		
		displayDateInputArea();
		ReservationDatePickerWidgetUtil.setFont(this, datePicker.getDatePicker());
		
		setTracker("予約 日時");
		ProgressSpinner.doneIndicator();
	}
	
	/**
	 * The first call only swaps the disabled placeholder for the real date section. Later calls
	 * zero any open time or people area, set the date area to its recorded full height, and
	 * animate toward it.
	 */
	private void displayDateInputArea() {
		if (dateSectionDisabled) {
			findViewById(R.id.reservation_date_section_disabled).setVisibility(View.GONE);
			findViewById(R.id.reservation_date_section).setVisibility(View.VISIBLE);
			dateSectionDisabled = false;
			Log.e("dateSectiondisabled", "true");
		}
		else {
			if(TimeArea.getHeight() > 0){
				TimeArea.clearAnimation();
				TimeArea.getLayoutParams().height = 0;
				TimeArea.requestLayout();
			}
			if(peopleNbArea.getHeight() > 0){
				peopleNbArea.clearAnimation();
				peopleNbArea.getLayoutParams().height = 0;
				peopleNbArea.requestLayout();
			}
			
			DateArea.clearAnimation();
			DateArea.getLayoutParams().height = initialDateAreaHeight;
			DateArea.requestLayout();
			
			// Both the start and the target heights are read after the height was set to
			// initialDateAreaHeight. The onAnimationStart callback below brings back a picker that
			// date confirmation had hidden.
			ResizeAnimation resizeDateAreaAnim = new ResizeAnimation(
					DateArea,
					initialDateAreaHeight,
					DateArea.getHeight());
			
			resizeDateAreaAnim.setDuration(300);
			
			resizeDateAreaAnim.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					// Sets the same final layout again once the animation ends: time and people at
					// 0, date at full height.
					DateArea.clearAnimation();
					TimeArea.clearAnimation();
					peopleNbArea.clearAnimation();
					
					if(TimeArea.getHeight() > 0){
						TimeArea.clearAnimation();
						TimeArea.getLayoutParams().height = 0;
						TimeArea.requestLayout();
					}
					if(peopleNbArea.getHeight() > 0){
						peopleNbArea.clearAnimation();
						peopleNbArea.getLayoutParams().height = 0;
						peopleNbArea.requestLayout();
					}
					
					DateArea.clearAnimation();
					DateArea.getLayoutParams().height = initialDateAreaHeight;
					DateArea.requestLayout();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationStart(Animation animation) {
					if (datePicker.getDatePicker().getVisibility() == View.GONE) {
						datePicker.getDatePicker().setVisibility(View.VISIBLE);
					}
				}
			});
			DateArea.startAnimation(resizeDateAreaAnim);
		}
	}
	
	/**
	 * Stores the date key and shows it in the header in readable form, with the header marked
	 * done. refreshSubmitBtn runs here because a date is one of the three required inputs.
	 */
	private void setSelectedDate(String selectedDate) {
		this.selectedDate = selectedDate;
		((TextView)findViewById(R.id.section_header_date_text)).setText(formatDate(selectedDate));
		findViewById(R.id.section_header_date).setBackgroundColor(getResources().getColor(R.color.light_yellow));
		
		refreshSubmitBtn();
	}
	
	/**
	 * Records a chosen slot as start and end strings in the HHmm form that formatTimeSlot expects.
	 * It collapses the time area, and after the animation it zeroes the date area. It then writes
	 * the slot range into the time header and refreshes the reserve button.
	 */
	public void setSelectedTime(final String startTime, final String endTime) {
		selectedStartTime = startTime;
		TimeArea.clearAnimation();

		// Shrinks the time area from its current height to 0.
		ResizeAnimation resizeTimeAreaAnim = new ResizeAnimation(
				TimeArea,
				0,
				TimeArea.getHeight());
		
		resizeTimeAreaAnim.setDuration(300);
		
		resizeTimeAreaAnim.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				TimeArea.clearAnimation();

				// The picker is made visible while the date area height is 0, so reopening the
				// date step shows it without a separate visibility change.
				datePicker.getDatePicker().setVisibility(View.VISIBLE);
				datePicker.getDatePicker().requestLayout();
				DateArea.clearAnimation();
				DateArea.getLayoutParams().height = 0;
				DateArea.requestLayout();
				((TextView)findViewById(R.id.section_header_time_text)).setText(formatTimeSlot(startTime, endTime));
				findViewById(R.id.section_header_time).setBackgroundColor(getResources().getColor(R.color.light_yellow));
				refreshSubmitBtn();
			}


			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		TimeArea.startAnimation(resizeTimeAreaAnim);
	}

	/**
	 * Shows the slots for the given date and clears any chosen time. The first call swaps in the
	 * time section, and later calls animate the time area open to its recorded height.
	 */
	private void displayTimeSelection(String selectedDate) {
		if (timeSectionDisabled) {
			findViewById(R.id.reservation_time_section_disabled).setVisibility(View.GONE);
			findViewById(R.id.reservation_time_section).setVisibility(View.VISIBLE);
			timeSectionDisabled = false;			
		}
		else {
			TimeArea.clearAnimation();
			TimeArea.requestLayout();
			
			ResizeAnimation resizeTimeAreaAnim = new ResizeAnimation(
					TimeArea,
					initialTimeAreaHeight,
					TimeArea.getHeight());			
				
			resizeTimeAreaAnim.setDuration(300);
			TimeArea.startAnimation(resizeTimeAreaAnim);
		}
		
		// A date with no entry in the map passes null to displaySlots.
		timeSelector.displaySlots(slotListHash.get(selectedDate));
		selectedStartTime = null;
		((TextView)findViewById(R.id.section_header_time_text)).setText(R.string.reservation_select_time);
		findViewById(R.id.section_header_time).setBackgroundColor(getResources().getColor(R.color.yellow));
		TimeArea.setVisibility(View.VISIBLE);
		refreshSubmitBtn();
	}

	/**
	 * Enabled only when a party is confirmed (adultNumber not -1) and both a date and a start time
	 * are stored. Otherwise the button is disabled and shows the disabled image.
	 */
	private void refreshSubmitBtn() {
		ImageView submitBtn = (ImageView)findViewById(R.id.confirm_reservation_btn);
		if (adultNumber != -1 && selectedDate != null && selectedStartTime != null) {
			submitBtn.setEnabled(true);
			submitBtn.setImageResource(R.drawable.btn_reserve);
		}
		else {
			submitBtn.setEnabled(false);
			submitBtn.setImageResource(R.drawable.btn_reserve_disabled);
		}
	}

	/**
	 * Parses a yyyyMMdd key and formats year, month, day and weekday through a string resource. An
	 * unparseable key prints the stack trace and returns null, so the header text becomes null.
	 */
	private String formatDate(String isoString) {
		try {
			Date d = new SimpleDateFormat("yyyyMMdd").parse(isoString);
			
			// java.util.Date counts years from 1900 and months from 0, hence the offsets. For
			// example, getMonth() of 2 gives month 3. getDay() is 0 for Sunday and feeds
			// getWeekName.
			int year = 1900 + d.getYear();
			int month = 1 + d.getMonth();
			int day = d.getDate();
			int dayOfWeek = d.getDay();
			String weekName =  QuarotiaUtil.getWeekName(getApplicationContext(), dayOfWeek);
			return getString(R.string.yyyy_mm_dd_dayofweek, year, month, day, weekName);
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Splits each HHmm string into hours and minutes, so "1130" and "1230" become "11:30 - 12:30".
	 * Each string needs at least four characters, otherwise substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private String formatTimeSlot(String start, String end) {
		return String.format("%s:%s", start.substring(0, 2), start.substring(2, 4)) + " - " + String.format("%s:%s", end.substring(0, 2), end.substring(2, 4));
	}
	
	/**
	 * Called when the user moves the picker. The date is stored straight away, unlike
	 * confirm_date_btn, so the header and the reserve button follow the picker live.
	 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Log.d("selectedDateReservation", "year:"+year+"-"+"month:"+monthOfYear+"-"+"day:"+dayOfMonth);
		// a time chosen for the day before is dropped, and the new day's slots offered
		timeSelector.displaySlots(slotListHash.get(ReservationDatePicker.getSelectedDate(view)));
		selectedStartTime = null;
		((TextView) findViewById(R.id.section_header_time_text)).setText(R.string.reservation_select_time);
		findViewById(R.id.section_header_time).setBackgroundColor(getResources().getColor(R.color.yellow));
		setSelectedDate(ReservationDatePicker.getSelectedDate(view));
	}
	
	/**
	 * Animates a view's layout height linearly from startHeight to targetHeight by rewriting its
	 * LayoutParams on every frame. The last frame's height stays after the animation ends, which
	 * is why callers read getHeight() == 0 as collapsed.
	 */
	public class ResizeAnimation extends Animation {
	    final int targetHeight;
	    View view;
	    int startHeight;

	    /**
	     * The target comes before the start in the argument list. Any animation already running on
	     * the view is cleared here, before the new one is started.
	     */
	    public ResizeAnimation(View view, int targetHeight, int startHeight) {
	        this.view = view;
	        this.view.clearAnimation();
	        this.targetHeight = targetHeight;
	        this.startHeight = startHeight;
	    }

	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	        // For example, a start of 400 and a target of 0 give 400 + (0 - 400) * 0.25 = 300 at
	        // interpolatedTime 0.25. The cast truncates toward zero.
	        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
	    	view.getLayoutParams().height = newHeight;
	        view.requestLayout();
	    }

	    @Override
	    public void initialize(int width, int height, int parentWidth, int parentHeight) {
	        super.initialize(width, height, parentWidth, parentHeight);
	    }

	    @Override
	    public boolean willChangeBounds() {
	        return true;
	    }
	}
}
