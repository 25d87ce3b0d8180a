/*
 * Shows a survey page in a WebView, building the page locally from an HTML template filled with
 * values from the launching Intent's "information" extra. onCreate sets up the WebView and its two
 * clients first, then fills the template and loads it. Links stay inside the WebView. The
 * exception is a console message holding a JSON "openNewTab" URL: that URL is opened in an
 * external viewer, and newTabUrl, shared between both clients, makes the matching navigation be
 * skipped once. The back key steps through WebView history before closing, and the close menu item
 * finishes the activity.
 */
package com.brinorel.tagjsandroidsdk.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.brinorel.tagjsandroidsdk.R;

import model.ActionResult;
import model.Information;

import util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity {

    WebView webView;
    /**
     * Placeholders are swapped by loadHtml, and String.replace changes every occurrence, so
     * {DomainName} is filled in both data-url and the script src. loadHtml overwrites this field
     * with the filled result, so a later call would find no placeholders left.
     */
    private String htmlTemplate = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "    <title>Page Title</title>\n" +
            "    <meta name=\"viewport\" content=\"width=device-width\">\n" +
            "\n" +
            "</head>\n" +
            "<body>\n" +
            "<div id=\"site-survey\" data-url=\"{DomainName}/survey-site/homepage?media_id=<<media_id>>\" data-media_user_id=<<media_user_id>> data_os=\"<<data_os>>\" data_device=\"<<data_device>>\" data-token=\"<<data_token>>\" data-gender=\"<<data_gender>>\" data-email=\"<<data_email>>\" data-birthday=\"<<data_birthday>>\" data-prefecture=\"<<data_prefecture>>\" data-width=\"\"  data-height=\"\">\n" +
            "</div>\n" +
            "\n" +
            "<script src=\"{DomainName}/js/tagJS.js\"></script>\n" +
            "</body>\n" +
            "</html>";

    /**
     * Holds the URL last handed to an external viewer by onConsoleMessage, and is reset by
     * shouldOverrideUrlLoading after it skips one matching navigation. Empty means no skip is
     * pending.
     */
    String newTabUrl = "";

    /**
     * The returned result is discarded by the close-menu handler; only finish() has an effect
     * there.
     */
    private ActionResult finishWithSuccess() {
        this.finish();
        return new ActionResult("Success", "");
    }

    /**
     * Yields the value from Utils.hashEmail, or "" when the email is null, empty or the hash comes
     * back null, so the template replace never receives null.
     */
    private String getEmail(Information information) {

        String email = "";
        if (information.getEmail() != null && !information.getEmail().isEmpty()) {
            String hashEmail = Utils.hashEmail(information.getEmail());
            if (hashEmail != null) email = hashEmail;
        }

        return email;
    }

    private void loadHtml() {
        // Without this extra nothing is loaded and the WebView stays blank.
        Information information = (Information) getIntent().getSerializableExtra("information");
        if (information != null) {
            // String.replace throws NullPointerException on a null replacement, which is why the
            // optional fields fall back to "". Domain name, media user id, token and media id have
            // no fallback and must be non-null. For example data_os becomes "android " plus the
            // release, such as "android 13".
            htmlTemplate = htmlTemplate.replace("{DomainName}",information.getDomainName())
                    .replace("<<media_user_id>>", information.getMediaUserId())
                    .replace("<<data_os>>", "android " + Build.VERSION.RELEASE)
                    .replace("<<data_token>>", information.getToken())
                    .replace("<<media_id>>", information.getMediaId())
                    .replace("<<data_device>>", Build.MODEL)
                    .replace("<<data_gender>>", information.getGender() != null ? information.getGender() : "")
                    .replace("<<data_email>>", getEmail(information))
                    .replace("<<data_birthday>>", information.getBirthday() != null ? information.getBirthday() : "")
                    .replace("<<data_prefecture>>", information.getPrefecture() != null ? information.getPrefecture() : "");

            Utils.log("HTML", htmlTemplate);
            // No base URL is given, so the domain value must make the script src and data-url
            // absolute for them to resolve.
            webView.loadData(htmlTemplate, "text/html; charset=UTF-8", null);
        }
    }

    private void initWebView() {
        webView = findViewById(R.id.webView);
        // The page's content comes from tagJS.js, so JavaScript and DOM storage must be on for
        // anything to render.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("TAG", "Error: " + description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("TAG", "Finished loading URL: " + url);
            }

            // Always returns true, so the WebView never handles a link itself, and other URLs are
            // loaded explicitly with loadUrl. The match is a substring test, so any URL containing
            // the pending one is skipped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("TAG", "Processing webview url click... " + url);
                // A URL already handed to an external viewer is not loaded here
                if (newTabUrl.isEmpty() || !url.contains(newTabUrl)) {
                    view.loadUrl(url);
                } else {
                    // Clearing here means only the first matching navigation is skipped; later
                    // ones load normally.
                    newTabUrl = "";
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.d("Progress", "" + newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                String message = consoleMessage.message();
                if (message != null) {
                    try {
                        // Console lines that are not JSON objects throw JSONException and are only
                        // printed. Every message still reaches super. For example a message
                        // {"openNewTab":"X"} stores X and starts ACTION_VIEW on it.
                        JSONObject jo = new JSONObject(message);
                        String url = jo.optString("openNewTab", "");
                        if (url.isEmpty()) return super.onConsoleMessage(consoleMessage);
                        newTabUrl = url;
                        Intent newTabIntent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url));
                        startActivity(newTabIntent);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return super.onConsoleMessage(consoleMessage);
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setTitle(R.string.title);
        // initWebView must run first because it assigns webView, which loadHtml uses.
        initWebView();
        loadHtml();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.bt_close) {
            finishWithSuccess();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history and only closes the activity once there is no page to
        // return to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
