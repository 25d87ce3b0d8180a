/*
 * Maps a push payload to the intent to start, checking the keys "native", "web", "url" and "maido"
 * in that order; the first key present decides, and null is returned when none applies.
 * CustomGrowthPushCallback and CustomGrowthPushNotificationIntent both rely on this null to start
 * nothing.
 */
package com.talvitia.sushipass.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.talvitia.sushipass.activity.ActivityFactory;
import com.talvitia.sushipass.activity.TopPageActivity;
import com.talvitia.sushipass.activity.WebViewActivity;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

public class GrowthPushActivityBuilder {

    /**
     * Base address that the "web" value is appended to.
     */
    private static final String AKINDO_QUAROTIA_WEB_URL = "http://www.restaurant-app.example/apps/zh_HK/";


    public Intent buildActivity(Context context, Bundle bundle) {
        Intent intent = null;

        // Order matters: a bundle holding both "web" and "url" opens the WebViewActivity and
        // ignores "url".
        if (bundle.containsKey("native")) {

            String nativeLink = bundle.getString("native");
            // "top" reuses an existing TopPageActivity, clearing activities above it; "booking"
            // goes through ActivityFactory.goToTopIntent marked with growthpush="true". Any other
            // "native" value yields null without trying later keys.
            if (nativeLink.equals("top")) {
                intent = new Intent(context, TopPageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            } else if (nativeLink.equals("booking")) {
                intent = ActivityFactory.goToTopIntent(context);
                intent.putExtra("growthpush", "true");
            }
        } else if (bundle.containsKey("web")) {
            String webLink = bundle.getString("web");
            intent = new Intent(context, WebViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Plain concatenation: a "web" value of "menu/list" gives the base address followed by
            // "menu/list".
            intent.putExtra("url", AKINDO_QUAROTIA_WEB_URL + webLink);
            intent.putExtra("carrousel", "true");
        } else if (bundle.containsKey("url")) {
            String url = bundle.getString("url");
            // Opens the address in whichever app handles ACTION_VIEW for it.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else if (bundle.containsKey("maido") && QuarotiaUtil.isEnableMaido()) {
            // A stored user goes to the my-page screen; if building that intent throws either
            // checked exception, the user is sent to the login-for-my-page screen, as when no user
            // is stored.
            if (QuarotiaUtil.hasStoredUser(context)) {
                try {
                    intent = ActivityFactory. goToMyPageIntent(context);
                } catch (GeneralSecurityException e) {
                    android.util.Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
                    intent = ActivityFactory.goToLoginForMyPageIntent(context);
                } catch (UnsupportedEncodingException e) {
                    android.util.Log.e(this.getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
                    intent = ActivityFactory.goToLoginForMyPageIntent(context);
                }
            } else {
                intent = ActivityFactory.goToLoginForMyPageIntent(context);
            }
        }
        return intent;
    }
}
