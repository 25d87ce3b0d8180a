/*
 * setFont loads the typeface from assets on each call, and applyFont walks the picker's view tree
 * depth-first, setting it on every TextView it finds.
 */
package com.talvitia.sushipass.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

/**
 * Gives the date picker's texts the app's font.
 */
public class ReservationDatePickerWidgetUtil {

    public static void setFont(Context context, DatePicker datePicker) {
        applyFont(datePicker, Typeface.createFromAsset(context.getAssets(), "fonts/hiragino_w3.ttf"));
    }

    private static void applyFont(View view, Typeface typeface) {
        // TextView subclasses such as buttons and edit fields match too; views that are neither a
        // TextView nor a ViewGroup are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), typeface);
            }
        }
    }
}
