/*
 * Shows an incoming push message as a dialog that only a button can close, and finishes after
 * either button. The text comes from the message extra. On OK, the whole extras bundle goes to
 * GrowthPushActivityBuilder to choose the next screen.
 */
package com.talvitia.sushipass.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.talvitia.sushipass.R;

/**
 * A GrowthPush message received while the app is in front: shown as a dialog; OK follows the
 * push's link (GrowthPushActivityBuilder), cancel just closes it.
 */
public class AlertCustomActivityQuarotia extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so Back and outside taps cannot dismiss the dialog; each button path
        // ends in finish.
        new AlertDialog.Builder(this)
                .setTitle(R.string.application_general_notification_title)
                .setMessage(getIntent().getStringExtra("message"))
                .setCancelable(false)
                .setPositiveButton(R.string.application_message_popup_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent next = new GrowthPushActivityBuilder().buildActivity(AlertCustomActivityQuarotia.this, getIntent().getExtras());
                        // A null intent means there is no screen to open, and the dialog still
                        // closes.
                        if (next != null) {
                            // The target is started with NEW_TASK, so it can open in a new task.
                            next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(next);
                        }
                        finish();
                    }
                })
                .setNegativeButton(R.string.application_message_popup_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
