/*
 * Builds and starts intents for the navigation targets shared across the app. Paired methods split
 * building an intent from starting it, so callers can add flags or pass the intent on. Targets
 * include the ticket status, the top page, the member page in the in-app web view signed in with
 * the stored credentials, the login screen in my-page mode, and plain web pages.
 */
package com.talvitia.sushipass.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.talvitia.sushipass.util.QuarotiaUtil;
import com.talvitia.sushipass.util.Setting;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

/**
 * The screens other screens, menus and pushes go to.
 */
public class ActivityFactory {

    public static void goToTicketStatus(Context context) {
        context.startActivity(new Intent(context, TicketStatusActivity.class));
    }

    public static void launchInBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static Intent goToTopIntent(Context context) {
        Intent intent = new Intent(context, TopPageActivity.class);
        // CLEAR_TOP closes the screens above an existing top page, and SINGLE_TOP reuses that
        // instance instead of creating a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Also from a context that is no activity, so the top page may start a task.
     */
    public static void goToTop(Context context) {
        Intent intent = goToTopIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The member's maido page (points and coupons) on the coupon site, signed in with the stored
     * credentials.
     */
    public static Intent goToMyPageIntent(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        // Both load calls can throw the declared security or encoding exceptions, which pass to
        // the caller.
        String credentials = Setting.loadUserId(context) + ":" + Setting.loadPassword(context);
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", QuarotiaUtil.getMaidoApiURL() + "/coupon/mypage");
        // Standard HTTP Basic value: user u and password p give "Basic " plus the Base64 of "u:p".
        // NO_WRAP keeps line breaks out of the header.
        intent.putExtra(WebViewActivity.AUTHORIZATION_EXTRA,
                "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        return intent;
    }

    public static void goToMyPage(Context context) throws GeneralSecurityException, UnsupportedEncodingException {
        context.startActivity(goToMyPageIntent(context));
    }

    public static Intent goToLoginForMyPageIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_MYPAGE);
        return intent;
    }

    public static void goToLoginForMyPage(Context context) {
        context.startActivity(goToLoginForMyPageIntent(context));
    }

    public static void startWebView(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    public static void startWebViewPrivacy(Context context, String url) {
        // Delegates unchanged to startWebView.
        startWebView(context, url);
    }
}
