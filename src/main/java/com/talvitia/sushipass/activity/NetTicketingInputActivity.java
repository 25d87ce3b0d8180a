/*
 * Builds the form for requesting a net ticket at one store, driven by the STORE_INFO extra.
 * onCreate fills the store name, address, party limits and remarks from that data and draws the
 * store status. It then wires the map button and the party selection through
 * TicketDetailsSelectionListener. On confirm, the selection is checked and, after an optional
 * table-split warning, sent through CreateNetTicketRequestHandler. When the store has check-in on
 * and no user is stored, a check-in popup opens at the end of onCreate.
 */
package com.talvitia.sushipass.activity;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.CreateNetTicketRequestHandler;
import com.talvitia.sushipass.listeners.TicketDetailsSelectionListener;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.StoreInfoJsonData;
import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.view.ViewFactory;

import org.json.JSONException;

/**
 * Sets the initial texts for the UI.
 * 
 */
public class NetTicketingInputActivity extends GeneralActivity {
	private StoreInfoJsonData storeInfoData;
	private GeneralActivity me;
	private View netTicketInputView;
	/**
	 * Starts at 30 but is overwritten in onCreate with the store's value before it is shown.
	 */
	private int cancellationMobileMinutes = 30;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ProgressSpinner.showIndicator(this);
		me = this;
		// This store JSON drives every label, remark and selection bound set up below.
		storeInfoData = new StoreInfoJsonData(getIntent().getStringExtra("STORE_INFO"));

		setMainView(getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null));
		ImageView imgTitle = (ImageView) findViewById(R.id.header_title_image);
		setupImageTitleView(imgTitle, 45, true, R.drawable.header_net_title);

		LinearLayout ll = (LinearLayout) findViewById(R.id.scrollable_layout);
		netTicketInputView = getLayoutInflater().inflate(R.layout.net_ticket_input_view, null);
		ll.addView(netTicketInputView);

		TextView storeName = (TextView) findViewById(R.id.store_name_text);
		TextView storeAddress = (TextView) findViewById(R.id.store_address_text);
		// getDimension returns pixels, so COMPLEX_UNIT_PX keeps setTextSize from scaling the
		// values again.
		storeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textNetSizeStoreName));
		storeAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textNetSizeAddressName));

		
		
		
		storeName.setText(storeInfoData.getName());
		storeAddress.setText(storeInfoData.getAddress());
		
		
		cancellationMobileMinutes = storeInfoData.getCancellationMobileMinutes();		
		
		
			
		// Text 1 shows the table minimum and text 2 the counter maximum; both are hidden below
		// when the store disallows table seating.
		String text_1 = getString(R.string.message_custom_minimum_single, storeInfoData.getTableMinNumberMobile());
			
		String text_2 = getString(R.string.message_custom_maximum_single, storeInfoData.getCounterMaxNumberMobile());
			
				
		
		
		TextView text_tv_1 = (TextView) findViewById(R.id.net_ticket_info_text_1);
		TextView text_tv_2 = (TextView) findViewById(R.id.net_ticket_info_text_2);
		
		TextView text_tv_3 = (TextView) findViewById(R.id.net_ticket_info_text_3);
		TextView text_tv_4 = (TextView) findViewById(R.id.net_ticket_info_text_4);
		TextView text_tv_5 = (TextView) findViewById(R.id.net_ticket_info_text_5);
		TextView text_tv_6 = (TextView) findViewById(R.id.net_ticket_info_text_6);
		
	
		text_tv_1.setText(text_1);
		text_tv_2.setText(text_2);
		text_tv_3.setText(getResources().getString(R.string.APPLICATION_REMARKS_DISPLAY_SEATTYPE));
		text_tv_4.setText(getResources().getString(R.string.remarks_car_travel));
		text_tv_4.setVisibility(View.GONE);
		text_tv_5.setText(getResources().getString(R.string.remarks_notification_timing) + "\n" + getResources().getString(R.string.remarks_notification_early_arrival));
		// The store's cancellation minutes fill the warning template, for example 30 when the
		// store sends 30.
		text_tv_6.setText(String.format(getString(R.string.warning_cancel_timeout_input), cancellationMobileMinutes));

		// if table type is not allowed, hide the min/max texts.
		if (!storeInfoData.isAllowTableType()) {
			text_tv_1.setVisibility(View.GONE);
			text_tv_2.setVisibility(View.GONE);
		}

		try {
			// A JSON error while drawing the store status is only logged, and the form stays
			// usable.
			ViewFactory.GetStoreViewHelper().displayStoreStatus(netTicketInputView, storeInfoData.getStoreInfo());
		} catch (JSONException e) {
			Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
		}

		registerListeners();

		ProgressSpinner.doneIndicator();

		// If check-in is ON and user is not stored on the device, load up the info modal.
		if (storeInfoData.isCheckinStatusOn()) {
			if (QuarotiaUtil.hasStoredUser(this.getBaseContext()) == false) {
				QuarotiaUtil.showMyPageCheckInPopup(me);
			}
		}

	}

	private void registerListeners() {
		findViewById(R.id.store_map_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StoreMap.showMap(NetTicketingInputActivity.this, storeInfoData.getStoreInfo().toString());
			}
		});
		// Receives counter max and min, then table max and min, in that order. It holds the
		// selected seat type and counts that are read on confirm.
		final TicketDetailsSelectionListener inputListener = new TicketDetailsSelectionListener(storeInfoData.getCounterMaxNumberMobile(), storeInfoData.getCounterMinNumberMobile(), storeInfoData.getTableMaxNumberMobile(), storeInfoData.getTableMinNumberMobile());

		inputListener.registerListeners(netTicketInputView, me);

		findViewById(R.id.confirm_net_ticket_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When validMinMaxTicket rejects the selection, this handler creates nothing.
				if (inputListener.validMinMaxTicket(me)) {
					final int seat = inputListener.getSeatType();
					final int adultNumber = inputListener.getAdultsNumber();
					final int childNumber = inputListener.getChildrenNumber();
					// table seat with more people than one table holds
					if (seat == 0 && adultNumber + childNumber > storeInfoData.getTablesCapacity()) {
						final String ok = getString(R.string.application_general_yes);
						final String cancel = getString(R.string.application_general_no);

						View.OnClickListener listener = new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								createNewTicket(adultNumber, childNumber, seat);

							}
						};

						QuarotiaUtil.builderCenteredDialog(me, getString(R.string.warning_split_table), "", listener, null, ok, cancel);
					} else {
						createNewTicket(adultNumber, childNumber, seat);
					}
				}
			}
		});

	}

	/**
	 * A new handler per request sends the store data, both counts and the seat type.
	 */
	private void createNewTicket(int numbAdults, int numbChildren, int tableType) {
		CreateNetTicketRequestHandler handler = new CreateNetTicketRequestHandler(this);
		handler.createNetTicket(storeInfoData, numbAdults, numbChildren, tableType);
	}
}
