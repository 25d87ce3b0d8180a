/*
 * Receives broadcasts and service peeks, and sends only those whose action is the C2DM receive
 * action to onMessageReceive; onReceive drops any other action, while peekService hands it to
 * BroadcastReceiver's own lookup.
 */
package com.talvitia.sushipass.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class CustomGrowthPushBroadcastReceiver extends BroadcastReceiver {

    public CustomGrowthPushBroadcastReceiver() {
        Log.d("debugReceiver", "fromParent");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("debugReceiver", "onReceive");
        String action = intent.getAction();

        // Other actions are ignored
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            onMessageReceive(context, intent);
        }
    }

    @Override
    public IBinder peekService(Context context, Intent service) {
        Log.d("debugReceiver", "peekServices");
        String action = service.getAction();

        // For the receive action, no bound service is looked up; null is returned after
        // onMessageReceive runs.
        if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
            onMessageReceive(context, service);
            return null;
        } else {
            return super.peekService(context, service);
        }
    }

    private void onMessageReceive(Context context, Intent intent) {
    }
}
