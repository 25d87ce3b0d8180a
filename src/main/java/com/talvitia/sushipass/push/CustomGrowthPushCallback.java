/*
 * Turns an opened push into a running screen: onOpen hands the push intent's extras to
 * GrowthPushActivityBuilder and starts the intent it builds, if any.
 */
package com.talvitia.sushipass.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CustomGrowthPushCallback {

    private final GrowthPushActivityBuilder activityBuilder = new GrowthPushActivityBuilder();


    public void onOpen(Context context, Intent intent) {

        Log.d("debugReceiver", "calllback");

        final Intent activityIntent = activityBuilder.buildActivity(context, intent.getExtras());


        // The builder returns null when no known payload key matches; in that case nothing is
        // started.
        if (activityIntent != null) {
           // setFlags replaces every flag the builder set, such as CLEAR_TOP, SINGLE_TOP or
           // NO_ANIMATION, leaving only NEW_TASK, which is needed to start from a context that may
           // not be an activity.
           activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           context.startActivity(activityIntent);
        }


    }
}
