/*
 * Starts WebActivity with an Information extra and checks the survey page it builds and the
 * page-to-app traffic through its WebView clients. The first test reads the HTML handed to
 * loadData, then feeds the chrome client a console message whose JSON asks for a new tab. It
 * expects an ACTION_VIEW intent and the web view refusing that URL, and closes the screen through
 * the options menu. The other tests check that JSON without openNewTab opens nothing, and that an
 * ordinary link loads in place, with the back key stepping back in the page rather than finishing.
 */
package com.brinorel.tagjsandroidsdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import androidx.appcompat.view.menu.MenuBuilder;
import hk.co.akindo_quarotia.sushiroapp.R;
import model.Information;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    private WebActivity activity;
    private WebView webView;

    @Before
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("information", new Information("https://survey.test", "m1", "u42", "tk",
                        "male", "a@b.test", "2000-01-02", "Tokyo"));
        activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    @Test
    public void showsFilledSurveyOpensNewTabInBrowserAndClosesFromMenu() {
        assertEquals("アンケート", activity.getTitle().toString());
        String html = ((ShadowWebView) shadowOf(webView)).getLastLoadData().data;
        assertTrue(html, html.contains("data-url=\"https://survey.test/survey-site/homepage?media_id=m1\""));
        assertTrue(html, html.contains("data-media_user_id=u42") && html.contains("data-token=\"tk\"")
                && html.contains("<script src=\"https://survey.test/js/tagJS.js\">"));
        assertFalse(html, html.contains("a@b.test") || html.contains("data-email=\"\""));

        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "{\"openNewTab\":\"https://survey.test/q/7\"}", "", 1, ConsoleMessage.MessageLevel.LOG));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://survey.test/q/7", view.getDataString());
        // the page's own attempt to open that URL stays out of the web view
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://survey.test/q/7"));
        // Null means loadUrl was never called: the page came in through loadData, and the refused
        // new-tab URL did not reach the view.
        assertNull(shadowOf(webView).getLastLoadedUrl());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.bt_close));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleObjectWithoutNewTabOpensNothing() {
        shadowOf(webView).getWebChromeClient().onConsoleMessage(new ConsoleMessage(
                "{\"height\":640}", "", 1, ConsoleMessage.MessageLevel.LOG));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inPageLinkLoadsWithNoNewTabPendingAndBackGoesBackInPage() {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://survey.test/q/2");
        assertEquals("https://survey.test/q/2", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).setCanGoBack(true); // the page now has one behind it

        // With canGoBack true, the back key must call goBack once and leave the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
