/*
 * Activity opened by the notification's PendingIntent: it passes its launch extras to
 * GrowthPushActivityBuilder, starts the resulting screen, and closes itself in the same onCreate,
 * so it never shows a layout.
 */
package com.talvitia.sushipass.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CustomGrowthPushNotificationIntent extends Activity {


    private final GrowthPushActivityBuilder activityBuilder = new GrowthPushActivityBuilder();


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Context context = getBaseContext();

        Intent activityIntent = activityBuilder.buildActivity(context, getIntent().getExtras());

        if (activityIntent != null) {
            // setFlags overwrites the builder's flags with NEW_TASK alone.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activityIntent);
        }

        // Runs even when no target was built, so tapping a notification with an unmatched payload
        // just closes this activity.
        finish();
    }
}
