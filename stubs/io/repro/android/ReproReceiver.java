// Stand-in for the Repro SDK's push receiver (not served): it keeps each push it was handed, where
// the SDK would show it as its own notification.
package io.repro.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;

public class ReproReceiver extends BroadcastReceiver {
    public static final List<Intent> handled = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        handled.add(intent);
    }
}
