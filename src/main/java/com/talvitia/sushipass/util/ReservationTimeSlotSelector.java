package com.talvitia.sushipass.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.ReservationInputActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a grid of hour rows in slotLayout, each with an hour label and four quarter-hour buttons
 * (:00, :15, :30, :45), and keeps track of which button the user selected.
 */
public class ReservationTimeSlotSelector
{
	private final LinearLayout slotLayout;
	/**
	 * At most one button is highlighted at a time: a click restores the previous one before
	 * highlighting the new one.
	 */
	private Button selectedButton;
	private final ReservationInputActivity parent;
	/**
	 * True once any slot in the last list was "AVAILABLE"; it decides whether
	 * reservation_over_label is shown.
	 */
	private boolean hasReservationSlots;

	public ReservationTimeSlotSelector(ReservationInputActivity parent, LinearLayout slotLayout)
	{
		this.parent = parent;
		this.slotLayout = slotLayout;
	}

	/**
	 * Expects slots sorted by start time, with "start" and "end" in HHmmss form. Rows before the
	 * first slot's hour (from 10) and after the last slot's hour (to 23) are filled with disabled
	 * buttons.
	 */
	public void displaySlots(ArrayList<JSONObject> timeslots)
	{
		/*
		 * There are three groups of time slots:
		 *     from 10:00 until the hour of the first slot in the list
		 *     the slots of the list
		 *     from the hour after the last slot in the list until 23:45
		 */
		if(slotLayout != null)
			slotLayout.removeAllViews();

		// no data: show an empty grid
		 if(timeslots == null)
		 {
			 buildEmptyTimeslots(slotLayout);
			 return;
		 }

		// Reset before the scan so a result from an earlier call does not hide the label.
		hasReservationSlots = false;

		// time: 10 - ...:..
		String startTime = null;
		String endTime = null;
		String hour = null;
		String minute = null;
		// Starts empty so the first slot always opens a new row.
		String lastTimeGroup = "";
		LinearLayout container = new LinearLayout(parent);
		if(timeslots != null && timeslots.size() > 0)
		{
			// Falls back to 10 so a bad first start time adds no leading rows.
			int s = 10;
			try
			{
				// For example "131500" gives 13, so rows 10, 11 and 12 are filled with
				// placeholders.
				s = Integer.parseInt(timeslots.get(0).getString("start").substring(0, 2));
			}
			catch(Exception e)
			{
				Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
			}
			for(int i = 10; i < s; i++)
			{
				// Hours here are 10 to 23, so the string is always two digits and "10" + "0000"
				// gives a valid HHmmss value such as "100000".
				String rowHour = Integer.valueOf(i).toString();
				container = new LinearLayout(parent);
				container.setOrientation(LinearLayout.HORIZONTAL);
				container.setGravity(Gravity.CENTER);
				slotLayout.addView(container);
				// add label
				container.addView(hourRowLabel(rowHour));
				// add button left
				container.addView(slotButton(false, rowHour + "0000", ""));
				// add button middle left
				container.addView(slotButton(false, rowHour + "1500", ""));
				// add button middle right
				container.addView(slotButton(false, rowHour + "3000", ""));
				// add button right
				container.addView(slotButton(false, rowHour + "4500", ""));
			}
		}
		// A row is only opened when the hour changes, and placeholders are only added before an
		// hour's first slot and after the list's last slot. Each row has four buttons only if the
		// list holds every quarter between them.
		for(int i = 0; i < timeslots.size(); i++)
		{
			// split given time slots based on the starting time of the slot
			try
			{
				// the start time has the format HHmmss, ex. 101500 (10 = hour; 15 = minutes)
				startTime = timeslots.get(i).getString("start");
				hour = startTime.substring(0,2);
				minute = startTime.substring(2,4);
				endTime = timeslots.get(i).getString("end");
				// Any value other than exactly "AVAILABLE" produces a disabled "-" button.
				boolean isAvailable = timeslots.get(i).getString("availability").equals("AVAILABLE");
				if(isAvailable)
					hasReservationSlots = true;

				// start a new row when the hour changes
				if(!lastTimeGroup.equals(hour))
				{
					container = new LinearLayout(parent);
					container.setOrientation(LinearLayout.HORIZONTAL);
					container.setGravity(Gravity.CENTER);
					slotLayout.addView(container);
					// add label
					View label = hourRowLabel(hour);
					container.addView(label);
					// fill the row with placeholders before the first slot of this hour
					if(minute.equals("15"))
					{
						// add button left
						container.addView(slotButton(false, hour + "0000", ""));
					}
					if(minute.equals("30"))
					{
						// add button left
						container.addView(slotButton(false, hour + "0000", ""));
						// add button middle left
						container.addView(slotButton(false, hour + "1500", ""));
					}
					if(minute.equals("45"))
					{
						// add button left
						container.addView(slotButton(false, hour + "0000", ""));
						// add button middle left
						container.addView(slotButton(false, hour + "1500", ""));
						// add button middle right
						container.addView(slotButton(false, hour + "3000", ""));
					}
					// Later slots with the same hour go into this row.
					lastTimeGroup = hour;
				}

				// add the timeslot to the current container
				Button b = slotButton(isAvailable, startTime, endTime);
				// Unavailable slots still take a position so the later buttons keep their columns.
				container.addView(b);

				// fill the rest of the last row with placeholders
				if(i == (timeslots.size() - 1))
				{
					if(minute.equals("00"))
					{
						// add button middle left
						container.addView(slotButton(false, hour + "1500", ""));
						// add button middle right
						container.addView(slotButton(false, hour + "3000", ""));
						// add button right
						container.addView(slotButton(false, hour + "4500", ""));
					}
					if(minute.equals("15"))
					{
						// add button middle right
						container.addView(slotButton(false, hour + "3000", ""));
						// add button right
						container.addView(slotButton(false, hour + "4500", ""));
					}
					if(minute.equals("30"))
					{
						// add button right
						container.addView(slotButton(false, hour + "4500", ""));
					}
				}
			}
			catch(JSONException e)
			{
				// A slot with a missing field is skipped without adding a button to its row.
				Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
			}
		}

		// time: ...:.. - 23
		int s = 10;
		if(timeslots != null && timeslots.size() > 0)
		{
			try
			{
				s = Integer.parseInt(timeslots.get(timeslots.size()-1).getString("start").substring(0, 2));
			}
			catch(Exception e)
			{
				Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
			}
			// Starts one hour after the last slot's hour and includes 23. For example, a last
			// start of "201500" adds rows 21, 22 and 23.
			for(int i = ++s; i <= 23; i++)
			{
				String rowHour = Integer.valueOf(i).toString();
				container = new LinearLayout(parent);
				container.setOrientation(LinearLayout.HORIZONTAL);
				container.setGravity(Gravity.CENTER);
				slotLayout.addView(container);
				// add label
				container.addView(hourRowLabel(rowHour));
				// add button left
				container.addView(slotButton(false, rowHour + "0000", ""));
				// add button middle left
				container.addView(slotButton(false, rowHour + "1500", ""));
				// add button middle right
				container.addView(slotButton(false, rowHour + "3000", ""));
				// add button right
				container.addView(slotButton(false, rowHour + "4500", ""));
			}
		}

		// The label is shown when no slot is bookable.
		if(hasReservationSlots)
			parent.findViewById(R.id.reservation_over_label).setVisibility(View.GONE);
		else
			parent.findViewById(R.id.reservation_over_label).setVisibility(View.VISIBLE);

		// Asks for a new measure pass after many views were added or removed.
		parent.mainView.requestLayout();
	}

	private View hourRowLabel(String hour)
	{
		TextView label = new TextView(parent);
		label.setText(hour + parent.getString(R.string.time_slot_selector_hour));
		label.setTextColor(parent.getResources().getColor(R.color.black));
		label.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The 30 px right margin separates the hour label from the first button.
		lp.setMargins(0, 0, 30, 0);
		label.setLayoutParams(lp);
		return label;
	}

	/**
	 * Only active buttons show the minute and carry start and end time tags. Inactive ones show
	 * "-", are disabled and ignore both time arguments.
	 */
	private Button slotButton(boolean active, String startTime, String endTime)
	{
		Button b = new Button(parent);
		if(active)
		{
			b.setText(formatMinuteSlot(startTime));
			b.setTag(R.string.reservation_start_time_tag, startTime);
			b.setTag(R.string.reservation_end_time_tag, endTime);
		}
		else
		{
			b.setText("-");
		}
		b.setTextColor(parent.getResources().getColor(R.color.black));
		b.setTypeface(null, Typeface.BOLD);
		b.setEnabled(active);
		b.setBackgroundResource(R.drawable.button_white_rounded_rect_border);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(4, 4, 4, 4);
		b.setLayoutParams(lp);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Restores the previous selection's colours first so only one button looks
				// selected.
				if(selectedButton != null)
				{
					selectedButton.setTextColor(parent.getResources().getColor(R.color.black));
					selectedButton.setBackgroundResource(R.drawable.button_white_rounded_rect_border);
					selectedButton.setSelected(false);
				}
				selectedButton = (Button) v;
				selectedButton.setTextColor(parent.getResources().getColor(R.color.white));
				selectedButton.setBackgroundResource(R.drawable.button_red_rounded_rect);
				selectedButton.setSelected(true);
				// The tags were set only on active buttons, and only enabled buttons are clickable
				// here, so these are the HHmmss strings of a real slot.
				String time = (String) selectedButton.getTag(R.string.reservation_start_time_tag);
				String endTime = (String) selectedButton.getTag(R.string.reservation_end_time_tag);
				parent.setSelectedTime(time, endTime);
			}
		});
		return b;
	}

	/**
	 * Adds 14 disabled rows (hours 10 to 23) to the given container and shows
	 * reservation_over_label, since nothing can be booked.
	 */
	private void buildEmptyTimeslots(LinearLayout container)
	{
		// add all hour rows
		for(int i = 10; i <= 23; i++)
		{
			String hour = Integer.valueOf(i).toString();
			LinearLayout ll = new LinearLayout(parent);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setGravity(Gravity.CENTER);
			container.addView(ll);
			// add label
			TextView label = new TextView(parent);
			label.setText(hour + parent.getString(R.string.time_slot_selector_hour));
			// The label colour comes from QuarotiaUtil here, while hourRowLabel uses R.color.black.
			label.setTextColor(QuarotiaUtil.generalTextColor());
			label.setGravity(Gravity.LEFT);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 30, 0);
			label.setLayoutParams(lp);
			ll.addView(label);
			// add button left
			ll.addView(slotButton(false, hour + "0000", ""));
			// add button middle left
			ll.addView(slotButton(false, hour + "1500", ""));
			// add button middle right
			ll.addView(slotButton(false, hour + "3000", ""));
			// add button right
			ll.addView(slotButton(false, hour + "4500", ""));

			parent.findViewById(R.id.reservation_over_label).setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Formats the given time slot by adding the minute text after the minute and shrinking that text accordingly.
	 * @param time A time slot.
	 * @return The modified time slot.
	 */
	private Spannable formatMinuteSlot(String time)
	{
		// Takes characters 2 and 3 of HHmmss. For example "101500" gives "15", followed by the
		// minute text.
		String minute = time.substring(2,4);
		Spannable formatString = new SpannableString(String.format("%s" + parent.getString(R.string.time_slot_selector_minute), minute));
		RelativeSizeSpan ss = new RelativeSizeSpan(0.65f);
		// Index 2 is just past the two minute digits, so only the appended minute text is shrunk
		// to 65%.
		formatString.setSpan(ss, 2, formatString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return formatString;
	}
}
