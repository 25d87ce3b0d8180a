package com.talvitia.sushipass.util;

import android.util.Log;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reservation date picker: limited to the dates the server offers time slots on. Dates are
 * yyyyMMdd strings, the keys of the slot map.
 */
public class ReservationDatePicker {

    private final DatePicker datePicker;

    public ReservationDatePicker(DatePicker datePicker) {
        this.datePicker = datePicker;
    }

    public DatePicker getDatePicker() {
        return datePicker;
    }

    public String getSelectedDate() {
        return getSelectedDate(datePicker);
    }

    public static String getSelectedDate(DatePicker picker) {
        return String.format(Locale.US, "%04d%02d%02d", picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
    }

    /**
     * Groups the time slots of the server's answer (an array of {date, start, end, availability})
     * by date, each day's slots sorted by start, and opens the picker on the first date offered.
     * Anything but such an array (null, an error object) offers no date, and the picker shows today.
     */
    public void initDatePicker(String timeslots, HashMap<String, ArrayList<JSONObject>> slotsByDate,
            DatePicker.OnDateChangedListener listener) {
        try {
            JSONArray slots = new JSONArray(timeslots);
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                String date = slot.getString("date");
                if (!slotsByDate.containsKey(date)) {
                    slotsByDate.put(date, new ArrayList<JSONObject>());
                }
                slotsByDate.get(date).add(slot);
            }
        } catch (JSONException | NullPointerException e) {
            Log.e(getClass().getName(), "no time slots: " + e.getMessage());
        }
        for (ArrayList<JSONObject> day : slotsByDate.values()) {
            Collections.sort(day, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return a.optString("start").compareTo(b.optString("start"));
                }
            });
        }

        Calendar first = Calendar.getInstance();
        if (!slotsByDate.isEmpty()) {
            ArrayList<String> dates = new ArrayList<String>(slotsByDate.keySet());
            Collections.sort(dates);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            try {
                first.setTime(format.parse(dates.get(0)));
                Calendar last = Calendar.getInstance();
                last.setTime(format.parse(dates.get(dates.size() - 1)));
                datePicker.setMinDate(0);
                datePicker.setMaxDate(last.getTimeInMillis());
                datePicker.setMinDate(first.getTimeInMillis());
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error " + e.getMessage());
            }
        }
        datePicker.init(first.get(Calendar.YEAR), first.get(Calendar.MONTH), first.get(Calendar.DAY_OF_MONTH), listener);
    }
}
