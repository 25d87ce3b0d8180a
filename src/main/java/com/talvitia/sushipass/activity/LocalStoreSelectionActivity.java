/*
 * Shows a scrolling list of stores fetched from the server and sends a tap on a store's ticket
 * button either to the local ticket screen or to an alert. onCreate builds the screen and starts
 * an asynchronous store-list request, centred on coordinates from the intent when they are given.
 * processFinish receives the response text and either turns a JSON array into rows through
 * addStoresToLayout or shows an error dialog. Each row's buttons capture that row's store JSON,
 * which doLocalTicketButton uses to pick the next screen from its netTicketStatus. processFinish
 * dismisses the spinner that onCreate starts once it has handled the response.
 */
package com.talvitia.sushipass.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvitia.sushipass.R;
import com.talvitia.sushipass.httprequests.AsyncHttpRequest;
import com.talvitia.sushipass.httprequests.AsyncResponse;
import com.talvitia.sushipass.util.ErrorUtils;
import com.talvitia.sushipass.util.JsonUtils;
import com.talvitia.sushipass.util.ProgressSpinner;
import com.talvitia.sushipass.util.Setting;
import com.talvitia.sushipass.util.QuarotiaUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStoreSelectionActivity extends GeneralActivity implements AsyncResponse {
    /**
     * Parsed server response; addStoresToLayout reads stores from it by index.
     */
    private JSONArray storeList;
    /**
     * Serves both as the count of rows added and as the index of the next store to read, so it
     * carries over between calls to addStoresToLayout.
     */
    private int storesDisplayed = 0;
    private static final int NUMBER_OF_STORES_REQUESTED = 20;
    /**
     * Equal to the request size, so one call to addStoresToLayout can show every store in a full
     * response.
     */
    private static final int NUMBER_OF_STORES_DISPLAYED = NUMBER_OF_STORES_REQUESTED;
    /**
     * Assigned at the end of onCreate; showAlert uses it as the dialog context.
     */
    private GeneralActivity me;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressSpinner.showIndicator(this);

        View view = getLayoutInflater().inflate(R.layout.activity_scrollable_view_withtitleimage, null);
        setMainView( view );

        ImageView imageView = (ImageView) findViewById(R.id.header_title_image);
        setupImageTitleView(imageView, 45, true, R.drawable.header_local_list_title);

        // The request runs asynchronously, and its result arrives later in processFinish.
        requestStoreList();
        me = this;
    }

    /**
     * Builds the store-list URL and starts the request. With a "LATITUDE" extra the query also
     * carries latitude and longitude, the longitude being read from "LONGTITUDE"; Bundle.getFloat
     * returns 0 when that key is absent. Without the extra the query carries only the result count
     * and the guid.
     */
    private void requestStoreList() {
        String url = null;
        Integer maxResult = Integer.valueOf(NUMBER_OF_STORES_REQUESTED);
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.get("LATITUDE") != null) {
            float  latitude = extras.getFloat("LATITUDE");
            float longitude = extras.getFloat("LONGTITUDE");

            // US symbols keep the decimal separator a period whatever the device locale, and
            // "#.000000" fixes six decimals, so 12.5f becomes "12.500000" and -3.25f becomes
            // "-3.250000".
            DecimalFormatSymbols otherSymbols = DecimalFormatSymbols.getInstance(Locale.US);
            DecimalFormat df = new DecimalFormat("#.000000", otherSymbols);

            String lat = df.format(latitude);
            String lng = df.format(longitude);

            // numresults is filled from maxResult, which is 20.
            url = QuarotiaUtil.getBaseUrl() + String.format(
                    "/info/storelist?latitude=%s&longitude=%s&numresults=%d&guid=%s", lat, lng, maxResult,
                    Setting.loadGuid(this));
        } else {
// default url
            url = QuarotiaUtil.getBaseUrl() + String.format(
                    "/info/storelist?numresults=%d&guid=%s", maxResult,
                    Setting.loadGuid(this));
        }

        AsyncHttpRequest task = new AsyncHttpRequest(this);
        // Registers this activity to receive the response text through processFinish.
        task.delegate = this;
        task.owner = this;
        task.execute(url);
    }

    // if successful, new JSONArray
    // if failed, new JSONObject
    @Override
    public void processFinish(String output) {
        try {
            // A response that fails validation gets an error alert whose button returns to the top
            // screen. This path dismisses the spinner itself and skips the parsing below.
            if(!JsonUtils.jsonValidationIsOk(output) ) {
                DialogInterface.OnClickListener btn = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityFactory.goToTop( getBaseContext() );
                    }
                };
                ErrorUtils.showErrorAlert(this, output, btn);
                ProgressSpinner.doneIndicator();
                return;
            }

            // Text that is not a JSON array throws here and falls through to the catch, which
            // retries it as an object. addStoresToLayout catches its own JSONExceptions, so only
            // this parse reaches the catch.
            this.storeList = new JSONArray(output);
            addStoresToLayout( );
        } catch (JSONException e) {
            Log.e(getClass().getName(), "error " + e.getMessage() + "\n" + e.getStackTrace());
            try {
                JSONObject jsonObject = new JSONObject(output);
                // Only an object carrying "code" produces a dialog, and a missing "message" throws
                // into the inner catch. For example, message "Unavailable" with code "E01" shows
                // "Unavailable(E01). ".
                if(jsonObject.has("code")) {
                    String errCode = jsonObject.getString("code");
                    String errMsg = jsonObject.getString("message");

                    String btnMessageRight = getString(R.string.application_general_yes);
                    View.OnClickListener btnListenerRight = new View.OnClickListener() {
                        public void onClick(View v) {
                            // back to the top page
                            Intent intent = new Intent(v.getContext(), TopPageActivity.class);
                            // CLEAR_TOP together with SINGLE_TOP returns to an existing top page
                            // and finishes the activities above it, instead of stacking a new top
                            // page.
                            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    };
                    QuarotiaUtil.builderCenteredDialog(
                            this,
                            String.format("%s(%s). ", errMsg, errCode),
                            getString(R.string.application_connection_error_title),
                            null, btnListenerRight, "", btnMessageRight);
                }
            } catch (JSONException e2) {
                // Output that is neither an array nor an object is only logged, and no dialog
                // appears.
                Log.e(getClass().getName(), "error " + e2.getMessage() + "\n" + e2.getStackTrace());
            }
        }
        // Reached after a successful list and after either error branch; the early return above
        // dismisses it itself.
        ProgressSpinner.doneIndicator();
    }

    /**
     * Adds up to 20 rows, starting at storesDisplayed. getJSONObject throws past the end of the
     * array, which ends the loop, so a 7-store response gives 7 rows. A store without "name" or
     * "address" also throws, so the loop stops before that store and adds none of the stores after
     * it.
     */
    private void addStoresToLayout( ) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.scrollable_layout);
        for(int i = 0; i < NUMBER_OF_STORES_DISPLAYED; i++ ) {
            try {
                // The view is inflated before the store is read, so on the pass that fails this
                // view is discarded without being added.
                View w = getLayoutInflater().inflate(R.layout.local_store_info_view, null);

                // The index is storesDisplayed rather than i, so reading resumes where an earlier
                // call stopped.
                final JSONObject storeInfo = this.storeList.getJSONObject(storesDisplayed);

                TextView nameTextView = (TextView) w.findViewById(R.id.store_name_text);
                nameTextView.setText(storeInfo.getString("name"));

                TextView addressTextView = (TextView) w.findViewById(R.id.store_address_text);
                addressTextView.setText(storeInfo.getString("address"));

                // storeInfo is final within each iteration, so each row's listeners act on their
                // own store.
                w.findViewById(R.id.store_map_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        StoreMap.showMap(LocalStoreSelectionActivity.this, storeInfo.toString());
                    }
                });

                View localTicketBtn = w.findViewById(R.id.ticket_local_btn);
                localTicketBtn.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                doLocalTicketButton(storeInfo);
                            }
                        }
                );

                // Inserting at storesDisplayed places the row after the earlier ones, which keeps
                // response order. The counter rises only after the row has been added.
                layout.addView(w, storesDisplayed);
                storesDisplayed ++;
            } catch (JSONException e) {
                break; // array underrun
            }
        }
    }

    /**
     * An online or stopped store goes to the ticket number screen. Closed and holiday stores get their
     * own alerts. A missing or unrecognised netTicketStatus gets the generic out-of-service alert.
     */
    private void doLocalTicketButton(JSONObject storeInfo) {
        try {
            JSONObject info = storeInfo;
            if(info.has("netTicketStatus") &&
                    (info.getString("netTicketStatus").equals(QuarotiaUtil.STORE_STATUS_ONLINE) ||
                    info.getString("netTicketStatus").equals(QuarotiaUtil.STORE_STATUS_STOPPED)) ) {
                // ONLINE and STOPPED share this path. The extras carry the whole store JSON as
                // text for LocalTicketInputActivity to parse.
                Intent intent = new Intent(getBaseContext( ), LocalTicketInputActivity.class);
                intent.putExtra("STORE_INFO", info.toString() );
                intent.putExtra( QuarotiaUtil.OPERATION_MODE, QuarotiaUtil.OPERATION_MODE_IS_LOCALTICKETING );
                startActivity(intent);
                }
            else if (info.has("netTicketStatus") &&
                    info.getString("netTicketStatus").equals(QuarotiaUtil.STORE_STATUS_CLOSED)) {
                showAlert(getBaseContext( ).getString(R.string.warning_title),
                        getBaseContext( ).getString(R.string.message_store_status_closed) );
                }
            else if (info.has("netTicketStatus") &&
                    info.getString("netTicketStatus").equals(QuarotiaUtil.STORE_STATUS_OFFLINE_HOLIDAY)) {
                showAlert(getBaseContext( ).getString(R.string.warning_title),
                        getBaseContext( ).getString(R.string.message_store_status_offline_holiday) );
                }
            else {
                showAlert(getBaseContext( ).getString(R.string.warning_title),
                        getBaseContext( ).getString(R.string.warning_message_store_is_out_of_service) );
                }
        } catch (JSONException e) {
            // A JSON failure while reading the status is only printed, and no screen or alert
            // follows.
            e.printStackTrace();
        }
    }

    // show a dialog box on top of this screen
    public void showAlert(String title, String message) {
        // Uses me as the context and passes no click listeners, only the yes label.
        String btnMessageRight = me.getString(R.string.application_general_yes);

        QuarotiaUtil.builderCenteredDialog(
                me, message, title,
                null, null, btnMessageRight, "");
    }
}
