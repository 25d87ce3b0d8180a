/*
 * Supplies the periodic store-queue checker, always constructing StoreQueuePeriodicCheckerHongkong
 * with the given activity and timestamp.
 */
package com.talvitia.sushipass.httprequests;

import android.app.Activity;

public class HttpRequestFactory {
    public static StoreQueuePeriodicChecker CreateStoreQueuePeriodcChecker(Activity parent, String timeStamp){
        return new StoreQueuePeriodicCheckerHongkong(parent, timeStamp);
    }


}
