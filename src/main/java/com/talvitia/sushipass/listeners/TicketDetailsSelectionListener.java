/*
 * Holds the adult and child counts and the seat type (table or counter) picked on a ticket screen,
 * bounded by per-seat minimum and maximum totals given to the constructor. registerListeners must
 * run first: it loads the saved counts, finds the labels and seat buttons, and attaches this
 * listener to six buttons. onClick then changes a count or the seat and updates the labels and
 * button styles. validMinMaxTicket checks the total against the current seat's limits and shows an
 * alert when it falls outside them.
 */
package com.talvitia.sushipass.listeners;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.Setting;

/**
 * Ticket number ctrl listener
 */
public class TicketDetailsSelectionListener implements View.OnClickListener {

	private TextView adultNumberLabel;

	private TextView childNumberLabel;

	private TextView tableSeatSelector;

	private TextView counterSeatSelector;

	/**
	 * Both counts are loaded from saved settings in registerListeners, not set by the constructor.
	 */
	private int adultNumber;

	private int childNumber;

	/**
	 * Starts as TABLE, so the table limits apply until the counter button is pressed.
	 */
	private SeatType seat = SeatType.TABLE;

	private int maxCounter;

	private int minCounter;

	private int maxTable;

	private int minTable;

	/**
	 * Activity used for alerts in onClick; it stays null until registerListeners runs.
	 */
	private Activity me;

	private enum SeatType {
		TABLE, COUNTER;
	}

	public TicketDetailsSelectionListener(int maxCounterParam, int minCounterParam, int maxTableParam, int minTableParam) {
		maxCounter = maxCounterParam;
		minCounter = minCounterParam;
		maxTable = maxTableParam;
		minTable = minTableParam;
	}

	/**
	 * @return Return the number of adultNumber
	 */
	public int getAdultsNumber() {
		return adultNumber;
	}

	/**
	 * @return Return the number of childNumber
	 */
	public int getChildrenNumber() {
		return childNumber;
	}

	/**
	 * @return Return the seat type
	 */
	public int getSeatType() {
		// Returns the enum position, so TABLE gives 0 and COUNTER gives 1; reordering the enum
		// changes these values.
		return seat.ordinal();
	}


	/**
	 * The parameter shadows the field of the same name. Example with table max 4 and min 2: 3
	 * adults and 2 children make 5, which is over 4, so the max alert shows and false is returned;
	 * 1 adult alone makes 1, which is under 2, so the min alert shows.
	 */
	public boolean validMinMaxTicket(Activity me){
		int max = getMaxNumberOfPeople();
		int min = getMinNumberOfPeople();

		Log.d("outside-typeMAXseat-outside", ""+max);
		Log.d("outside-typeMINseat-outside", ""+min);

		// Maximum / Minimum ticket validation...
		if ((this.adultNumber + this.childNumber) > max) {
			String msgWarning = buildMaxValidationMessage(me, this.seat);
	    	ErrorUtils.showAlert(me, me.getString(R.string.warning_title), msgWarning);
			return false;
		}
		else if ((this.adultNumber + this.childNumber) < min) {
			String msgWarning = buildMinValidationMessage(me, this.seat);
			ErrorUtils.showAlert(me, me.getString(R.string.warning_title), msgWarning);
			return false;
		}

		return true;
	}

	/**
	 * Must be called before any click, since onClick uses the labels, the seat buttons and the
	 * stored activity.
	 */
	public void registerListeners(View view, Activity activity) {
		// Get adultNumber/childNumber values.
		this.adultNumber = Setting.loadNumberAdultsSaved(view.getContext());
		this.childNumber = Setting.loadNumberChildrenSaved(view.getContext());

		// Get value labels.
		this.adultNumberLabel = (TextView) view.findViewById(R.id.nb_of_adults_text);
		this.childNumberLabel = (TextView) view.findViewById(R.id.nb_of_children_text);
		// Display default values.
		adultNumberLabel.setText(String.valueOf(this.adultNumber));
		childNumberLabel.setText(String.valueOf(this.childNumber));

		// Get seat button to set specific style.
		this.tableSeatSelector = (TextView) view.findViewById(R.id.table_seat_type_btn);
		this.counterSeatSelector = (TextView) view.findViewById(R.id.counter_seat_type_btn);

		// Register listener for all button of active screen.
		view.findViewById(R.id.adults_minus_btn).setOnClickListener(this);
		view.findViewById(R.id.adults_plus_btn).setOnClickListener(this);
		view.findViewById(R.id.children_minus_btn).setOnClickListener(this);
		view.findViewById(R.id.children_plus_btn).setOnClickListener(this);
		view.findViewById(R.id.table_seat_type_btn).setOnClickListener(this);
		view.findViewById(R.id.counter_seat_type_btn).setOnClickListener(this);

		this.me = activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adults_minus_btn:
			// At least one adult and a total of at least one always remain.
			if ((adultNumber > 1) && ((adultNumber + childNumber) > 1)) {
				adultNumber--;
				adultNumberLabel.setText(String.format("%d", adultNumber));
			}
			break;
		case R.id.adults_plus_btn:
			// Example with counter max 2: 1 adult and 1 child make 2, which is not below 2, so the
			// count stays and the limit alert shows.
			if ((adultNumber + childNumber) < getMaxNumberOfPeople()) {
				adultNumber++;
				adultNumberLabel.setText(String.format("%d", adultNumber));
			}
			else {
				String msgAlertLimit = buildMaxValidationMessage(v.getContext(), this.seat);
		    	ErrorUtils.showAlert(me, me.getString(R.string.warning_title), msgAlertLimit);
			}
			break;
		case R.id.children_minus_btn:
			// Children may drop to zero, but only while the total stays above one.
			if ((childNumber > 0) && ((adultNumber + childNumber) > 1)) {
				childNumber--;
				childNumberLabel.setText(String.format("%d", childNumber));
			}
			break;
		case R.id.children_plus_btn:
			if ((childNumber < getMaxNumberOfPeople()) && ((adultNumber + childNumber) < getMaxNumberOfPeople())) {
				childNumber++;
				childNumberLabel.setText(String.format("%d", childNumber));
			}
			else {
				String msgAlertLimit = buildMaxValidationMessage(v.getContext(), this.seat);
		    	ErrorUtils.showAlert(me, me.getString(R.string.warning_title), msgAlertLimit);
			}
			break;
		// Switching seats does not recheck the counts; a total above the new seat's maximum stays
		// until validMinMaxTicket runs.
		case R.id.counter_seat_type_btn:
			this.seat = SeatType.COUNTER;

			// Apply styles for button.
			counterSeatSelector.setBackgroundResource(R.drawable.rounded_half_rectangle_red_filled_right);
			counterSeatSelector.setTextColor(v.getResources().getColor(R.color.white));

			tableSeatSelector.setBackgroundResource(R.drawable.rounded_half_rectangle_red_border_left);
			tableSeatSelector.setTextColor(v.getResources().getColor(R.color.dark_red));
			break;
		case R.id.table_seat_type_btn:
			this.seat = SeatType.TABLE;

			// Apply styles for button.
			tableSeatSelector.setBackgroundResource(R.drawable.rounded_half_rectangle_red_filled_left);
			tableSeatSelector.setTextColor(v.getResources().getColor(R.color.white));

			counterSeatSelector.setBackgroundResource(R.drawable.rounded_half_rectangle_red_border_right);
			counterSeatSelector.setTextColor(v.getResources().getColor(R.color.dark_red));
			break;
		}
	};

	private int getMaxNumberOfPeople() {
		return this.seat == SeatType.COUNTER ? maxCounter : maxTable;
	}

	private int getMinNumberOfPeople() {
		return this.seat == SeatType.COUNTER ? minCounter : minTable;
	}

	/**
	 * The message quotes the limit of the seat type passed in, not necessarily the one currently
	 * selected.
	 */
	private String buildMaxValidationMessage(Context context, SeatType seatType) {
		return seatType == SeatType.COUNTER
				? context.getString(R.string.popup_error_maximum_counter, maxCounter)
				: context.getString(R.string.popup_error_maximum_table, maxTable);
	}

	private String buildMinValidationMessage(Context context, SeatType seatType) {
		return seatType == SeatType.COUNTER
				? context.getString(R.string.popup_error_minimum_counter, minCounter)
				: context.getString(R.string.popup_error_minimum_table, minTable);
	}

}
