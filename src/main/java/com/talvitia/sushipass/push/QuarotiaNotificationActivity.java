/*
 * Shows a pushed message as centred text in a layout built in code, then acts on the first
 * touch-down: when a "ticketType" extra was given it starts an OpenTicketActivity request with
 * that type and the "parent" class name, and in every case it closes. onRestart and onResume
 * re-read "message" from getIntent(), which keeps the launching intent unless setIntent is called.
 */
package com.talvitia.sushipass.push;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.activity.OpenTicketActivity;
import com.talvitia.sushipass.util.QuarotiaUtil;

public class QuarotiaNotificationActivity extends Activity {

    /**
     * Created in onCreate; onRestart and onResume run only after onCreate, so they find it set.
     */
    private TextView messageView = null;
    /**
     * Null when the launch intent has no "ticketType", which turns a touch into a plain close.
     */
    private String ticketType = null;
    /**
     * Kept non-null so OpenTicketActivity always gets a string, empty when no "parent" extra was
     * passed.
     */
    private String nameTopActivityClass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getString(R.string.application_general_notification_title));
        ticketType = getIntent().getStringExtra("ticketType");
        nameTopActivityClass = getIntent().getStringExtra("parent");
        if(nameTopActivityClass == null){
            nameTopActivityClass = "";
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        messageView = new TextView(this);
        messageView.setText(getIntent().getStringExtra("message"));
        messageView.setTextColor(QuarotiaUtil.generalTextColor());
        messageView.setTextSize(QuarotiaUtil.smallSize12Font().floatValue());
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(messageView);

        this.setContentView(layout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (getIntent() != null && getIntent().hasExtra("message")) {
            messageView.setText(getIntent().getStringExtra("message"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only overwrites the text when a "message" extra exists, so the text set in onCreate
        // stays otherwise.
        if (getIntent() != null && getIntent().hasExtra("message")) {
            messageView.setText(getIntent().getStringExtra("message"));
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch-down acts; returning true consumes every event, so move and up events do
        // nothing further.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            if(ticketType != null) {
                if(nameTopActivityClass == null){
                    nameTopActivityClass = "";
                }
                // This activity is passed as the context for the ticket request just before it
                // finishes.
                OpenTicketActivity openTicketActivity = new OpenTicketActivity(ticketType, QuarotiaNotificationActivity.this, nameTopActivityClass);
                openTicketActivity.httpsConnection();
            }
            // Runs on each touch-down, whether or not a ticket request was started.
            this.finish();
        }
        return true;
    }

}
